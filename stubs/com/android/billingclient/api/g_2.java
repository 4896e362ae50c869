/*
 * Stand-in for the Play billing library's QueryProductDetailsParams, under the obfuscated names the app's
 * code uses. A plain stand-in: the billing stand-in finds no products, so it keeps nothing it is given.
 */
package com.android.billingclient.api;

import java.util.List;

public class g_2 {

	/** One product to query (QueryProductDetailsParams.Product). */
	public static class b_2 {

		public static class Builder {

			/** The product type: "inapp" or "subs". */
			public Builder c(String type) {
				return this;
			}

			/** The product id. */
			public Builder b(String id) {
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

	/** Builder of the query. */
	public static class a_2 {

		/** The products to query. */
		public a_2 b(List<b_2> products) {
			return this;
		}

		public g_2 a() {
			return new g_2();
		}
	}

	public static a_2 a() {
		return new a_2();
	}
}
