/*
 * Defines the Binder interface a client uses to register and unregister an IBillingCallback and to
 * send purchase and restore requests as Bundles, with a stub for the serving side and a proxy for
 * callers. Unlike the callback interface, every call here is synchronous. The proxy waits for a
 * reply parcel, and the stub writes a no-exception marker, plus a 1/0 result for the two
 * registration calls, which the proxy reads back. Callbacks cross as binder objects, so the
 * service can later call into the client through whatever IBillingCallback's asInterface builds
 * from the received binder.
 */
package app.support;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBillingService extends IInterface {
    public abstract boolean registerCallback(IBillingCallback callback) throws RemoteException;
    public abstract boolean unregisterCallback(IBillingCallback callback) throws RemoteException;
    public abstract void requestPurchase(Bundle params) throws RemoteException;
    public abstract void requestRestore(Bundle params) throws RemoteException;

    public static abstract class BillingServiceStub extends Binder implements IBillingService {
        public BillingServiceStub() {
            // The stub, asInterface and the proxy all use this same descriptor, and all of them
            // must agree on it.
            this.attachInterface(this, "com.tmoney.aidl.ITMoneyBillingService");
        }

        /**
         * Returns null for a null binder, the local object when the lookup finds one in this
         * process, and a new proxy otherwise.
         */
        public static IBillingService asInterface(IBinder binder) {
            if (null == binder) {
                return null;
            } else {
                android.os.IInterface ii;
                if (null != (ii = binder.queryLocalInterface("com.tmoney.aidl.ITMoneyBillingService")) && ii instanceof IBillingService) {
                    return (IBillingService)ii;
                } else {
                    return new BillingServiceProxy(binder);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.tmoney.aidl.ITMoneyBillingService");
                    return true;
                case 1:
                    data.enforceInterface("com.tmoney.aidl.ITMoneyBillingService");
                    // The received binder is wrapped by IBillingCallback's asInterface. A null
                    // binder therefore arrives as a null callback, and a callback that lives in
                    // this process is passed as itself rather than as a proxy.
                    boolean _result1 = this.registerCallback(IBillingCallback.BillingCallbackStub.asInterface(data.readStrongBinder()));
                    // The no-exception marker must come before the result, because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true and 0 for false.
                    reply.writeInt(_result1 ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface("com.tmoney.aidl.ITMoneyBillingService");
                    boolean _result2 = this.unregisterCallback(IBillingCallback.BillingCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case 3:
                    data.enforceInterface("com.tmoney.aidl.ITMoneyBillingService");
                    android.os.Bundle _arg0;
                    // A flag of 0 means the caller passed a null Bundle, and the service method
                    // then receives null.
                    if (0 != data.readInt()) {
                        _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.requestPurchase(_arg0);
                    // requestPurchase returns nothing, so the reply carries only the no-exception
                    // marker, and the caller stays blocked until this point.
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.tmoney.aidl.ITMoneyBillingService");
                    android.os.Bundle _arg02;
                    if (0 != data.readInt()) {
                        _arg02 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg02 = null;
                    }
                    this.requestRestore(_arg02);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final class BillingServiceProxy implements IBillingService {
            private IBinder binder;

            BillingServiceProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.binder;
            }

            @Override
            public final boolean registerCallback(IBillingCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel result = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.tmoney.aidl.ITMoneyBillingService");
                    // A null callback is sent as a null binder, which the stub turns back into a
                    // null callback.
                    parcel.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Flags 0 makes this a blocking call, and the stub's reply is written into
                    // result.
                    this.binder.transact(1, parcel, result, 0);
                    // readException rethrows an exception reported by the remote side, so the int
                    // is read only after a normal return.
                    result.readException();
                    // Any nonzero int counts as true.
                    return 0 != result.readInt();
                } finally {
                    // Both parcels are recycled in finally, so they are released even when
                    // transact or readException throws.
                    result.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final boolean unregisterCallback(IBillingCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel result = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.tmoney.aidl.ITMoneyBillingService");
                    parcel.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    this.binder.transact(2, parcel, result, 0);
                    result.readException();
                    return 0 != result.readInt();
                } finally {
                    result.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void requestPurchase(Bundle params) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel result = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.tmoney.aidl.ITMoneyBillingService");
                    // The 1/0 presence flag goes before the Bundle, which lets the stub tell a
                    // null Bundle from an empty one.
                    if (null != params) {
                        parcel.writeInt(1);
                        params.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    this.binder.transact(3, parcel, result, 0);
                    result.readException();
                } finally {
                    result.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void requestRestore(Bundle params) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel result = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.tmoney.aidl.ITMoneyBillingService");
                    if (null != params) {
                        parcel.writeInt(1);
                        params.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // Code 4 must match the restore case in onTransact, and the call blocks until
                    // the service returns.
                    this.binder.transact(4, parcel, result, 0);
                    result.readException();
                } finally {
                    result.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
