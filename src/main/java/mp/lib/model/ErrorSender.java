/*
 * Reports a failed SMS payment to the server in the background. It reuses ConfirmationSender's URL
 * with the sms-error kind and adds the operator's mcc and mnc as parameters.
 */
package mp.lib.model;

import android.content.Context;

import payment.lib.DeviceInfo;
import payment.lib.UrlBuilder;

/**
 * Reports to the server, in the background, that a payment failed by SMS, with the operator.
 */
class ErrorSender extends ConfirmationSender {
    final DeviceInfo.OperatorInfo operator;

    ErrorSender(Context context, String serviceId, String country, DeviceInfo.OperatorInfo operator) {
        super(context, serviceId, country);
        this.operator = operator;
    }

    @Override
    void send() {
        UrlBuilder ub = buildUrl("sms-error");
        ub.addParam("mcc", operator.getMcc());
        ub.addParam("mnc", operator.getMnc());
        executeAsync(new Request(ub.build().toString()));
    }
}
