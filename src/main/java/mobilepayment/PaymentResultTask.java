/*
 * Turns a finished payment into the activity's result and the user's feedback. A null payment or
 * status 0 cancels the activity. Any other status is copied with the payment's identifiers into a
 * RESULT_OK intent, and price fields are added for status 2 when service data is loaded. Then
 * status 1 or 3 shows a dialog (status 1 may instead finish), status 2 shows a toast, and the task
 * tears the activity down and finishes it except for statuses 1 and 3. It shows dialogs and
 * toasts, so it must run on the UI thread.
 */
package mobilepayment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import payment.lib.ResourceManager;
import mp.lib.model.Payment;

class PaymentResultTask implements Runnable
{
    final MpActivity activity;
    final Payment result;

    PaymentResultTask(MpActivity activity, Payment result)
    {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run()
    {
        // A null result is mapped to 0, so the early return below happens before any method is
        // called on it.
        final int status = result == null ? 0 : result.getStatus();

        if (status == 0)
        {
            // cancel
            activity.cancel();
            return;
        }

        // Every status that reaches here, including 3, is returned as RESULT_OK. Only the billing
        // status extra tells the outcomes apart.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.fortumo.android.result.SERVICE_ID", result.getServiceId());
        resultIntent.putExtra("com.fortumo.android.result.BILLINGSTATUS", status);
        resultIntent.putExtra("com.fortumo.android.result.MESSAGEID", result.getMessageId());
        resultIntent.putExtra("com.fortumo.android.result.PRODUCT_NAME", result.getProductName());
        resultIntent.putExtra("com.fortumo.android.result.USER_ID", result.getUserId());
        resultIntent.putExtra("com.fortumo.android.result.PAYMENT_CODE", result.getPaymentCode());

        if (activity.service != null &&
                status == 2)
        {
            resultIntent.putExtra("com.fortumo.android.result.PRICE_CURRENCY", result.getPriceCurrency());
            resultIntent.putExtra("com.fortumo.android.result.PRICE_AMOUNT", result.getPriceAmount());
            // Credit name and amount are added only when the service sells virtual credits.
            if (activity.service.getVirtualCreditSales())
            {
                resultIntent.putExtra("com.fortumo.android.result.CREDIT_NAME", result.getCreditName());
                resultIntent.putExtra("com.fortumo.android.result.CREDIT_AMOUNT", result.getCreditAmount());
            }
        }

        activity.setResult(Activity.RESULT_OK, resultIntent);

        String message = null;
        // For dialog type 4 (credit card) only a failure shows its dialog; otherwise only the
        // result intent is set.
        if (activity.service == null || activity.service.getDcbMode() !=
                4 || status == 3)
            switch (status)
            {
                case 1:
                    if (activity.service == null || activity.service.getEnablePendingText())
                        activity.showDialog(8);
                    else
                        activity.finish();
                    break;
                case 2:
                    if (activity.service != null)
                    {
                        // The amount and currency are joined with one space, e.g. "0.99" and "EUR"
                        // give "0.99 EUR".
                        String price = result.getPriceAmount() + " " + result.getPriceCurrency();
                        String displayString = activity.getIntent()
                                                       .getStringExtra("com.fortumo.android.extra.DISPLAY_STRING");
                        // With virtual credit sales, the caller's display string is replaced by
                        // "<credit amount> <credit name>", e.g. "100 Gold".
                        if (activity.service.getVirtualCreditSales())
                            displayString = result.getCreditAmount() + " " + result.getCreditName();
                        // The resource string is fetched with the price and display string and
                        // then formatted again with the same two values. A null or empty display
                        // string falls back to the price-only message.
                        if (!TextUtils.isEmpty(displayString))
                            message = String.format(ResourceManager.getString(activity,
                                    "payment_success_product", price, displayString),
                                    price,
                                    displayString);
                        else
                            message = String.format(ResourceManager.getString(activity,
                                    "payment_success"), price);
                    } else
                        message = ResourceManager.getString(activity,
                                "nonconsumable_already_purchased");
                    break;
                case 3:
                    activity.showDialog(9);
                    break;
            }

        if (message != null)
        {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }

        // tearDown runs for every non-zero status, including the ones that leave the activity open
        // for dialog 8 or 9.
        activity.tearDown();

        if (status != 1 &&
                status != 3)
            // these results keep the activity open for the dialog shown above
            activity.finish();
    }
}
