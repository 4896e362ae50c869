/*
 * Stand-in for the Play billing library's result object (BillingResult), under the obfuscated name the
 * app's code uses. A plain stand-in: it only carries a response code.
 */
package com.android.billingclient.api;

public class d_2 {

	private final int responseCode;

	public d_2(int responseCode) {
		this.responseCode = responseCode;
	}

	/** The response code: 0 OK, 3 BILLING_UNAVAILABLE, ... */
	public int c() {
		return responseCode;
	}
}
