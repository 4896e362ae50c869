/*
 * Stand-in for the Play billing library's BillingClient, under the obfuscated names the app's code uses.
 * A plain stand-in: it always answers unpaid. Starting the connection reports BILLING_UNAVAILABLE (3),
 * a product query answers 3 and finds no products, a purchase flow and an acknowledgement answer 3.
 * It never reports a purchase to the purchases listener.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class a_2 {

	/** BillingResponseCode.BILLING_UNAVAILABLE */
	private static final int BILLING_UNAVAILABLE = 3;

	public static class Builder {

		/** The listener for purchase updates. */
		public Builder c(j0.g_2 listener) {
			return this;
		}

		/** Pending purchases support. */
		public Builder b(e_2 pending) {
			return this;
		}

		public a_2 a() {
			return new a_2();
		}
	}

	private a_2() {
	}

	public static Builder c(Context context) {
		return new Builder();
	}

	/** Starts the connection: reports billing unavailable. */
	public void f(j0.d_2 listener) {
		listener.onBillingSetupFinished(new d_2(BILLING_UNAVAILABLE));
	}

	/** Queries product details: billing unavailable, no products. */
	public void d(g_2 params, j0.e_2 listener) {
		listener.onProductDetailsResponse(new d_2(BILLING_UNAVAILABLE), new h_2(new ArrayList<f_2>()));
	}

	/** Acknowledges a purchase: billing unavailable. */
	public void a(j0.a_2 params, j0.b_2 listener) {
		listener.onAcknowledgePurchaseResponse(new d_2(BILLING_UNAVAILABLE));
	}

	/** Launches a purchase flow: billing unavailable. */
	public d_2 b(Activity activity, c_2 params) {
		return new d_2(BILLING_UNAVAILABLE);
	}
}
