/*
 * Shows and edits the hosts blocked for one address. The preferences file from
 * Constant.getBlock(addr) holds keys of the form "addr,host", and false marks a blocked host.
 * getList rebuilds entries from those keys, block() adds a host through a dialog, and clicked()
 * removes one. While the screen is resumed it listens for preference changes, rebuilding the list
 * and notifying the adapter, so adds and deletes show without an explicit refresh. addr comes from
 * the intent extra and falls back to "local".
 */
package kha.prog.mikrotik;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class blocked extends Activity implements AdapterBlocked.EntryClickListener,
									SharedPreferences.OnSharedPreferenceChangeListener{

	ListView list;
	
	AdapterBlocked adapter;
	
	SharedPreferences pref,sharedPrefs;

	ArrayList<String> entries=new ArrayList<String>();
	
	/**
	 * Prefix for every key this screen reads or writes; set in onCreate before pref is opened.
	 */
	String addr="";
	
	/**
	 * Holds the add dialog only while it is showing; the dismiss listener resets it to null.
	 */
	Dialog addDialog=null;
	
	// keys are stored as "addr,host"; false marks a blocked host
	private void getList(){
		entries.clear();
		Iterator<String> iterator=pref.getAll().keySet().iterator();
		while(iterator.hasNext()){
			String key=iterator.next();
			iterator.remove();
			// Both the "addr," prefix and a false value are required.
			if(key.startsWith(addr+",")&&!pref.getBoolean(key,true)){
				// Example: with addr "a1", the key "a1,h1" stored as false adds "h1". The limit of
				// -1 keeps a trailing empty piece, so the key "a1," yields "".
				entries.add(key.split(",",-1)[1]);
			}
		}
		
	}

	void block(){
		addDialog=new Dialog(this);
		addDialog.setTitle("Block");
		addDialog.setContentView(R.layout.vpnn);
		final Button button=(Button)addDialog.findViewById(R.id.connect);
		final EditText ed=(EditText)addDialog.findViewById(R.id.ed);
		button.setText("Add");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String entry=ed.getText().toString();
				// The host text is stored as given, and the toast depends only on whether commit
				// reports the write as saved.
				boolean saved=pref.edit().putBoolean(addr+","+entry,false).commit();	
				if(saved)
					Toast.makeText(blocked.this, "Blocked Success", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(blocked.this, "Already Blocked", Toast.LENGTH_SHORT).show();
				if(addDialog!=null){
					// Cancelling also fires the dismiss listener, which sets addDialog back to
					// null.
					addDialog.cancel();
				}
			}
		});
		addDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				addDialog=null;
			}
		});
		addDialog.show();
		
	}
	
	@Override
	public void clicked(String entry, String host) {
		Log.i("adapter", "delete");
		// Each commit triggers onSharedPreferenceChanged while the screen is resumed, and after
		// the remove the key is gone, so getList no longer lists the host.
		boolean saved=pref.edit().putBoolean(addr+","+host,true).commit();
		if(saved)
			Toast.makeText(this, "Delete Success", Toast.LENGTH_SHORT).show();

		pref.edit().remove(addr+","+host).commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		SharedPreferences mainPref=getSharedPreferences("mainShared",
        kha.prog.minid.vpn.get);
        // Unlike appsActivity, a value matching none of the three themes leaves the activity's
        // default theme in place.
        if(mainPref.getString("context.theme","context.theme1").equals("context.theme1"))
        this.setTheme(R.style.light1);
        else
		if(mainPref.getString("context.theme","context.theme1").equals("context.theme2"))
        this.setTheme(R.style.light2);
        else
		if(mainPref.getString("context.theme","context.theme1").equals("context.theme3"))
        this.setTheme(R.style.light3);
		this.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blocked);
		addr=getIntent().getStringExtra("addr");
		if(addr==null){
			addr="local";
		}
		ImageView backView=(ImageView)findViewById(R.id.back);
		ImageView addView=(ImageView)findViewById(R.id.add);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				block();
			}
		});
		// pref must be opened before getList and before onResume registers the listener on it.
		pref=getSharedPreferences(Constant.getBlock(addr), kha.prog.minid.vpn.get);
		list=(ListView)findViewById(R.id.list);
		adapter=new AdapterBlocked(this, this, R.layout.blocked_array, entries);
		list.setAdapter(adapter);
		getList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Registration is paired with onResume, so list rebuilds run only while the screen is in
		// front.
		pref.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		pref.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		getList();
		adapter.notifyDataSetChanged();
	}
}
