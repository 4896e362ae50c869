/*
 * Stand-in for the Play billing library's PendingPurchasesParams, under the obfuscated name the app's
 * code uses. A plain stand-in: it holds nothing.
 */
package com.android.billingclient.api;

public class e_2 {

	public static class Builder {

		/** Enables pending purchases of one-time products. */
		public Builder b() {
			return this;
		}

		public e_2 a() {
			return new e_2();
		}
	}

	private e_2() {
	}

	public static Builder c() {
		return new Builder();
	}
}
