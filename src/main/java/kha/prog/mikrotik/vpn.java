/*
 * Static helpers: start launches this service, and stop sends the stop broadcast instead of
 * calling stopService.
 */
package kha.prog.mikrotik;

import android.content.Context;
import android.content.Intent;

public class vpn extends kha.prog.minid.vpn{

	static void start(Context context) {
		context.startService(new Intent(context, vpn.class));
	}

	static void stop(Context context) {
		context.sendBroadcast(new Intent("kha.prog.mikrotik.vpn.stop"));
	}
}
