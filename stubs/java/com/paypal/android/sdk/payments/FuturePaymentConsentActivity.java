package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import app.support.ConsentClickListener;
import app.support.ConsentSubmitListener;
import app.support.LoginScreen;
import app.support.MerchantUrlAction;
import app.support.PrivacyPolicyLinkHandler;

/**
 * Stand-in for the payment SDK's consent screen: the agreement with its privacy-policy and
 * merchant links, a "more" link to FuturePaymentInfoActivity and the agree button. Agreeing
 * returns RESULT_OK with a fresh authorization code (no payment service is asked).
 */
public final class FuturePaymentConsentActivity extends Activity {
    /** Extra: the merchant's privacy policy URL. */
    public static final String EXTRA_MERCHANT_PRIVACY_URL = "com.paypal.android.sdk.merchantPrivacyPolicyUrl";
    static final String PRIVACY_URL = "https://www.paypal.com/webapps/mpp/ua/privacy-full";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView agreement = new TextView(this);
        agreement.setText("Pre-approve future payments from your PayPal account.");
        layout.addView(agreement);
        final PrivacyPolicyLinkHandler privacy = new PrivacyPolicyLinkHandler(this);
        layout.addView(link("PayPal privacy policy", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                privacy.openPrivacyPolicy();
            }
        }));
        final MerchantUrlAction merchant = new MerchantUrlAction(this);
        layout.addView(link("Merchant privacy policy", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                merchant.openMerchantUrl();
            }
        }));
        layout.addView(link("More about future payments", new ConsentClickListener(this)));
        Button agree = new Button(this);
        agree.setText("Agree");
        agree.setOnClickListener(new ConsentSubmitListener(this));
        layout.addView(agree);
        setContentView(layout);
    }

    private TextView link(String text, View.OnClickListener listener) {
        TextView link = new TextView(this);
        link.setText(text);
        link.setOnClickListener(listener);
        return link;
    }

    /** Shows what future payments are. */
    public static void ˊ(FuturePaymentConsentActivity activity) {
        activity.startActivity(new Intent(activity, FuturePaymentInfoActivity.class));
    }

    /** The user agrees. */
    public static void ˋ(FuturePaymentConsentActivity activity) {
        // This sends a random UUID string under EXTRA_RESULT_AUTHORIZATION without contacting
        // PayPal, whereas the SDK's future-payment flow returns a PayPalAuthorization object built
        // from PayPal's answer.
        activity.setResult(RESULT_OK, new Intent().putExtra(PayPalFuturePaymentActivity.EXTRA_RESULT_AUTHORIZATION,
                UUID.randomUUID().toString()));
        activity.finish();
    }

    /** Opens a link of the agreement; a merchant link that was not given opens nothing. */
    public static void ˊ(FuturePaymentConsentActivity activity, LoginScreen link) {
        String url = link == LoginScreen.ConsentPayPalPrivacyUrl ? PRIVACY_URL
                : activity.getIntent().getStringExtra(EXTRA_MERCHANT_PRIVACY_URL);
        if (url != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
