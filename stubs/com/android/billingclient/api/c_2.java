/*
 * Stand-in for the Play billing library's BillingFlowParams, under the obfuscated names the app's code
 * uses. A plain stand-in: the billing stand-in starts no purchase, so it keeps nothing it is given.
 */
package com.android.billingclient.api;

import java.util.List;

public class c_2 {

	/** One product of the purchase flow (BillingFlowParams.ProductDetailsParams). */
	public static class b_2 {

		public static class Builder {

			/** The product details. */
			public Builder c(f_2 details) {
				return this;
			}

			/** The subscription offer token. */
			public Builder b(String offerToken) {
				return this;
			}

			public b_2 a() {
				return new b_2();
			}
		}

		public static Builder a() {
			return new Builder();
		}
	}

	public static class Builder {

		/** The products to buy. */
		public Builder b(List<b_2> products) {
			return this;
		}

		public c_2 a() {
			return new c_2();
		}
	}

	public static Builder a() {
		return new Builder();
	}
}
