/*
 * Shows the optimize settings and reacts to two of them. A data limit entered in megabytes is
 * checked, and a byte copy is kept in the "log" preferences. The stats toggle is passed on to the
 * service when the service is running.
 */
package kha.prog.mikrotik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ActivityOptimize extends PreferenceActivity{
	protected void onCreate(Bundle sis){
		super.onCreate(sis);
		
		addPreferencesFromResource(R.xml.optimize);
		
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		
		findPreference("data_limit").setOnPreferenceChangeListener((pref,val)->{
			// An empty (cleared) or non-numeric value counts as 0, no limit; e.g. 10 MB becomes
			// 10485760 bytes.
			long v;
			try{
				v=Long.parseLong(val.toString());
			}catch(NumberFormatException e){
				v=0;
			}
			// session limit is stored in bytes, the preference holds MB
			long limit=v*1024*1024;
			
			SharedPreferences l=getSharedPreferences("log",MODE_PRIVATE);
			
			
			// Values below 5 are refused. Returning false stops the framework from saving the new
			// value. The stored limit and its byte copy are also removed. For example, 3 shows the
			// toast, while 0 clears the limit silently.
			if(v<5){
				prefs.edit().remove("data_limit").apply();
				findPreference("data_limit").setSummary("");
				
				if(v>0) Toast.makeText(this,"Minimum number is 5" ,Toast.LENGTH_SHORT).show();
				
				l.edit().remove("session_limit").apply();
				return false;
			}
			
			findPreference("data_limit").setSummary(val.toString()+" MB");
			l.edit().putLong("session_limit",limit).apply();
			return true;
		});
		
		
		findPreference("show_stats").setOnPreferenceChangeListener((pref,val)->{
			// Only a running service gets the toggle.
			if(service.isRunning()){
				if(Build.VERSION.SDK_INT>=26) startForegroundService(new Intent(this,service.class).setAction("kha.prog.mikrotik.stats").putExtra("show_stats",(Boolean)val));
				else startService(new Intent(this,service.class).setAction("kha.prog.mikrotik.stats").putExtra("show_stats",(Boolean)val));
			}
			
			// The toggle is saved even when no service was told.
			return true;
		});
		
		// Shown when the screen opens, "0 MB" if no limit is stored.
		findPreference("data_limit").setSummary(prefs.getString("data_limit","0")+" MB");
	}
}
