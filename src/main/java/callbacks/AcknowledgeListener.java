package callbacks;

import com.android.billingclient.api.d_2;

import j0.b_2;

import kha.prog.mikrotik.ActivityPro;

/**
 * Hands the answer to a purchase acknowledgement to ActivityPro.
 */
public class AcknowledgeListener implements b_2 {

	@Override
	public void onAcknowledgePurchaseResponse(d_2 billingResult) {
		ActivityPro.onAcknowledged(billingResult);
	}
}
