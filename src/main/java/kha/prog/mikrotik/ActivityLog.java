/*
 * Shows the log entries kept for one address, read from a preferences file chosen by the "addr"
 * intent extra, in a ListView driven by AdapterAccess. updateAdapter empties the entries list,
 * which the adapter also holds, then gathers and sorts the matching keys on a background thread
 * and appends them on the UI thread. Tapping an entry writes a block flag into a second
 * preferences file. onCreate must set addr and log before updateAdapter runs, because the
 * background task reads both.
 */
package kha.prog.mikrotik;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * AdapterAccess reports entry taps back through clicked.
 */
public class ActivityLog extends Activity implements AdapterAccess.cl {
	SharedPreferences log;
	private ListView lvLog;
	private AdapterAccess adapter;
	String addr = null;
	/**
	 * The same list object is handed to the adapter, so it is changed only on the UI thread and
	 * followed by notifyDataSetChanged.
	 */
	ArrayList<String> entries = new ArrayList<>();

	private void updateAdapter(boolean downloadMap) {

		entries.clear();
		// Emptying the list first keeps stale rows from showing while the background query runs.
		adapter.notifyDataSetChanged();

		new AsyncTask<String, Object, ArrayList<String>>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected ArrayList<String> doInBackground(String... arg) {

				ArrayList<String> keys, found = new ArrayList<String>();

				keys = new ArrayList<String>();
				keys.addAll(log.getAll().keySet());

				// only the keys belonging to this address; the adapter's list is filled on the UI thread
				for (int i = keys.size() - 1; i >= 0; i--) {
					String  key = keys.get(i);
					try {
						if (key.startsWith(addr + ":"))
							found.add(key);
					} catch (ClassCastException e) {
					}
				}
				// getAll() keeps no order: newest first by the entry's time
				found.sort((x, y) -> Long.compare(Long.parseLong(y.split(",")[2]), Long.parseLong(x.split(",")[2])));
				// The sort reads the third comma field as a long, so keys with 300 and 100 there
				// come out 300 first, and a key with fewer than three fields throws inside
				// doInBackground.
				return found;

			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {
				// Runs on the UI thread, where touching the adapter's list is allowed.
				entries.addAll(result);
				adapter.notifyDataSetChanged();

			}

		}.execute();
	}

	/**
	 * Trims the log in the background by removing keys past index 199 in getAll's order, which is
	 * not time order; with 250 keys, indices 249 down to 200 are removed.
	 */
	public void clear(){
		new AsyncTask<String, Object, ArrayList<String>>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected ArrayList<String> doInBackground(String... arg) {

				ArrayList<String> keys;
				keys = new ArrayList<String>();
				keys.addAll(log.getAll().keySet());

				// keep at most 200 log entries
				if(keys.size()>200) {
					for (int i = keys.size() - 1; i >= 200; i--) {
						String name = keys.get(i);
						log.edit().remove(name).apply();

					}
				}
				return entries;

			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {
			}

		}.execute();
	}

	@Override
	public void clicked(String payload) {
		SharedPreferences block = getSharedPreferences(Constant.getBlock(addr), kha.prog.minid.vpn.get);

		// The key is addr, a comma, and the payload, so addr "A" with payload "p" gives "A,p".
		// commit writes synchronously and the toast appears only on success.
		if(block.edit().putBoolean(addr+","+payload,false).commit())
			Toast.makeText(this,"Blocked Success",Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// The theme must be set before setContentView; an unrecognised value keeps the manifest
		// theme.
		SharedPreferences sh = getSharedPreferences("mainShared", kha.prog.minid.vpn.get);
		if(sh.getString("context.theme","context.theme1").equals("context.theme1"))
			setTheme(R.style.light1);
		else if(sh.getString("context.theme","context.theme1").equals("context.theme2"))
			setTheme(R.style.light2);
		else if(sh.getString("context.theme","context.theme1").equals("context.theme3"))
			setTheme(R.style.light3);
		// requestFeature has to come before setContentView or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logging);
		((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addr = getIntent().getStringExtra("addr");
		log = getSharedPreferences(Constant.getLog(addr), kha.prog.minid.vpn.get);
		lvLog = (ListView) findViewById(R.id.lvLog);
		// The activity is both the context and the click listener.
		adapter = new AdapterAccess(this,this, R.layout.access, entries);
		lvLog.setAdapter(adapter);
		updateAdapter(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
	super.onResume();
	}

}
