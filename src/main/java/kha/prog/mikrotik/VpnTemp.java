/*
 * Runs a VpnService as a foreground service with an ongoing notification and shuts it down on
 * request. onCreate sets the static enabled flag, posts the notification under id VPN_N and
 * registers stopReceiver. A stop broadcast closes the tunnel descriptor, removes that notification
 * and calls stopSelf, which leads to onDestroy. onDestroy unregisters the receiver, clears
 * enabled, closes the descriptor and interrupts vpnThread, while onStartCommand reacts to two
 * companion actions.
 */
package kha.prog.mikrotik;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import b2.VpnThread;

import h.NotificationBuilders;

import java.io.IOException;

public class VpnTemp extends VpnService {
    /**
     * Notification id shared by startForeground and the cancel call in stopReceiver; both must use
     * the same value for the stop path to remove the notification that onCreate posted.
     */
    private static int VPN_N=3;
    /**
     * Static so other code can see whether an instance is alive: set true in onCreate and false in
     * onDestroy.
     */
    public static boolean enabled=false;
    NotificationManager nfm;


    private ParcelFileDescriptor vpnInterface;
    VpnThread vpnThread;
    private Thread tunnelThread = null;

    /**
     * The descriptor is closed before the service leaves the foreground, and stopSelf comes last;
     * onDestroy then calls closeVpn again, which does nothing once vpnInterface is null.
     */
    BroadcastReceiver stopReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("kha.VpnTemp.stop".equals(intent.getAction())) {
                Log.i("NetShare.TempVpn", "intent0");
                shutdownVpn(VpnTemp.this);
                Log.i("NetShare.TempVpn", "intent1");
                stopForeground(true);
                Log.i("NetShare.TempVpn", "intent2");
                nfm.cancel(getVpnN());
                Log.i("NetShare.TempVpn", "intent3");
                stopSelf();
                Log.i("NetShare.TempVpn", "intent");
            }
            Log.i("NetShare.TempVpn", "stoped");
        }
    };
    static void shutdownVpn(VpnTemp vpn) {
        vpn.closeVpn();
    }
    static int getVpnN(){
        return VPN_N;
    }
    /**
     * The field is cleared only after close returns, so after an IOException it still holds the
     * descriptor and a later call tries to close it again.
     */
    private void closeVpn(){
        Log.d("NetShare.TempVpn", "closing VPN");
        if(vpnInterface!=null){
            try {
                vpnInterface.close();
                vpnInterface = null;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("NetShare.TempVpn", "close error", e);
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification notif(String contentText){
        Intent notificationIntent = new Intent(this, Pro.class);
        notificationIntent.putExtra("num", 80);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        builder = NotificationBuilders.create(this,  "foreground");
        builder.setContentTitle("NetShare");
        builder.setContentIntent(pendingIntent);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.b);

        builder.setAutoCancel(false);

        builder.setOngoing(true);
        return builder.build();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        enabled=true;
        nfm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The startForeground overload that takes a foreground service type exists from Q on;
        // older releases use the two-argument form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            startForeground(VPN_N, notif("Running"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }else{
            startForeground(VPN_N, notif("Running"));
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, new IntentFilter("kha.VpnTemp.stop"),Context.RECEIVER_NOT_EXPORTED);
        }else{
            // The registerReceiver overload with a flags argument exists from O on; before that
            // only the two-argument form can be called.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                registerReceiver(stopReceiver, new IntentFilter("kha.VpnTemp.stop"), Context.RECEIVER_NOT_EXPORTED);
            }else{
                registerReceiver(stopReceiver,new IntentFilter("kha.VpnTemp.stop"));
            }
        }
    }
    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        enabled=false;
        closeVpn();
        if(vpnThread!=null){
            vpnThread.interrupt();
            vpnThread=null;
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; then neither companion action is checked and
        // the service keeps running.
        if(intent!=null){
            if(intent.getAction().equals("ACTION_AUTO_START_FROM_COMPANION")) {
                if(enabled){
                    Toast.makeText(this, "already running", Toast.LENGTH_SHORT).show();
                }
            }else{
                if(intent.getAction().equals("ACTION_STOP_FROM_COMPANION")){
                    // The int constant STOP_FOREGROUND_REMOVE exists from N on; older releases go
                    // straight to stopSelf.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_REMOVE);

                    }
                    stopSelf();
                }
            }
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }
}
