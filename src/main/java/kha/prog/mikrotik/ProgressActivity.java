/*
 * Joins the device to a Wi-Fi Direct group and then brings up a VPN through it, showing progress
 * in a dialog-styled screen. On create it turns Wi-Fi on, or starts a WPS push-button connection,
 * or, if the current SSID starts with "DIRECT-", probes the gateway's proxy ports on a background
 * thread. A successful probe asks for VPN consent, and request code 4 in onActivityResult hands
 * off to startVpn. Progress text arrives through the "state" key of the "p2p" preferences. A
 * "kha.vpn.start" broadcast or a change to the "finish" key closes the screen.
 */
package kha.prog.mikrotik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.Socket;

public class ProgressActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static String TAG="ProgressActivity";
	/**
	 * Set to true in onResume; nothing in this class sets it back to false.
	 */
	public static boolean RUN;

    private enum ConnectState{ PENDING, CONNECTING, FAILED, WAITING, }


	/**
	 * wifiChanged only calls start while this is WAITING, and start and protect move it to PENDING
	 * or CONNECTING, so later Wi-Fi enable events do not start WPS again.
	 */
	private ConnectState stat=ConnectState.WAITING;
	private WifiManager wifi;
	AlertDialog errorDlg;
	VReceiver.OnNewIntent onNewIntent=new VReceiver.OnNewIntent(){

		@Override
		public void networkChanged(Intent intent, boolean connected, boolean isWifi) {
			// Any Wi-Fi connection triggers checkAndProtect, which then filters by gateway address
			// itself.
			if(connected && isWifi){
                checkAndProtect();
			}
		}

		@Override
		public void wifiChanged(Intent intent,boolean enabled)
		{
			if(enabled && stat== ConnectState.WAITING) {
				start();
			}
		}
	};
	/**
	 * Default port pair; onCreate switches to 8283 and 8182 when another package started this
	 * screen.
	 */
	private int proxy_port=8282;
	private int socks5_port=8181;
	private boolean errored=false;
    private TextView textView;

    private void checkAndProtect() {
        // Index 0 is used as the device address and index 1 as the gateway; a null array means no
        // Wi-Fi address, and nothing is done.
        String[] s=Util.wifiIpAddress(ProgressActivity.this);
        if (s==null)return;
        String addr=s[1];
        if(addr!=null && addr.startsWith("192.168")){
            new Thread(()-> {
                try {
                    finishActivity(23);
                    // Opening and closing a socket on each port checks that both proxies accept
                    // connections before the gateway is stored; a refusal on either throws and
                    // ends the screen with a message.
                    new Socket(addr, socks5_port).close();
                    new Socket(addr, proxy_port).close();
                    vpn.myGate=addr;
                    vpn.myAddr=s[0];

                    protect();
                } catch (IOException e) {
                    e.printStackTrace();
                    finishWith("NetShare is not running");
                }
                // This probe runs after the first block whether or not it succeeded; if port 8082
                // answers, ActivityHelp opens at that address, and a failure is ignored.
                try {
                    new Socket(addr, 8082).close();
                    startActivity(new Intent(ProgressActivity.this, ActivityHelp.class)
                            .putExtra("dir","http://"+vpn.myGate+":8082"));
                } catch (IOException e) {
                }
            }).start();
        }
    }

    private void finishWith(String msg) {
	    // With a calling package the result carries "msg", and only a message starting with
	    // "connected" gives RESULT_OK, so "VPN REQUEST ERROR" gives RESULT_CANCELED.
	    if(getCallingPackage()!=null){
            Intent result=new Intent();
            result.putExtra("msg",msg);
            setResult(msg.startsWith("connected")?RESULT_OK:RESULT_CANCELED,result);
            finish();
        }else{
            finish();
        }
    }

    private void protect() {
		Log.i(TAG,"prepare");
		stat=ConnectState.CONNECTING;

		// prepare returns null when consent is already held, and then onActivityResult is called
		// directly with RESULT_OK; a failure to launch the consent screen is handled as a cancel.
		Intent i=VpnService.prepare(getApplicationContext());
		if(i!=null) {
			try {
				startActivityForResult(i, 4);
			}catch (Throwable th){
				Log.e("MainActivity",th.toString()+"\n"+Log.getStackTraceString(th));
				onActivityResult(4, Activity.RESULT_CANCELED,null);
			}
		}else{
			onActivityResult(4, Activity.RESULT_OK,null);
			Log.i(TAG,"already prepared");
		}
	}
	private void showError(String title,String error,boolean close) {

        // The errored flag lets the Wi-Fi picker open only once, even if both the WPS callback and
        // the catch in start report failure.
        if(errored)return;
        errored=true;
        startActivityForResult(new Intent("android.net.wifi.PICK_WIFI_NETWORK"),124);
        if(!isFinishing())
            finish();
    }

    private void start() {
        stat=ConnectState.PENDING;
        try {
            startWps();
        }catch (Error|Exception e){
            e.printStackTrace();
            showError("Connection Error","Failed to connect using WPS.\n" +
                    "Click \"OK\" to go to Wifi Settings and connect manually then relaunch NetShare and tap on \"CONNECT TO NETSHARE\" again to complete the connection",true);
        }
    }

    private void startVpn() {
        String[] s=Util.wifiIpAddress(this);
        if(s!=null && s[1]!=null){
            vpn.myAddr=s[0];
            vpn.myGate=s[1];
        }
        // When a VPN is already running, the screen just closes; otherwise the ports are copied in
        // before start.
        if(!vpn.isRunning()) {
            vpn.socks_port = socks5_port;
            vpn.proxy_port = proxy_port;
            vpn.start(this);
            getSharedPreferences("p2p",0).edit().putString("state","Establishing VPN connection...").apply();
        }else{
            finish();
        }
	}

    @SuppressLint("NewApi")
	private void startWps() {
		WpsInfo wpsInfo=new WpsInfo();
		wpsInfo.setup=WpsInfo.PBC;

        // Any pending WPS session is cancelled before push-button mode starts.
        wifi.cancelWps(null);
        wifi.startWps(wpsInfo, new WifiManager.WpsCallback() {

			@Override
			public void onFailed(int reason) {

                showError("Connection Error","Failed to connect using WPS.\n" +
                        "Click \"OK\" to go to Wifi Settings and connect manually relaunch NetShare and tap on \"CONNECT TO NETSHARE\" again to complete the connection",true);
			}

			@Override
			public void onStarted(String pin) {
				Log.i("WPS","started: "+pin);
			}

			@Override
			public void onSucceeded() {
				Log.i("WPS","succeeded ");
                // Success only updates the text; probing starts when networkChanged later reports
                // the Wi-Fi connection.
                getSharedPreferences("p2p",0).edit().putString("state","Waiting wifi connection...").apply();
			}
		});
	}

    BroadcastReceiver wRecv=new BroadcastReceiver(){

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            Log.i("rec", action);
            if ("kha.vpn.start".equals(action)) {
                // A missing extra defaults to 0 and so counts as success; any nonzero value is
                // shown as an unknown error.
                if ((intent.getIntExtra("kha.vpn.start", 0) == 0)) {
                    closeThis("connected successfully",false);
                } else {
                    Toast.makeText(ProgressActivity.this,"Unknown error",Toast.LENGTH_LONG).show();
                    closeThis(null,false);
                }
            }
        }
    };
    private VReceiver vReceiver;

    protected void closeThis(String message, boolean longToast) {
        if(message!=null)Toast.makeText(this,message,longToast?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
        if(!isFinishing())finish();
    }

    public void manually (View v)
    {
        startActivityForResult(new Intent("android.net.wifi.PICK_WIFI_NETWORK"),23);
        if(!isFinishing())finish();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("activity result",""+resultCode);
		// Only the VPN consent request is handled; results for codes 23 and 124 are ignored.
		if(requestCode==4) {
			if(resultCode==RESULT_OK) {
                startVpn();
            }else{
                finishWith("VPN REQUEST ERROR");
            }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Util.setDialogTheme(this);
		setContentView(R.layout.activity_progress_bar);
        setFinishOnTouchOutside(false);
        findViewById(R.id.cm).setVisibility(View.VISIBLE);
        textView = ((TextView) findViewById(R.id.textView));
        getSharedPreferences("p2p",Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		wifi=(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		registerReceiver(wRecv,new IntentFilter("kha.vpn.start"));
        registerReceiver(vReceiver=new VReceiver(onNewIntent,TAG),VReceiver.getFilter());
        if(getCallingPackage()!=null){
            // A calling package gets the alternate port pair, set before the connect steps start
            // their sockets on a background thread.
            proxy_port=8283;
            socks5_port=8182;
        }
        if(wifi.isWifiEnabled()) {

            if(wifi.getConnectionInfo()!=null){
                String ssid=wifi.getConnectionInfo().getSSID();
                // the SSID may be wrapped in quotes, so also check past the first character
                if(ssid.length()>5 && (ssid.startsWith("DIRECT-")||ssid.substring(1).startsWith("DIRECT-")))
                checkAndProtect();
                else start();
            }else{
                start();
            }
        } else {
            // With Wi-Fi off, the screen waits for wifiChanged to call start once Wi-Fi reports
            // enabled.
            wifi.setWifiEnabled(true);
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(errorDlg!=null){
            errorDlg.dismiss();
            errorDlg=null;
        }
        // These calls pair with the registrations in onCreate.
        unregisterReceiver(wRecv);
        unregisterReceiver(vReceiver);
        getSharedPreferences("p2p",Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
    	RUN=true;
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The state is read before the key check; only "state" and "finish" change the screen, and
        // other keys are just logged.
        String state=sharedPreferences.getString("state","Scanning Wi-Fi networks");
        if(key.equals("state")) textView.setText(state);
        else if(key.equals("finish"))closeThis(null,false);
        Log.d(TAG,"SharedPreferences key "+key+" changed");
    }
}
