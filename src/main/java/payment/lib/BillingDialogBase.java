/*
 * Abstract base for a payment dialog: subclasses create and initialise the Android Dialog and
 * supply the parameter map and argument bundle. This class adds string get and put access to that
 * map and holds cancel and click listeners for subclasses to attach. As a BillingDialogListener it
 * forwards onAction, onMessage and getHost to an optional delegate, so events raised before
 * setDelegate are dropped and getHost returns null. onPaymentStart and onPaymentEnd are empty
 * hooks a subclass may override.
 */
package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Map;

import mp.lib.model.PaymentHandler;
import support.DialogHost;

public abstract class BillingDialogBase implements BillingDialogListener {
    abstract public Dialog createDialog(Context context, UiFactory factory);

    abstract public void setIconId(int iconId);
    abstract public void initDialog(Context context, Dialog dialog, UiFactory factory);
    abstract public Map getParams();
    abstract public Bundle getArguments();
    protected DialogInterface.OnCancelListener onCancelListener;

    protected DialogInterface.OnClickListener onClickListener;

    /**
     * Returns null for a null key or when the subclass has no map; stored values are cast to
     * String, so the map is expected to hold only strings.
     */
    public String getExtra(String key) {
        Map params = getParams();
        if (key == null || params == null) {
            return null;
        }
        return (String) params.get(key);
    }

    /**
     * The write is skipped without any signal when the key is null or getParams returns null.
     */
    public void putExtra(String key, String value) {
        Map params = getParams();
        if (key == null || params == null) {
            return;
        }
        params.put(key, value);
    }

    public void onPaymentStart(String message) {
    };

    public void onPaymentEnd(String message) {
    };

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    protected BillingDialogListener delegate;
    public void setDelegate(BillingDialogListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onAction(PaymentHandler paymentHandler) {
        if (delegate != null) {
            delegate.onAction(paymentHandler);
        }
    };

    @Override
    public void onMessage(String string) {
        if (delegate != null) {
            delegate.onMessage(string);
        }
    };

    @Override
    public DialogHost getHost() {
        if (delegate != null) {
            return delegate.getHost();
        } else {
            return null;
        }
    }
}
