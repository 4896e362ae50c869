package kha.prog.minid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kha.prog.mikrotik.R;

@RunWith(RobolectricTestRunner.class)
public class UpgradeScreenTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences pref = app.getSharedPreferences("pro_pref", 0);

	@Before
	public void unpaid() {
		pref.edit().putBoolean("all", false).putBoolean("pro1", false).putBoolean("any", false).commit();
	}

	Pro open(IInAppBillingService.Stub billing) {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), billing);
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void unpaidShowsOfferAndBuyTapChangesNothing() {
		Pro screen = open(new IInAppBillingService.Stub());
		String[] features = app.getResources().getStringArray(R.array.pro_features);
		assertEquals(String.join("\n", features) + "\n", ((TextView) screen.findViewById(R.id.pro_f)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.scroll).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pro).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sp).getVisibility());

		screen.findViewById(R.id.btnall).performClick();
		assertFalse(pref.getBoolean("pro1", false));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.scroll).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pro).getVisibility());
	}

	@Test
	public void alreadyOwnedAnswerStoresItemAndShowsUpgraded() {
		Pro screen = open(new IInAppBillingService.Stub() {
			@Override
			public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", 7);
				return b;
			}
		});
		screen.findViewById(R.id.btnall).performClick();
		assertTrue(pref.getBoolean("pro1", false));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pro).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.scroll).getVisibility());
	}

	@Test
	public void storeButtonOpensStoreLinkWithUsageBucket() {
		app.getSharedPreferences("block", 0).edit().putLong("rate", 60L * 1024 * 1024).commit();
		Pro screen = open(new IInAppBillingService.Stub());
		screen.findViewById(R.id.ggl).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		String link = store.getDataString();
		assertTrue(link, link.startsWith("https://play.google.com/store/apps/details?id=netshare.key&"));
		assertTrue(link, link.endsWith("utm_campaign%3D50%26anid%3Dadmob"));
	}
}
