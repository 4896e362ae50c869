/*
 * Stand-in for the Play billing library's ProductDetailsResponseListener, under the obfuscated name the
 * app's code uses. A plain stand-in.
 */
package j0;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.h_2;

public interface e_2 {

	void onProductDetailsResponse(d_2 billingResult, h_2 details);
}
