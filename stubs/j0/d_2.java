/*
 * Stand-in for the Play billing library's BillingClientStateListener, under the obfuscated name the app's
 * code uses. A plain stand-in.
 */
package j0;

public interface d_2 {

	void onBillingSetupFinished(com.android.billingclient.api.d_2 billingResult);

	void onBillingServiceDisconnected();
}
