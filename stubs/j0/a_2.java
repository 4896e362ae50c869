/*
 * Stand-in for the Play billing library's AcknowledgePurchaseParams, under the obfuscated names the app's
 * code uses. A plain stand-in: the billing stand-in acknowledges nothing, so it keeps nothing it is given.
 */
package j0;

public class a_2 {

	public static class Builder {

		/** The purchase token. */
		public Builder b(String purchaseToken) {
			return this;
		}

		public a_2 a() {
			return new a_2();
		}
	}

	private a_2() {
	}

	public static Builder b() {
		return new Builder();
	}
}
