/*
 * Picks the billing dialog from the ATYPE string in args: "CCB" builds a credit-card dialog from
 * the service config, while "DCB", any other value or a missing value builds the DCB action dialog
 * from args alone.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;

import mp.lib.model.ServiceConfig;

public class BillingDialogFactory {
    public static BillingDialogBase create(Context ctx, ServiceConfig service, Bundle args) {
        String atype = args.getString("com.fortumo.android.key.ATYPE");
        if (atype != null) {
            if (atype.equals("CCB")) {

                return new CreditCardBillingDialog(ctx, service, args);

            } else if (atype.equals("DCB")) {

                return new DcbActionDialogBuilder(args);

            }
        }

        return new DcbActionDialogBuilder(args);
    }
}
