/*
 * Holds one purchase and moves it between memory, the library's SQLite table and the app. Builder
 * makes a new payment from a service and one of its prices, with a fresh id, request key and
 * payment code; PaymentBuilder rebuilds one that the server lists. save writes every field as one
 * row keyed by the message id and remembers the database, so persist can rewrite it later with a
 * new request key. The static loaders read rows back newest first. updateStatus maps server
 * replies onto status codes, and setActivity broadcasts the result to the app.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mobilepayment.MpActivity;
import mobilepayment.MpUtils;
import mobilepayment.PaymentResponse;
import mobilepayment.Statistics;
import payment.lib.Database;
import payment.lib.Logger;

/**
 * One purchase: what is bought at which price, by whom, and its status (0 not sent, 1 pending,
 * 2 billed, 3 failed). A payment is stored in the library database under its message id.
 */
public class Payment {
    /** Sent when a payment's status is delivered and broadcasts are enabled. */
    public static final String ACTION_PAYMENT_STATUS = "com.fortumo.android.PAYMENT_STATUS";

    /**
     * The last id handed out. It is shared by all payments of the process and guarded by the class
     * lock of the synchronized newId.
     */
    private static long lastId = 0;

    /**
     * Primary key of the stored row, written as _id.
     */
    private long messageId;
    private String serviceId;
    private String serviceName;
    private String secret;
    private String productName;
    private int productType;
    private String userId;
    private String paymentCode;
    private String priceCode;
    private String priceAmount;
    private String priceCurrency;
    private String creditName;
    private String creditAmount;
    /**
     * Stays 1.0 unless a price or a stored row sets it.
     */
    private double multiplier = 1.0;
    private String sku;
    private String country;
    private int status;
    private String billingId;
    private String requestKey;
    private long startTime;
    private String shortcode;
    /**
     * The price's keyword, stored in the keyword column.
     */
    private String message;
    private String confirmationPattern;
    private String failedPattern;
    /**
     * The price's opt-in keyword, stored in the optin_keyword column.
     */
    private String keyword;
    private String mtPattern;
    private int optinType;
    private String response;
    /**
     * Set by a successful save and by the loaders; null until the payment has been stored or read.
     */
    private SQLiteDatabase database;

    /**
     * startTime is the construction time; read and PaymentBuilder overwrite it.
     */
    private Payment(long messageId) {
        this.messageId = messageId;
        this.startTime = System.currentTimeMillis();
    }

    /** A new id: the creation time in ms, kept unique within the process. */
    private static synchronized long newId() {
        // Ids only ever grow. Two calls in the same millisecond 1000 give 1000, then 1001. If the
        // clock then reads 990, the next id is 1002.
        lastId = Math.max(System.currentTimeMillis(), lastId + 1);
        return lastId;
    }

    public int getStatus() { return status; }
    public long getMessageId() { return messageId; }
    public String getServiceId() { return serviceId; }
    public String getProductName() { return productName; }
    public String getUserId() { return userId; }
    public String getPaymentCode() { return paymentCode; }
    public String getPriceCode() { return priceCode; }
    public String getPriceAmount() { return priceAmount; }
    public String getPriceCurrency() { return priceCurrency; }
    public String getCreditName() { return creditName; }
    public String getCreditAmount() { return creditAmount; }
    public double getMultiplier() { return multiplier; }
    public String getCountry() { return country; }
    public long getStartTime() { return startTime; }
    public String getBillingId() { return billingId; }
    public String getRequestKey() { return requestKey; }
    public String getSecret() { return secret; }
    public String getShortcode() { return shortcode; }
    public String getMessage() { return message; }
    public String getConfirmationPattern() { return confirmationPattern; }
    public String getFailedPattern() { return failedPattern; }
    public String getMtPattern() { return mtPattern; }
    /** The opt-in keyword that an opt-in message names. */
    public String getKeyword() { return keyword; }
    public int getOptinType() { return optinType; }
    /**
     * 1 for any non-zero opt-in type, otherwise 0.
     */
    public int getDoubleOptIn() { return optinType != 0 ? 1 : 0; }

    /** Whether the payment has been written to a database, which save and persist then reuse. */
    public boolean isPersistent() { return database != null; }

    public void setStatus(int status) { this.status = status; }
    public void setPaymentCode(String paymentCode) { this.paymentCode = paymentCode; }
    public void setPrice(String amount) { this.priceAmount = amount; }
    public void setCurrency(String currency) { this.priceCurrency = currency; }
    public void setAmount(String creditAmount) { this.creditAmount = creditAmount; }
    public void setCreditName(String creditName) { this.creditName = creditName; }
    public void setResponse(String response) { this.response = response; }
    public void setCountry(String country) { this.country = country; }

    /**
     * Applies a status reply of the server: CONFIRMED is billed, BILLFAIL failed, anything else
     * pending. Returns whether the status changed.
     */
    public boolean updateStatus(String code) {
        // From status 1, CONFIRMED gives 2 and returns true, and a second CONFIRMED returns false.
        // Any other text, including null, maps to 1.
        int newStatus = "CONFIRMED".equalsIgnoreCase(code) ? 2 : "BILLFAIL".equalsIgnoreCase(code) ? 3 : 1;
        if (newStatus == status) {
            return false;
        }
        status = newStatus;
        return true;
    }

    /**
     * Delivers the payment's status to the app: a broadcast of ACTION_PAYMENT_STATUS with the
     * result extras, when MpUtils.enablePaymentBroadcast was called.
     */
    public void setActivity(Context context) {
        // Nothing is sent unless broadcasts were enabled.
        if (!MpUtils.isPaymentBroadcastEnabled(context)) {
            return;
        }
        // With no stored permission, null is passed, so any receiver in the package gets the
        // broadcast. With one stored, only receivers holding that permission get it.
        String permission = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE)
                .getString("broadcast_permission", null);
        // setPackage keeps the broadcast inside the app's own package.
        Intent intent = new Intent(ACTION_PAYMENT_STATUS).setPackage(context.getPackageName());
        intent.putExtra(MpActivity.RESULT_BILLINGSTATUS, status);
        intent.putExtra(MpActivity.RESULT_SERVICE_ID, serviceId);
        intent.putExtra(MpActivity.RESULT_MESSAGEID, messageId);
        intent.putExtra(MpActivity.RESULT_PRODUCT_NAME, productName);
        intent.putExtra(MpActivity.RESULT_USER_ID, userId);
        intent.putExtra(MpActivity.RESULT_PAYMENT_CODE, paymentCode);
        intent.putExtra(MpActivity.RESULT_PRICE_AMOUNT, priceAmount);
        intent.putExtra(MpActivity.RESULT_PRICE_CURRENCY, priceCurrency);
        intent.putExtra(MpActivity.RESULT_CREDIT_NAME, creditName);
        intent.putExtra(MpActivity.RESULT_CREDIT_AMOUNT, creditAmount);
        context.sendBroadcast(intent, permission);
    }

    /**
     * Records the result as a statistics event carrying the status, service id and product name.
     */
    public static void logPaymentResult(Context context, int status, String serviceId, String productName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", Integer.toString(status));
        params.put("service id", serviceId);
        params.put("product name", productName);
        Statistics.addEvent("Payment result", params);
    }

    public PaymentResponse toResponse() {
        return new PaymentResponse(this);
    }

    /**
     * Writes the payment under its message id, replacing an earlier copy. Returns false when the
     * write fails.
     */
    public synchronized boolean save(SQLiteDatabase db) {
        // Every field is written, so the row mirrors the whole object. message goes in the keyword
        // column and keyword in optin_keyword, the same mapping read uses.
        ContentValues v = new ContentValues();
        v.put("_id", messageId);
        v.put("service_id", serviceId);
        v.put("service_name", serviceName);
        v.put("secret", secret);
        v.put("product_name", productName);
        v.put("product_type", productType);
        v.put("user_id", userId);
        v.put("payment_code", paymentCode);
        v.put("price_code", priceCode);
        v.put("price_amount", priceAmount);
        v.put("price_currency", priceCurrency);
        v.put("credit_name", creditName);
        v.put("credit_amount", creditAmount);
        v.put("multiplier", multiplier);
        v.put("sku", sku);
        v.put("country", country);
        v.put("status", status);
        v.put("billing_id", billingId);
        v.put("request_key", requestKey);
        v.put("start_time", startTime);
        v.put("shortcode", shortcode);
        v.put("keyword", message);
        v.put("confirmation_pattern", confirmationPattern);
        v.put("failed_pattern", failedPattern);
        v.put("optin_keyword", keyword);
        v.put("mt_pattern", mtPattern);
        v.put("optin_type", optinType);
        v.put("response", response);
        try {
            // CONFLICT_REPLACE overwrites an existing row with the same _id. A -1 result and a
            // thrown exception both return false, leaving database as it was.
            if (db.insertWithOnConflict(Database.TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                return false;
            }
        } catch (RuntimeException e) {
            Logger.log.warn("Could not save payment " + messageId, e);
            return false;
        }
        // Remembered only after a good write, so isPersistent and persist can count on a row
        // existing.
        database = db;
        return true;
    }

    /**
     * Stores the payment again under the given key, in the database it was last saved to. Returns
     * false when it has not been saved yet.
     */
    public boolean persist(String key) {
        // After save(db), persist("k") sets requestKey to k and rewrites the row, while
        // persist(null) rewrites it with the key unchanged. It returns false before any save, or
        // once that database is closed.
        SQLiteDatabase db = database;
        if (db == null || !db.isOpen()) {
            return false;
        }
        if (key != null) {
            requestKey = key;
        }
        return save(db);
    }

    /**
     * Column names must match those used by save; getColumnIndexOrThrow throws if one is missing.
     */
    private static Payment read(Cursor c) {
        Payment p = new Payment(c.getLong(c.getColumnIndexOrThrow("_id")));
        p.serviceId = c.getString(c.getColumnIndexOrThrow("service_id"));
        p.serviceName = c.getString(c.getColumnIndexOrThrow("service_name"));
        p.secret = c.getString(c.getColumnIndexOrThrow("secret"));
        p.productName = c.getString(c.getColumnIndexOrThrow("product_name"));
        p.productType = c.getInt(c.getColumnIndexOrThrow("product_type"));
        p.userId = c.getString(c.getColumnIndexOrThrow("user_id"));
        p.paymentCode = c.getString(c.getColumnIndexOrThrow("payment_code"));
        p.priceCode = c.getString(c.getColumnIndexOrThrow("price_code"));
        p.priceAmount = c.getString(c.getColumnIndexOrThrow("price_amount"));
        p.priceCurrency = c.getString(c.getColumnIndexOrThrow("price_currency"));
        p.creditName = c.getString(c.getColumnIndexOrThrow("credit_name"));
        p.creditAmount = c.getString(c.getColumnIndexOrThrow("credit_amount"));
        p.multiplier = c.getDouble(c.getColumnIndexOrThrow("multiplier"));
        p.sku = c.getString(c.getColumnIndexOrThrow("sku"));
        p.country = c.getString(c.getColumnIndexOrThrow("country"));
        p.status = c.getInt(c.getColumnIndexOrThrow("status"));
        p.billingId = c.getString(c.getColumnIndexOrThrow("billing_id"));
        p.requestKey = c.getString(c.getColumnIndexOrThrow("request_key"));
        p.startTime = c.getLong(c.getColumnIndexOrThrow("start_time"));
        p.shortcode = c.getString(c.getColumnIndexOrThrow("shortcode"));
        p.message = c.getString(c.getColumnIndexOrThrow("keyword"));
        p.confirmationPattern = c.getString(c.getColumnIndexOrThrow("confirmation_pattern"));
        p.failedPattern = c.getString(c.getColumnIndexOrThrow("failed_pattern"));
        p.keyword = c.getString(c.getColumnIndexOrThrow("optin_keyword"));
        p.mtPattern = c.getString(c.getColumnIndexOrThrow("mt_pattern"));
        p.optinType = c.getInt(c.getColumnIndexOrThrow("optin_type"));
        p.response = c.getString(c.getColumnIndexOrThrow("response"));
        return p;
    }

    /**
     * Rows come newest first by start_time. The cursor is closed even if reading a row throws.
     * Each payment keeps db, so persist works on loaded payments.
     */
    private static List<Payment> query(SQLiteDatabase db, String selection, String... args) {
        List<Payment> list = new ArrayList<Payment>();
        Cursor c = db.query(Database.TABLE, null, selection, args, null, null, "start_time DESC");
        try {
            while (c.moveToNext()) {
                Payment p = read(c);
                p.database = db;
                list.add(p);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Every stored payment, newest first. */
    public static List<Payment> loadAll(SQLiteDatabase db) {
        // A null selection reads every row.
        return query(db, null);
    }

    public static Payment load(SQLiteDatabase db, long id) {
        List<Payment> list = query(db, "_id = ?", Long.toString(id));
        // The first match, or null when no row has the id.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The newest payment of the service for the product, or null. */
    public static Payment loadByProduct(SQLiteDatabase db, String serviceId, String productName) {
        List<Payment> list = query(db, "service_id = ? AND product_name = ?", serviceId, productName);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Payment> loadPending(SQLiteDatabase db) {
        // Status 1, the pending payments.
        return query(db, "status = 1");
    }

    /**
     * A payment for a price of a service, as the payment flow builds it.
     */
    public static class Builder {
        private final ServiceConfig service;
        private Price price;
        private String userId;
        private String productName;
        private int productType;
        private String amount;
        private String currency;

        public Builder(ServiceConfig service) {
            this.service = service;
        }

        /**
         * Takes the price from the service by index; the valid range is whatever the service's
         * getPrice accepts.
         */
        public Builder setPriceIndex(int index) {
            price = service.getPrice(index);
            return this;
        }

        public Builder setPrice(Price price) {
            this.price = price;
            return this;
        }

        public Builder setSubscriberId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setProduct(String productName, int productType) {
            this.productName = productName;
            this.productType = productType;
            return this;
        }

        /** The caller's amount and currency, in place of the price's. */
        public Builder setAmountAndCurrency(String amount, String currency) {
            this.amount = amount;
            this.currency = currency;
            return this;
        }

        /**
         * Each build gets a new id, a 32-hex request key and a payment code made of the id, the
         * letter a and the key's first 8 characters. For example, id 1700 with key 3f2a9c01...
         * gives 1700a3f2a9c01. Without a price, the price fields stay null and multiplier stays
         * 1.0. An amount or currency given to setAmountAndCurrency overrides the price's.
         */
        public Payment build() {
            Payment p = new Payment(newId());
            p.serviceId = service.getServiceId();
            p.serviceName = service.getName();
            p.secret = service.getAppSecret();
            p.productName = productName;
            p.productType = productType;
            p.userId = userId;
            // The billing id starts out as the subscriber id.
            p.billingId = userId;
            p.requestKey = UUID.randomUUID().toString().replace("-", "");
            p.paymentCode = p.messageId + "a" + p.requestKey.substring(0, 8);
            if (price != null) {
                p.priceCode = price.getCode();
                p.priceAmount = price.getAmount();
                p.priceCurrency = price.getCurrency();
                p.creditName = price.getCreditsName();
                p.creditAmount = price.getCreditsAmount();
                p.multiplier = price.getAppliedMultiplier();
                p.shortcode = price.getShortcode();
                p.message = price.getKeyword();
                p.confirmationPattern = price.getConfirmationPattern();
                p.failedPattern = price.getFailedPattern();
                p.keyword = price.getOptInKeyword();
                p.mtPattern = price.getMtPattern();
                p.optinType = price.getOptinType();
            }
            if (amount != null) p.priceAmount = amount;
            if (currency != null) p.priceCurrency = currency;
            return p;
        }
    }

    /**
     * A payment as the server lists it. Its message id is also its creation time.
     */
    public static class PaymentBuilder {
        private final Payment payment;

        /**
         * The server's message id doubles as the start time, replacing the construction time.
         */
        public PaymentBuilder(String serviceId, String serviceName, long messageId) {
            payment = new Payment(messageId);
            payment.startTime = messageId;
            payment.serviceId = serviceId;
            payment.serviceName = serviceName;
        }

        public PaymentBuilder setProductName(String productName, int productType) {
            payment.productName = productName;
            payment.productType = productType;
            return this;
        }

        public PaymentBuilder setUserId(String userId) {
            payment.userId = userId;
            return this;
        }

        public PaymentBuilder setPurchaseDetails(String cost, String currency, String creditAmount, String creditName, String sku) {
            payment.priceAmount = cost;
            payment.priceCurrency = currency;
            payment.creditAmount = creditAmount;
            payment.creditName = creditName;
            payment.sku = sku;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters called afterwards change a payment
         * that was already built.
         */
        public Payment build() {
            return payment;
        }
    }
}
