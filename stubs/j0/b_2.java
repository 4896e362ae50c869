/*
 * Stand-in for the Play billing library's AcknowledgePurchaseResponseListener, under the obfuscated name
 * the app's code uses. A plain stand-in.
 */
package j0;

import com.android.billingclient.api.d_2;

public interface b_2 {

	void onAcknowledgePurchaseResponse(d_2 billingResult);
}
