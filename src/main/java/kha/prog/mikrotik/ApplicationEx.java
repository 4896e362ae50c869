/*
 * Application subclass whose startup only runs the base onCreate.
 */
package kha.prog.mikrotik;

import android.app.Application;

public class ApplicationEx extends Application {

	public ApplicationEx() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
