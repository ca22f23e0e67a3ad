package com.tmoney.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import app.support.IBillingCallback;
import app.support.IBillingService;

/**
 * Stand-in for the carrier's billing service, which is outside the project: it binds as
 * IBillingService, greets each registered callback with onConnected, and answers unpaid: a purchase
 * is reported as not paid, and a restore finds a balance of 0.
 */
public final class TMoneyBillingService extends Service {
    /** onBillingState's first argument for a purchase that was not paid. */
    public static final int STATE_NOT_PAID = 0;

    private final List<IBillingCallback> callbacks = new ArrayList<IBillingCallback>();

    private final IBillingService.BillingServiceStub binder = new IBillingService.BillingServiceStub() {
        @Override
        public boolean registerCallback(IBillingCallback callback) throws RemoteException {
            if (callback == null) {
                return false;
            }
            synchronized (callbacks) {
                callbacks.add(callback);
            }
            callback.onConnected();
            return true;
        }

        @Override
        public boolean unregisterCallback(IBillingCallback callback) {
            synchronized (callbacks) {
                for (IBillingCallback registered : callbacks) {
                    if (callback != null && registered.asBinder() == callback.asBinder()) {
                        return callbacks.remove(registered);
                    }
                }
            }
            return false;
        }

        @Override
        public void requestPurchase(Bundle params) throws RemoteException {
            for (IBillingCallback callback : registered()) {
                callback.onBillingState(STATE_NOT_PAID, 0, 0, 0, null, params);
            }
        }

        @Override
        public void requestRestore(Bundle params) throws RemoteException {
            for (IBillingCallback callback : registered()) {
                callback.onBalance(0, params);
            }
        }
    };

    private List<IBillingCallback> registered() {
        synchronized (callbacks) {
            return new ArrayList<IBillingCallback>(callbacks);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
