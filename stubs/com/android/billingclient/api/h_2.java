/*
 * Stand-in for the Play billing library's product details answer (QueryProductDetailsResult), under the
 * obfuscated name the app's code uses. A plain stand-in: it only carries a list of product details.
 */
package com.android.billingclient.api;

import java.util.List;

public class h_2 {

	private final List<f_2> details;

	public h_2(List<f_2> details) {
		this.details = details;
	}

	/** The product details found. */
	public List<f_2> a() {
		return details;
	}
}
