/*
 * Stand-in for the Play billing library's ProductDetails, under the obfuscated names the app's code uses.
 * A plain stand-in: the billing stand-in never hands one out (it finds no products), so every member
 * answers "nothing known"; only a test may subclass it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class f_2 {

	/** One-time purchase offer (OneTimePurchaseOfferDetails). */
	public static class b_2 {

		/** The formatted price. */
		public String a() {
			return null;
		}
	}

	/** One pricing phase of a subscription offer (PricingPhase). */
	public static class c_2 {

		/** The formatted price. */
		public String a() {
			return null;
		}
	}

	/** The pricing phases of a subscription offer (PricingPhases). */
	public static class d_2 {

		/** The pricing phase list. */
		public List<c_2> a() {
			return new ArrayList<>();
		}
	}

	/** A subscription offer (SubscriptionOfferDetails). */
	public static class e_2 {

		/** The offer token. */
		public String a() {
			return null;
		}

		/** The pricing phases. */
		public d_2 b() {
			return null;
		}
	}

	/** The one-time purchase offer, null for a subscription. */
	public b_2 a() {
		return null;
	}

	/** The product id. */
	public String c() {
		return null;
	}

	/** The subscription offers, null for a one-time product. */
	public List<e_2> e() {
		return null;
	}
}
