package kha.prog.mikrotik;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Binds Google Play's in-app billing service (as kha.prog.minid.Pro does) and stores the owned items
 * in the "kha.prog.mikrotik.pro_pref" preferences, which isPurchased reads.
 */
public class IAB implements ServiceConnection {

	public interface Delegate {
		void onReady(IAB billing);
	}

	private static final String PREF = "kha.prog.mikrotik.pro_pref";

	private final Delegate delegate;
	private final Context context;
	private IInAppBillingService service = null;
	private boolean bound = false;

	public IAB(Delegate delegate, Context context) {
		this.delegate = delegate;
		this.context = context;
	}

	public void bind() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	// Asks the service for the owned items; when clear is true the stored items are cleared first.
	public void updatePurchases(boolean clear) throws RemoteException {
		Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
		if (owned.getInt("RESPONSE_CODE", -1) != 0) {
			return;
		}
		SharedPreferences.Editor edit = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
		if (clear) {
			edit.clear();
		}
		ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		if (items != null) {
			for (String sku : items) {
				edit.putBoolean(sku, true);
			}
		}
		edit.apply();
	}

	public void unbind() {
		if (bound) {
			context.unbindService(this);
			bound = false;
		}
	}

	public static boolean isPurchased(String sku, Context context) {
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(sku, false);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = IInAppBillingService.Stub.asInterface(binder);
		delegate.onReady(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}
}
