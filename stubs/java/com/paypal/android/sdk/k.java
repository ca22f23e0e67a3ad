package com.paypal.android.sdk;

/**
 * Stand-in for the payment SDK's environment type, which the bundled REST client's ConfigProvider
 * returns. The environments themselves are app.support.EndpointConfig (a name and its endpoints).
 */
public class k {
}
