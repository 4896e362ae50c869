/*
 * Stand-in for the Play billing library's Purchase. A plain stand-in: the billing stand-in never hands
 * one out (it answers unpaid), so every member answers "nothing bought"; only a test may subclass it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

	/** The purchase state: 0 unspecified, 1 purchased, 2 pending. */
	public int b() {
		return 0;
	}

	/** The purchase token. */
	public String c() {
		return null;
	}

	/** The product ids this purchase holds. */
	public List<String> e() {
		return new ArrayList<>();
	}

	/** Whether the purchase is acknowledged. */
	public boolean f() {
		return false;
	}
}
