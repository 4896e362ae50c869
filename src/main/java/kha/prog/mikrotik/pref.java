package kha.prog.mikrotik;

import android.os.Bundle;

/**
 * Settings screen under this package name; all behaviour comes from ActivityPreference.
 */
public class pref extends ActivityPreference {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
