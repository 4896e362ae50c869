/*
 * Stand-in for Google Play's in-app billing service interface (AIDL IInAppBillingService, API version 3),
 * with the methods the app calls. A plain stand-in: Stub answers unpaid, every call returns a Bundle with
 * RESPONSE_CODE 3 (BILLING_UNAVAILABLE). A test may register a Stub, or a subclass of it, as the bound
 * service.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	public static class Stub extends Binder implements IInAppBillingService {

		/** BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE */
		private static final int BILLING_UNAVAILABLE = 3;

		/** The binder itself when it is an IInAppBillingService, else null. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder instanceof IInAppBillingService) {
				return (IInAppBillingService) binder;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) throws RemoteException {
			return unavailable();
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
				throws RemoteException {
			return unavailable();
		}

		private static Bundle unavailable() {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return result;
		}
	}
}
