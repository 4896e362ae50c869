package callbacks;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import j0.g_2;

import java.util.List;

import kha.prog.mikrotik.ActivityPro;

/**
 * Hands purchase updates to ActivityPro, which stores them.
 */
public class PurchasesListener implements g_2 {

	private final ActivityPro ctx;

	public PurchasesListener(ActivityPro ctx) {
		this.ctx = ctx;
	}

	@Override
	public void onPurchasesUpdated(d_2 billingResult, List<Purchase> purchases) {
		ActivityPro.savePurchases(ctx, billingResult, purchases);
	}
}
