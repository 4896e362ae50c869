/*
 * Shows traffic and limits for one peer, identified by a "name#address" extra. Stats come from the
 * preference file named by Constant.getLog(""). The keys "data_sent", "data_received", "bl" (the
 * byte limit) and "lim" (its on flag) each end in the address, while "speed_limit" and
 * "Allowed_speed" are shared by all devices. Tapping either edit row opens one input dialog;
 * saving writes those keys and calls refreshStats to redraw.
 */
package kha.prog.minid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import kha.prog.mikrotik.Constant;
import kha.prog.mikrotik.R;

public class dialog extends Activity implements View.OnClickListener
{
    TextView balace,uploadUnit
	,downloadUnit,speed,access,ip,nameView,tvTraffic
	,edit_balace
	,edit_speed;
	TextView balace_edit;
	Context con;
	ImageView back;
	public static int BUY = -15;
	String deviceDetails,address,name,palace;
	String unlimitedText;
	Intent launchIntent;

	public void edit_access(){
	    
	    
	}
	/**
	 * Kept in a field so that onDestroy can dismiss it.
	 */
	Dialog balanceDialog = null ;
	/**
	 * Opens a dialog for entering a limit; the same dialog serves both edit rows, only the unit
	 * label and the limit it sets differ for the speed row.
	 */
	public void edit_balace(final View view){
		balanceDialog = new Dialog(this);
		balanceDialog.setContentView(R.layout.main_dim);
		balanceDialog.setTitle(getResources().getString(R.string.limit_band));
		final EditText ed=(EditText)balanceDialog.findViewById(R.id.ed);
		Button butt=(Button)balanceDialog.findViewById(R.id.butt);
		
		final TextView tv=(TextView)balanceDialog.findViewById(R.id.mb);
		
		// Only the speed row changes the unit label, to KB.
		if (view==edit_speed){
			tv.setText(getResources().getString(R.string.kb));
		}

		
		View.OnClickListener saveListener=new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				String text=ed.getText().toString();
				try{
					// A blank or non-numeric entry makes Long.valueOf throw. The catch logs it,
					// and the dialog still refreshes and closes.
					long limit=Long.valueOf(text);
					
					// The speed row stores its value as the speed limit. Otherwise a positive limit
					// is stored in MB of 1048576 bytes (e.g. 5 becomes 5242880) and switches the
					// limit on; zero switches it off and keeps the old value; negatives change nothing.
					if(view==edit_speed){
						if(limit>0)prefs.edit().putLong("Allowed_speed", limit).putBoolean("speed_limit", true).commit();
						else if(limit==0)prefs.edit().putBoolean("speed_limit", false).commit();
						speed.setText(prefs.getBoolean("speed_limit", false)?""+prefs.getLong("Allowed_speed", 0):unlimitedText);
					}else if(limit>0){
						prefs.edit().putLong("bl"+address, Math.abs(limit)*1048576).commit();
						prefs.edit().putBoolean("lim"+address,true).commit();
					}else if(limit==0){
						prefs.edit().putBoolean("lim"+address,false).commit();
					}

				}catch(Exception e){
				    e.printStackTrace();
				}
				refreshStats();
				balanceDialog.dismiss();

			}
		};
		butt.setOnClickListener(saveListener);
		
		
		balanceDialog.show();
	}

	public void user_config(View view){
		
		
	}

	/**
	 * Back closes the screen; every other view registered here, meaning the two edit rows, opens
	 * the limit dialog.
	 */
	@Override
	public void onClick(View v){
		if(v==back)finish();
		else edit_balace(v);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences mainPrefs = getSharedPreferences("mainShared", vpn.get);
		
		// The theme is set before setContentView; an unknown value falls to light3.
		if(mainPrefs.getString("context.theme", "context.theme1").equals("context.theme1")){setTheme(R.style.light1);}
		else if(mainPrefs.getString("context.theme", "context.theme1").equals("context.theme2")){setTheme(R.style.light2);}
		else setTheme(R.style.light3);
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);

		unlimitedText = getResources().getString(R.string.unlimited); 	
		edit_balace = (TextView)findViewById(R.id.edit_balace);
		edit_speed = (TextView)findViewById(R.id.edit_speed);
		uploadUnit = (TextView) findViewById(R.id.u_m);
		downloadUnit = (TextView) findViewById(R.id.d_m); 
		speed = (TextView)findViewById(R.id.speed_lim);
	
		back = (ImageView)findViewById(R.id.back);
		TextView title = (TextView)findViewById(R.id.title);
		back.setOnClickListener(this);
		
		deviceDetails = getIntent().getStringExtra("device.details");
		// Without the extra, a placeholder keeps the split valid. The extra must contain '#', or
		// reading index 1 throws.
		if (deviceDetails == null) {
			deviceDetails = "a#b";
		}
		address = deviceDetails.split("\\#")[1];
		name = deviceDetails.split("\\#")[0];
		title.setText(name);
		 // prefs must be set before refreshStats and the save listener read it.
		 prefs = getSharedPreferences(Constant.getLog(""), server.get);
		 access = (TextView)findViewById(R.id.access);
		 // The access count is the number of entries in this device's block preferences.
		 final SharedPreferences blockPrefs = getSharedPreferences(Constant.getBlock(address), vpn.get);
		access.setText(" : " + blockPrefs.getAll().size());
		 ip = (TextView) findViewById(R.id.ip);
		  
		
		speed.setText(prefs.getBoolean("speed_limit", false)?""
					  +prefs.getLong("Allowed_speed", 0):unlimitedText);
		nameView = (TextView) findViewById(R.id.title);
		nameView.setText(name);
		balace = (TextView) findViewById(R.id.palace);
		tvTraffic = (TextView) findViewById(R.id.download);
		refreshStats();
		
		edit_balace.setOnClickListener(this);
		edit_speed.setOnClickListener(this);
		Speed speedView = (Speed) findViewById(R.id.sspeed);
		// Hands the device address to the speed view in the layout.
		speedView.address = address;
		
	}



	@Override
	protected void onDestroy()
	{
		// Dismissing the dialog here keeps its window from outliving the activity.
		if (balanceDialog != null) {
			balanceDialog.dismiss();
			balanceDialog = null ;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
    
    SharedPreferences prefs  ;
	/**
	 * Chooses GB, MB or KB when either counter passes that unit's threshold, then divides both
	 * counters by the same unit. For example, 2147483648 bytes received passes 1.0737418E09 and
	 * shows 2.0 GB, while 524288 received and nothing sent falls to KB and shows 512.0.
	 */
	private void refreshStats() {
		float send = prefs.getLong("data_sent"+address, 0); 
		float rec = prefs.getLong("data_received"+address, 0);
		if (send > 1.2624855E09F || rec > 1.0737418E09F)
		{
			tvTraffic.setText(getString(R.string.msg_gb,
										send > 0.0f ? send / 1.0737418E09F : 0.0f,
										rec > 0.0f ? rec / 1.0737418E09F : 0.0f));
		}			
		else if (send > 1.232896E06F || rec > 1.048576E06F)
		{
			tvTraffic.setText(getString(R.string.msg_mb,
										send > 0.0f ? send / 1.048576E06F : 0.0f,
										rec > 0.0f ? rec / 1.048576E06F : 0.0f) );
		}				
		else
		{
			tvTraffic.setText(getString(R.string.msg_kb,
										send > 0.0f ? send / 1024.0f : 0.0f,
										rec > 0.0f ? rec / 1024.0f : 0.0f) );
		}
		
		try {					
			// With the flag off, the text reads unlimited whatever "bl" holds.
			if(prefs.getBoolean("lim"+address, false)){
				long limitBytes=prefs.getLong("bl"+address, 0);
				// A stored value above 1048576 prints in MB by dividing by 1024^2, the step it
				// was saved in, so 5 entered reads back as 5.0.
				if(limitBytes>1.048576E06F){ 
					balace.setText(limitBytes/1.048576E06F+"  "+getResources().getString(R.string.mb));}
				else balace.setText(limitBytes/1024.0F+"  "+getResources().getString(R.string.kb));}
			else {
				balace.setText(unlimitedText);
			}
			
		} catch (Exception e) { 
			Log.e("dialog", "double", e);
		}
	}

}
