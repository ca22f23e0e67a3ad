/*
 * Defines a Binder callback interface with three one-way notifications, plus the two halves that
 * carry it between processes. A caller gets an IBillingCallback through asInterface, which returns
 * the local object when the binder lives in this process and a proxy otherwise. The proxy writes
 * the interface token and the arguments into a Parcel and sends them under a transaction code. The
 * stub's onTransact checks the token, reads the same fields in the same order and calls the
 * matching method. Codes 1, 2 and 3 and the field order form a contract that both sides must keep
 * in step.
 */
package app.support;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBillingCallback extends IInterface {
    public abstract void onConnected() throws android.os.RemoteException;
    public abstract void onBalance(int resultCode, Bundle data) throws android.os.RemoteException;
    public abstract void onBillingState(int param1, int param2, int param3, int amount, String total, Bundle data) throws android.os.RemoteException;

    public static abstract class BillingCallbackStub extends Binder implements IBillingCallback {
        public BillingCallbackStub() {
            // Registers this object under the descriptor so that queryLocalInterface on it returns
            // itself, which lets asInterface skip the proxy for callers in the same process.
            this.attachInterface(this, "com.tmoney.aidl.ITMoneyBillingServiceCallback");
        }

        /**
         * Returns null for a null binder. When the descriptor lookup finds a local
         * IBillingCallback, calls go straight to it with no parceling; otherwise each call is
         * marshalled through a new proxy.
         */
        public static IBillingCallback asInterface(IBinder binder) {
            if (null == binder) {
                return null;
            } else {
                android.os.IInterface ii;
                if (null != (ii = binder.queryLocalInterface("com.tmoney.aidl.ITMoneyBillingServiceCallback")) && ii instanceof IBillingCallback) {
                    return (IBillingCallback) ii;
                } else {
                    return new BillingCallbackProxy(binder);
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
                // Answers the framework's descriptor query, so the remote side can check which
                // interface this binder implements.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.tmoney.aidl.ITMoneyBillingServiceCallback");
                    return true;
                case 1:
                    // Rejects a parcel whose interface token differs from the descriptor before
                    // any argument is read.
                    data.enforceInterface("com.tmoney.aidl.ITMoneyBillingServiceCallback");
                    // No reply is written here or in the other cases, because the proxy sends
                    // every callback with FLAG_ONEWAY and passes no reply parcel.
                    this.onConnected();
                    return true;
                case 2:
                    data.enforceInterface("com.tmoney.aidl.ITMoneyBillingServiceCallback");
                    int _arg0 = data.readInt();
                    Bundle _arg1;
                    // A leading int of 0 marks a null Bundle, and any other value means a Bundle
                    // follows; this matches the 1/0 flag the proxy writes.
                    if (0 != data.readInt()) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.onBalance(_arg0, _arg1);
                    return true;
                case 3:
                    data.enforceInterface("com.tmoney.aidl.ITMoneyBillingServiceCallback");
                    // Reads four ints, a String and the flagged Bundle in exactly the order the
                    // proxy's onBillingState writes them, so reordering either side would shift
                    // every later field.
                    int _arg01 = data.readInt();
                    int _arg11 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    String _arg4 = data.readString();
                    Bundle _arg5;
                    if (0 != data.readInt()) {
                        _arg5 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg5 = null;
                    }
                    this.onBillingState(_arg01, _arg11, _arg2, _arg3, _arg4, _arg5);
                    return true;
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static final class BillingCallbackProxy implements IBillingCallback {
            private IBinder binder;

            BillingCallbackProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.binder;
            }

            @Override
            public final void onConnected() throws android.os.RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.tmoney.aidl.ITMoneyBillingServiceCallback");
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel is obtained and exceptions thrown by the callback never reach
                    // this caller.
                    this.binder.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel goes back to the pool in finally, so it is released even when
                    // transact throws RemoteException.
                    parcel.recycle();
                }
            }

            @Override
            public final void onBalance(int balance, Bundle data) throws android.os.RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.tmoney.aidl.ITMoneyBillingServiceCallback");
                    parcel.writeInt(balance);
                    if (null != data) {
                        parcel.writeInt(1);
                        data.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    this.binder.transact(2, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override
            public final void onBillingState(int param1, int param2, int param3, int param4, String param5, Bundle data) throws android.os.RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.tmoney.aidl.ITMoneyBillingServiceCallback");
                    parcel.writeInt(param1);
                    parcel.writeInt(param2);
                    parcel.writeInt(param3);
                    parcel.writeInt(param4);
                    parcel.writeString(param5);
                    if (null != data) {
                        parcel.writeInt(1);
                        data.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    this.binder.transact(3, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }
        }
    }
}
