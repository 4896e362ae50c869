package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callbacks.PurchasesListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences pref = app.getSharedPreferences("kha.prog.mikrotik.pro_pref", 0);

	proService run(IInAppBillingService.Stub billing) throws Exception {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), billing);
		proService s = Robolectric.buildService(proService.class).create().get();
		for (int i = 0; i < 100 && !shadowOf(s).isStoppedBySelf(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		return s;
	}

	@Test
	public void proServiceUnpaidKeepsStoredItemsUnbindsAndStops() throws Exception {
		pref.edit().clear().putBoolean("pro_sub", true).commit();
		run(new IInAppBillingService.Stub());
		assertEquals(1, pref.getAll().size());
		assertTrue(IAB.isPurchased("pro_sub", app));
	}

	@Test
	public void proServiceStoresOwnedItems() throws Exception {
		pref.edit().clear().commit();
		run(new IInAppBillingService.Stub() {
			@Override
			public Bundle getPurchases(int v, String pkg, String type, String token) {
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", 0);
				b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("all")));
				return b;
			}
		});
		assertTrue(IAB.isPurchased("all", app));
	}

	@Test
	public void purchaseUpdateReplacesStoreAndPendingUnlocksNothing() {
		ActivityPro screen = Robolectric.buildActivity(ActivityPro.class).get();
		PurchasesListener listener = new PurchasesListener(screen);
		pref.edit().clear().putBoolean("all", true).commit();
		listener.onPurchasesUpdated(new d_2(3), null);
		assertTrue(IAB.isPurchased("all", app));

		Purchase pending = new Purchase() {
			@Override
			public int b() {
				return 2;
			}

			@Override
			public List<String> e() {
				return Arrays.asList("all");
			}
		};
		listener.onPurchasesUpdated(new d_2(0), Arrays.asList(pending));
		assertFalse(IAB.isPurchased("all", app));
		assertFalse(IAB.isPurchased("any", app));
	}
}
