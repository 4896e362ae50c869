/*
 * Turns any broadcast it receives into a kha.prog.mikrotik.service.stop broadcast, sent only while
 * service.isRunning() returns true.
 */
package kha.prog.mikrotik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmRec extends BroadcastReceiver {
    private static final String TAG = AlarmRec.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "got called, stopping the service");
        // When this returns false nothing is sent, so repeat triggers after stopping have no
        // effect.
        if (service.isRunning()) {
            Intent stopIntent = new Intent("kha.prog.mikrotik.service.stop");
            context.sendBroadcast(stopIntent);
        }
    }
}
