package kha.prog.mikrotik;

import android.os.Bundle;

/**
 * Settings screen under this package name; all behaviour comes from SettingsActivity.
 */
public class pref extends SettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
