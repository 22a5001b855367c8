/*
 * Stand-in for Google Play's in-app billing (version 2) binder interface,
 * com.android.vending.billing.IMarketBillingService (generated from its AIDL
 * in the real app). Only the members the game's billing client calls; the
 * market billing service it reaches here is the stand-in MarketBillingService.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/** The interface of a binder of this process; null for any other binder. */
		public static IMarketBillingService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// Remote binders give null here; the generated Stub returns a Proxy.
			return (iin instanceof IMarketBillingService) ? (IMarketBillingService) iin : null;
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
