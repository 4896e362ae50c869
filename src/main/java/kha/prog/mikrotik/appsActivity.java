/*
 * Lists installed apps and lets the user mark each one allowed or blocked. The choice is stored in
 * the "device.allowed" preferences as a boolean keyed by package name, where true or a missing key
 * means allowed. update() loads packages on a background task, drops system apps unless the
 * SYS_APPS flag is set, and sorts them by last-used time from "time_sort". It then fills apps on
 * the UI thread, and appsAdapter reads the same preferences to draw each row. Row icons call back
 * through pd.edit(int), the bulk buttons write every shown package, and tapping a row opens a menu
 * that passes the package name on as "addr".
 */
package kha.prog.mikrotik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements pd so that the adapter's row icons can hand a uid back to edit(int).
 */
public class appsActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,pd{

	Button allowAllButton,blockAllButton;
	ImageView back;
	ListView list;
	ProgressBar bar;
	appsAdapter adapter;
	CheckBox box;
	ArrayList<app> apps=new ArrayList<app>();
	/**
	 * Key in "device.allowed", stored next to the per-package flags; when true, system apps are
	 * listed as well.
	 */
	public static final String SYS_APPS="netshare.firewall.sys.apps";
	public static final String APPS_FIREWALL="netshare.firewall";
	public static final String FIREWALL_STAT="netshare.firewall.on";
	public static final String VPN_STOP="kha.prog.firewall.vpn.stop";
	TextView vpnStatus;
	/**
	 * Request code used when the VpnService consent screen is launched in vpn().
	 */
	public static final int VPN_REQ=7;
	
	/**
	 * Called by update() and undone in onPostExecute, so the bulk buttons and the checkbox cannot
	 * act on a list that is still loading.
	 */
	private void disableClicks(){
		blockAllButton.setClickable(false);
		box.setClickable(false);
		allowAllButton.setClickable(false);
	}
	
	private void enableClicks(){
		blockAllButton.setClickable(true);
		box.setClickable(true);
		allowAllButton.setClickable(true);
	}
	
	// system apps, including updated system apps
	private boolean isSys(String pack){
		// On NameNotFoundException this stays false, so a package that disappears between listing
		// and this check counts as a user app.
		boolean isSys=false;
		try {
			ApplicationInfo info =getPackageManager().getPackageInfo(pack,0).applicationInfo;
			isSys=((info.flags&(ApplicationInfo.FLAG_SYSTEM|ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))!=0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isSys;
	}
	
	private void options(String appName,final String addr){
		
		// The item order sets the value of which in the click handler: 0 opens the log and 1 opens
		// the blocked-host list, and both receive the package name as "addr".
		CharSequence[] items = new CharSequence[]{getHint(R.string.appLog),getHint(R.string.blockedAddress)};
		
		getSharedPreferences("pro_pref",kha.prog.minid.vpn.get);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(appsActivity.this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				  if(which==0){
					  startActivity(new Intent(appsActivity.this,ActivityLog.class).putExtra("addr",addr));
				  }else
					  if(which==1){
					   startActivity(new Intent(appsActivity.this,blocked.class).putExtra("addr",addr));
					  }
			  }
			  });
		builder.show();
	}
	
	private void update(){
		// Emptying and notifying first clears the visible rows at once, so no stale row is shown
		// while the new list loads.
		apps.clear();
		adapter.notifyDataSetChanged();
		disableClicks();
		AsyncTask<Object,Object,ArrayList<app>> async=new AsyncTask<Object,Object,ArrayList<app>>(){
			
	    @Override
		protected void onPreExecute() {
			}

		@Override
		protected ArrayList<app> doInBackground(
				Object... params) {
			ArrayList<app> list=new ArrayList<app>();
			
			SharedPreferences sharedPref = getSharedPreferences("device.allowed", kha.prog.minid.vpn.get);
			List<PackageInfo> packages=getPackageManager().
							getInstalledPackages(0);
			
			// Last-used times keyed by package name; a package with no stored time gets 0 and
			// sorts to the end.
			SharedPreferences sharedTime = getSharedPreferences("time_sort",kha.prog.minid.vpn.get);
			
			// The flag is read once for each load; onClick flips it and calls update() again.
			if(sharedPref.getBoolean(SYS_APPS, false)){
				for(int i=0;i<packages.size();i++){
					ApplicationInfo inf=packages.get(i).applicationInfo;
					app _app=new app(inf.loadLabel(getPackageManager()).toString(),
		    	   			packages.get(i).packageName,
		    	   			inf==null?0:inf.icon
		    	   			,inf.uid,sharedTime.getLong(packages.get(i).packageName,0));
					_app.isSys=isSys(_app.appP);
					_app.appInfo=inf;
					list.add(_app);
		       	}
			}else{
				for(int i=0;i<packages.size();i++){
					ApplicationInfo inf=packages.get(i).applicationInfo;
					app _app=new app(inf.loadLabel(getPackageManager()).toString(),
	    	    	packages.get(i).packageName,
	    	    	inf==null?0:inf.icon
	    	    	,inf.uid,
	    	    			sharedTime.getLong(packages.get(i).packageName,0));
					_app.isSys=isSys(_app.appP);
					_app.appInfo=inf;
					if(!isSys(_app.appP))
		    	    	list.add(_app);
				}
			}
			
			// most recently used first
			  Collections.sort(list,new Comparator<app>(){
	        	  
	              @Override
	              public int compare(app l, app r) {
	                  if(l.last<r.last)
	                	  return 1;
	                  else
	                	  if(l.last>r.last)
	                		  return -1;
	                	  else
	                		  return 0;
	              }
	        	  });
			return list;
		}
	
		@Override
		protected void onPostExecute(ArrayList<app> result) {
			// This undoes the VISIBLE that onClick sets before it reloads.
			bar.setVisibility(View.GONE);
			// apps is changed only on the UI thread, here, so the adapter never sees a half-built
			// list.
			apps.addAll(result);
			adapter.notifyDataSetChanged();
			enableClicks();
			
		}
	};
	async.execute();
}
	public void allowAll(View v){
		// The worker walks a copy of the apps shown now, as a reload clears apps on the UI thread.
		final ArrayList<app> shown=new ArrayList<app>(apps);
		AsyncTask.execute(new Runnable(){

			@Override
			public void run() {
				SharedPreferences sharedPref = getSharedPreferences("device.allowed", kha.prog.minid.vpn.get);
				for(int i=0;i<shown.size();i++){
					// Each package gets its own commit; afterwards the adapter is notified on the
					// UI thread, because getView reads these flags every time it draws a row.
					sharedPref.edit().putBoolean(shown.get(i).appP, true).commit();
				}
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
					
				});
			}
			
		});
	}
	
	public void blockAll(View v){
		// Mirror of allowAll, but every shown package is written as false, which means blocked.
		final ArrayList<app> shown=new ArrayList<app>(apps);
		AsyncTask.execute(new Runnable(){

			@Override
			public void run() {
				SharedPreferences sharedPref = getSharedPreferences("device.allowed", kha.prog.minid.vpn.get);
				for(int i=0;i<shown.size();i++){
					sharedPref.edit().putBoolean(shown.get(i).appP, false).commit();
				}
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
					
				});
			}
			
		});
	}

	@Override
	public void edit(String name) {
		
	}
	@Override
	public void edit(int uid) {
		// All packages that share this uid are toggled together, and the state of the first
		// package decides the direction. If packages[0] is allowed (true, or unset so the default
		// true applies), every package is set to false; otherwise every package is set to true.
		SharedPreferences shared=getSharedPreferences("device.allowed", kha.prog.minid.vpn.get);
		String []packages=getPackageManager().getPackagesForUid(uid);
		
		if(shared.getBoolean(packages[0],true)){
			for(int i=0;i<packages.length;i++){
				shared.edit().putBoolean(packages[i], false).commit();
		}
		}else{
			for(int i=0;i<packages.length;i++){
				shared.edit().putBoolean(packages[i], true).commit();
			}
		}
		adapter.notifyDataSetChanged();
		
		
	}

	
	String getHint(int id){
		return getResources().getString(id);
	}
	@Override
	public void onClick(View v) {
		// The back image closes the screen. The checkbox flips SYS_APPS, re-syncs its checked
		// state from the stored value, shows the progress bar and reloads the list.
		SharedPreferences shared=getSharedPreferences("device.allowed", kha.prog.minid.vpn.get);
		if(v==back){
			finish();
		}else
			if(v==box){
			if(shared.getBoolean(SYS_APPS, false))
				shared.edit().putBoolean(SYS_APPS, false).commit();
			else
				shared.edit().putBoolean(SYS_APPS, true).commit();
			
			box.setChecked(shared.getBoolean(SYS_APPS, false));
			
			bar.setVisibility(View.VISIBLE);
			update();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref=getSharedPreferences("mainShared",kha.prog.minid.vpn.get);
        
        // The theme is set before setContentView so the layout inflates with it; any stored value
        // other than theme1 or theme2 falls through to light3.
        if(pref.getString("context.theme","context.theme1").equals("context.theme1"))
        this.setTheme(R.style.light1);
        else
        	if(pref.getString("context.theme","context.theme1").equals("context.theme2"))
            this.setTheme(R.style.light2);
        else
            this.setTheme(R.style.light3);
		// requestFeature has to come before setContentView, or the window throws because content
		// has already been added.
		this.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.apps_main);
		box=(CheckBox)findViewById(R.id.sys);
		box.setOnClickListener(this);
		SharedPreferences shared=this.getSharedPreferences("device.allowed",
				kha.prog.minid.vpn.get);
		box.setChecked(shared.getBoolean(SYS_APPS, false));
		list=(ListView)findViewById(R.id.list);
		list.setOnItemClickListener(this);
		 bar=(ProgressBar)findViewById(R.id.bar);
		 allowAllButton=(Button)findViewById(R.id.al);
		 blockAllButton=(Button)findViewById(R.id.bl);
		back=(ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		// The adapter receives the apps list object itself, so the addAll in onPostExecute shows
		// up after notifyDataSetChanged.
		adapter=new appsAdapter(this,this,R.layout.apps,apps);
		list.setAdapter(adapter);
	    update();
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the same apps list that the adapter draws from.
		options(apps.get(position).appN,apps.get(position).appP);
	  }
	
	    void vpn(){
	    	// prepare returns null when VPN consent has already been given, and in that case
	    	// RESULT_OK is passed straight to onActivityResult instead of showing the system
	    	// dialog.
	    	Intent intent=VpnService.prepare(this);
	    	if(intent!=null){
	    		startActivityForResult(intent,VPN_REQ);
	    	}else{
	    	onActivityResult(
                    VPN_REQ, Activity.RESULT_OK, null);}
	    }
}
