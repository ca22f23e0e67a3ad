/*
 * Buys "gold_coins" as soon as it is created, by starting MpActivity for a result with a fixed
 * service id, secret and display text. It then keeps and prints the result intent. Tests launch
 * the payment screen from the intent this activity queues and read its stored result once the host
 * hands it back.
 */
package mobilepayment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The README's example: an app's activity that buys a product through the payment library. It
 * does only the caller's part: it starts MpActivity with its service id and secret and prints
 * the result it gets back.
 */
public class PaymentCaller extends Activity {
    /**
     * The request code matched in onActivityResult; a result with any other code is stored but not
     * printed.
     */
    static final int REQUEST_PAYMENT = 1;

    /**
     * The last result intent received, kept even when it is null or belongs to another request.
     */
    Intent result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent buy = new Intent(this, MpActivity.class)
                .putExtra(MpActivity.EXTRA_SERVICE_ID, "sid123")
                .putExtra(MpActivity.EXTRA_IN_APP_SECRET, "secret456")
                .putExtra(MpActivity.EXTRA_PRODUCT_NAME, "gold_coins")
                .putExtra(MpActivity.EXTRA_DISPLAY_STRING, "100 gold coins");
        startActivityForResult(buy, REQUEST_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        result = data;
        if (requestCode == REQUEST_PAYMENT && data != null) {
            // Missing extras print as -1 for the status and the message id, and as null for the
            // product.
            System.out.println("payment result " + (resultCode == RESULT_OK ? "OK" : "canceled") + ": billing status "
                    + data.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1) + ", product "
                    + data.getStringExtra(MpActivity.RESULT_PRODUCT_NAME) + ", message id "
                    + data.getLongExtra(MpActivity.RESULT_MESSAGEID, -1));
        }
    }
}
