/*
 * Stand-in for the Play billing library's PurchasesUpdatedListener, under the obfuscated name the app's
 * code uses. A plain stand-in.
 */
package j0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

public interface g_2 {

	void onPurchasesUpdated(d_2 billingResult, List<Purchase> purchases);
}
