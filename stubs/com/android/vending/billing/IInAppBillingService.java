// Stand-in for the store's billing service interface (com.android.vending.billing, not served
// here), with the two calls InAppRequest makes. Stub.asInterface hands back the service object
// that a bound binder carries in this process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			return (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
