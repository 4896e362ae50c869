package callbacks;

import com.android.billingclient.api.f_2;

import kha.prog.mikrotik.ActivityPro;

/**
 * Shows the price of the subscription on ActivityPro's screen (run on the UI thread).
 */
public class SubPriceUpdater implements Runnable {

	private final ActivityPro ctx;
	private final f_2 sub;

	public SubPriceUpdater(ActivityPro ctx, f_2 sub) {
		this.ctx = ctx;
		this.sub = sub;
	}

	@Override
	public void run() {
		ActivityPro.showSubPrice(ctx, sub);
	}
}
