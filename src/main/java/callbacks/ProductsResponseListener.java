package callbacks;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.h_2;

import j0.e_2;

import kha.prog.mikrotik.ActivityPro;

/**
 * Hands the answer to a product details query to ActivityPro.
 */
public class ProductsResponseListener implements e_2 {

	private final ActivityPro ctx;

	public ProductsResponseListener(ActivityPro ctx) {
		this.ctx = ctx;
	}

	@Override
	public void onProductDetailsResponse(d_2 billingResult, h_2 details) {
		ActivityPro.onProductDetails(ctx, billingResult, details);
	}
}
