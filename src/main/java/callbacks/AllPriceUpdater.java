package callbacks;

import com.android.billingclient.api.f_2;

import kha.prog.mikrotik.ActivityPro;

/**
 * Shows the price of the one-time product on ActivityPro's screen (run on the UI thread).
 */
public class AllPriceUpdater implements Runnable {

	private final ActivityPro ctx;
	private final f_2 all;

	public AllPriceUpdater(ActivityPro ctx, f_2 all) {
		this.ctx = ctx;
		this.all = all;
	}

	@Override
	public void run() {
		ActivityPro.showAllPrice(ctx, all);
	}
}
