/*
 * Asks for VPN permission every time the activity starts, then starts vpn if permission is granted
 * or posts a notice if it is refused, and then ends the process. onStart calls protect, which
 * either opens the system consent dialog or passes a result straight to onActivityResult, so all
 * outcomes are handled in one place.
 */
package kha.prog.mikrotik;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class VpnActivity extends Activity {

	/**
	 * Notification id shared by onCreate, which cancels it, and notif, which posts it, so a new
	 * launch clears an old refusal notice.
	 */
	public static int NO=71;
	private static int VPN_NO=71;
NotificationManager nm;

    String tag = "VpnActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NO);
        setContentView(R.layout.launch);
        Log.i(tag, "oncreate");
    }

    protected void closeThis() {
        Log.i(tag, "close");
        finish();
        // Calling onDestroy and then System.exit(0) ends the whole process, not just this
        // activity.
        onDestroy();
        
        System.exit(0);	
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
    	Log.i("activity result", String.valueOf(result));
        // Results for other request codes are ignored and the activity stays open.
        if (request == VPN_NO) {
            if (result == RESULT_OK) {
               	Log.i(tag, "ores");
               	// This check stops a second start when vpn is already running.
               	if (!vpn.isRunning()) {
                    vpn.start(getApplicationContext());
                }
            }else{
           notif(this);
            }
         closeThis();
        }
      
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		protect();

	}

	void protect() {
		Log.i(tag, "prepare");
		// prepare returns null when permission is already held, or else an intent for the consent
		// dialog.
		Intent i = VpnService.prepare(getApplicationContext());
		if (i != null) {
			Log.d(tag, "prepare");
			try {
				startActivityForResult(i, VPN_NO);
			} catch (Throwable th) {
				Log.e("MainActivity", th.toString() + "\n"
						+ Log.getStackTraceString(th));
				// If the dialog cannot open, this counts as a refusal, so the notice still appears
				// and the activity closes.
				onActivityResult(VPN_NO, Activity.RESULT_CANCELED, null);
			}

		} else {
			// With permission already held, the result is handled at once, so the process ends
			// inside onStart.
			onActivityResult(VPN_NO, Activity.RESULT_OK, null);
			Log.i(tag, "prepared");
		}
	}
	private void notif(Context c){
		NotificationManager nm = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i = new Intent(c, Pro.class);
		i.putExtra("num", VPN_NO);
		PendingIntent pi = PendingIntent.getActivity(c, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder nb;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nb = new Notification.Builder(this, "notify");
		} else {
			nb = new Notification.Builder(this);
		}
		nb.setContentTitle("NetShare");
		nb.setContentIntent(pi);
		nb.setOngoing(false);
		nb.setAutoCancel(true);
		nb.setContentText(c.getResources().getString(R.string.conn));
		nb.setSmallIcon(R.drawable.b);
		// build() exists from API 16; older versions use getNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			nm.notify(NO, nb.build());
		} else {
			nm.notify(NO, nb.getNotification());
		}
		
	}
	
}
