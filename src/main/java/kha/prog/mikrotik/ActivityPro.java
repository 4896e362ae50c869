/*
 * Shows the upgrade screen, fetches prices for the "all" one-time product and the "pro_sub"
 * subscription, starts a purchase for either, and records owned products in shared preferences.
 * onCreate builds billingClient and calls connectService; once setup finishes, getItems sends both
 * queries, and replies reach onProductDetails, which fills the all and sub fields and posts the
 * price updaters to the UI thread. Purchase results reach savePurchases, which acknowledges,
 * stores "any" and "all" flags, disables buttons and closes the screen once "all" is owned. The
 * connected flag gates every purchase launch.
 */
package kha.prog.mikrotik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import callbacks.AcknowledgeListener;
import callbacks.AllPriceUpdater;
import callbacks.ProductsResponseListener;
import callbacks.PurchasesListener;
import callbacks.SubPriceUpdater;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h_2;

import j0.e_2;
import j0.g_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import np.NPFog;

public class ActivityPro extends Activity {

	/**
	 * Both stay null until onProductDetails receives matching details, so the purchase methods
	 * must check them before use.
	 */
	private f_2 all;
	private f_2 sub;

	public static void onAcknowledged(d_2 billingResult) {
	}

	SharedPreferences pref;

	/**
	 * Runs before billing starts, using only the stored flags, so an earlier "all" purchase closes
	 * the screen at once without querying anything.
	 */
	private void check() {
		if (IAB.isPurchased("all", this)) {
			Toast.makeText(this, "Already upgraded", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Button btnMonth = (Button) findViewById(NPFog.d(2072606057));
		Button btnYear = (Button) findViewById(NPFog.d(2072606108));

		if (IAB.isPurchased("any", this)) {
			btnMonth.setEnabled(false);
			btnMonth.setClickable(false);
			btnMonth.setText(R.string.purchased);
			if (IAB.isPurchased("all", this)) {
				btnYear.setEnabled(false);
				btnYear.setClickable(false);
				btnYear.setText(R.string.purchased);
			}
		}
	}

	/**
	 * Set only by the setup callbacks below; it stays false while setup is still pending, so a
	 * second click during that time calls billingClient.f again.
	 */
	private boolean connected = false;
	private com.android.billingclient.api.a_2 billingClient;
	private final g_2 purchasesUpdatedListener = new PurchasesListener(this);
	private final e_2 responseListener = new ProductsResponseListener(this);

	private void connectService() {
		Log.d("ProAdv", "Connecting");
		if (connected) {
			return;
		}

		billingClient.f(new j0.d_2() {
			@Override
			public void onBillingSetupFinished(d_2 billingResult) {
				Log.d("ProAdv", "finished setup");
				// getItems runs before connected becomes true, so a purchase click that lands
				// during the queries still goes back to connectService.
				getItems();
				connected = true;
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.d("ProAdv", "Connected");
				connected = false;
			}
		});
	}

	// Queries the one-time product and the subscription with separate requests
	private void getItems() {
		java.util.List<com.android.billingclient.api.g_2.b_2> products = new ArrayList<>();
		products.add(com.android.billingclient.api.g_2.b_2.a().c("inapp").b("all").a());

		com.android.billingclient.api.g_2.a_2 builder = com.android.billingclient.api.g_2.a();
		builder.b(products);
		billingClient.d(builder.a(), responseListener);

		// A new list is needed because builder.b replaces the product list, and builder.a() is
		// called again to build a second query for the subscription alone.
		products = new ArrayList<>();
		products.add(com.android.billingclient.api.g_2.b_2.a().c("subs").b("pro_sub").a());

		builder.b(products);
		billingClient.d(builder.a(), responseListener);
	}

	public static void onProductDetails(ActivityPro ctx, d_2 dr, h_2 details) {
		// Only a result code of zero is handled; any other code leaves all and sub unchanged and
		// the prices unshown.
		if (dr.c() == 0) {
			for (f_2 productDetails : details.a()) {
				Log.i("ProAdv", "product: " + productDetails);
				if (productDetails.c().equals("all")) {
					ctx.all = productDetails;
					ctx.runOnUiThread(new AllPriceUpdater(ctx, productDetails));
				} else if (productDetails.c().equals("pro_sub")) {
					ctx.sub = productDetails;
					ctx.runOnUiThread(new SubPriceUpdater(ctx, productDetails));
				}
			}
		}
	}

	// Stores the owned products and updates the purchase buttons
	public static void savePurchases(ActivityPro ctx, d_2 dr, List purchases) {
		// Opens the same preferences file that onCreate opens, with the same vpn.get mode.
		SharedPreferences pref = ctx.getSharedPreferences("kha.prog.mikrotik.pro_pref", vpn.get);
		SharedPreferences.Editor edit = pref.edit();

		if (dr.c() == 0 && purchases != null) {
			for (Purchase pr : (List<Purchase>) purchases) {
				ctx.handlePurchase(pr);
			}
			// Clearing comes after the acknowledgements, so the stored flags cover only this list;
			// a non-null empty list erases every flag.
			edit.clear().apply();

			for (Purchase pr : (List<Purchase>) purchases) {
				// Only purchases whose b() is 1 set flags, and only the first entry of e() is used
				// as the key.
				if (pr.b() != 1) {
					continue;
				}

				String sku = pr.e().get(0);
				edit.putBoolean(sku, true).apply();

				// For example, a "pro_sub" purchase stores "pro_sub", then "all" because it starts
				// with "pro", then "any" and "any_pro"; the screen then closes at the check below.
				if (sku.equals("all") || sku.equals("ofer") || sku.startsWith("pro")) {
					edit.putBoolean("all", true).apply();
				}

				if (purchases.size() > 0) {
					edit.putBoolean("any", true).apply();
					ctx.getSharedPreferences(Constant.getBlock(""), Context.MODE_PRIVATE).edit().putBoolean("any_pro", true)
							.apply();
				}
			}

			// Repeats the button logic from check, but uses the flags just written.
			Button btnPro = (Button) ctx.findViewById(NPFog.d(2072606057));
			Button btnLife = (Button) ctx.findViewById(NPFog.d(2072606108));
			if (IAB.isPurchased("any", ctx)) {
				btnPro.setEnabled(false);
				btnPro.setClickable(false);
				btnPro.setText(R.string.purchased);
				if (IAB.isPurchased("all", ctx)) {
					btnLife.setEnabled(false);
					btnLife.setClickable(false);
					btnLife.setText(R.string.purchased);
				}
			}

			if (IAB.isPurchased("all", ctx)) {
				ctx.finish();
			}
		}
	}

	public static void showSubPrice(ActivityPro ctx, f_2 sub) {
		ctx.findViewById(NPFog.d(2072606075)).setVisibility(View.VISIBLE);

		TextView bm = (TextView) ctx.findViewById(NPFog.d(2072606074));

		java.util.List<f_2.e_2> offers = sub.e();
		// Uses the first offer and the first entry of its nested list; when there are no offers,
		// the label stays hidden-text and the button keeps its default text.
		if (bm != null && offers != null && !offers.isEmpty()) {
			String price = ((f_2.c_2) offers.get(0).b().a().get(0)).a();
			bm.setText(price);

			Button btn = (Button) ctx.findViewById(NPFog.d(2072606053));

			btn.setText(String.format(Locale.ENGLISH, "%s • [%s]", ctx.getString(NPFog.d(2072212773)), price));
		}
	}

	public static void showAllPrice(ActivityPro ctx, f_2 all) {
		TextView bm = (TextView) ctx.findViewById(NPFog.d(2072606098));

		f_2.b_2 offer = all.a();
		if (bm != null && offer != null) {
			bm.setText(offer.a());
			Button btn = (Button) ctx.findViewById(NPFog.d(2072606108));
			btn.setText(String.format(Locale.ENGLISH, "%s • [%s]", ctx.getString(NPFog.d(2072212828)), offer.a()));
		}
	}

	private void handlePurchase(Purchase purchase) {
		// A purchase is acknowledged only when b() is 1 and f() is false, so repeated calls skip
		// purchases that have already been acknowledged.
		if (purchase.b() == 1) {
			if (!purchase.f()) {
				j0.a_2 acknowledgePurchaseParams = j0.a_2.b()
						.b(purchase.c()).a();
				billingClient.a(acknowledgePurchaseParams, new AcknowledgeListener());
			}
		}
	}

	private void launchBuy(f_2 all) {
		// When not connected, the click only starts connecting and does not purchase, so the user
		// has to click again after setup.
		if (!connected) {
			connectService();
			return;
		}

		if (all == null) {
			return;
		}

		Log.d("ProAdv", "Launch buy");

		java.util.List<c_2.b_2> products = new ArrayList<>();
		products.add(c_2.b_2.a()
				.c(all).a());
		c_2 fp = c_2.a().b(products).a();

		billingClient.b(this, fp).c();
	}

	private void setupActionBar() {
		getActionBar().setTitle(R.string.netshare_pro);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void sub(f_2 sub) {
		if (!connected) {
			connectService();
			return;
		}

		if (sub == null || sub.e() == null || sub.e().isEmpty()) {
			Toast.makeText(this, "Subscription offer not available", 0).show();
			return;
		}

		Log.d("ProAdv", "Launch subscription flow");

		// The first offer's token is sent along with the details; sub() already checked that the
		// offer list is not empty.
		String token = sub.e().get(0).a();

		java.util.List<c_2.b_2> products = new ArrayList<>();
		products.add(c_2.b_2.a().c(sub).b(token).a());
		c_2 fp = c_2.a().b(products).a();

		billingClient.b(this, fp).c();
	}

	public void close(View view) {
		finish();
	}

	public void launchBuy(View view) {
		Log.i("ProAdv", "View clicked: " + view.getId() + " " + all);
		// Dispatches by the clicked view id; clicks on any other view do nothing.
		if (view.getId() == R.id.sub) {
			sub(sub);
		} else if (view.getId() == R.id.pro) {
			launchBuy(all);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanseState) {
		super.onCreate(savedInstanseState);
		pref = getSharedPreferences("kha.prog.mikrotik.pro_pref", vpn.get);
		Util.setTheme(this);
		setContentView(NPFog.d(2072475118));
		setupActionBar();
		check();

		// The client must exist before connectService, which calls billingClient.f, and it
		// delivers purchase updates to purchasesUpdatedListener.
		billingClient = com.android.billingclient.api.a_2.c(this)
				.c(purchasesUpdatedListener)
				.b(com.android.billingclient.api.e_2.c().b().a())
				.a();


		connectService();
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return super.onNavigateUp();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
