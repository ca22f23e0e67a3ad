/*
 * Static entry points over the payment library. They read purchase history and single-payment
 * status from the local database, optionally refreshing from the server first. They also store
 * broadcast and resource settings in a private preference file and fetch a service's price list.
 * Each database method gets the shared Database, works on its SQLiteDatabase and closes it in
 * finally. isSupportedOperator starts an asynchronous PaymentFetcher and blocks the caller on a
 * ResultHolder until notified or timed out. Payment statuses are compared against the
 * MESSAGE_STATUS_ constants.
 */
package mobilepayment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import payment.lib.BillingStatusPoller;
import payment.lib.Database;
import payment.lib.DeviceInfo;
import payment.lib.Logger;
import payment.lib.NonConsumableRequest;
import payment.lib.PreferencesHelper;
import payment.lib.PurchaseHistoryRequest;
import payment.lib.ResourceManager;
import payment.lib.StringUtils;
import mp.lib.model.Payment;
import mp.lib.model.PaymentFetcher;
import mp.lib.model.ServiceBundle;
import mp.lib.model.ServiceConfig;

/**
 * Utility functions for payment history, payment status and payment settings.
 */
public final class MpUtils {

	/* Constants for checking status of messages */

	/**
	 * Value when message not sent
	 */
	public static final int MESSAGE_STATUS_NOT_SENT = 0;
	/**
	 * Value when message is pending confirmation
	 */
	public static final int MESSAGE_STATUS_PENDING = 1;
	/**
	 * Value when message was billed
	 */
	public static final int MESSAGE_STATUS_BILLED = 2;
	/**
	 * Value when message billing failed
	 */
	public static final int MESSAGE_STATUS_FAILED = 3;
	/**
	 * Value when an alternative payment method should be used
	 */
	public static final int MESSAGE_STATUS_USE_ALTERNATIVE_METHOD = 4;

	// never used
	private MpUtils() {
	}

	/**
	 * Provides a list of the payments made for the service, fetching them from the server
	 * first when the service id and secret are given.
	 */
	public static List getPurchaseHistory(Context context, String serviceId, String serviceSecret, int offset) {
		Database database = Database.getInstance(context.getApplicationContext());
		SQLiteDatabase db = database.getDatabase();
		// The server refresh runs only when both id and secret are non-null, and it writes into db
		// before the local load below.
		if (serviceId != null && serviceSecret != null) {
			final PurchaseHistoryRequest ph = new PurchaseHistoryRequest(context, //
					serviceId, //
					serviceSecret, //
					DeviceInfo.getSubscriberId(context), //
					DeviceInfo.getDeviceId(context), //
					db//

			);
			ph.fetch(offset);
		}

		try {
			List payments = Payment.loadAll(db);
			List payments2 = new ArrayList(payments.size());
			// Keeps sent, non-failed payments whose service id matches case-insensitively. For
			// statuses 0 to 4 under the same service, 1, 2 and 4 are returned. A null serviceId
			// never matches, so the result is then empty.
			for (Payment payment : (List<Payment>) payments) {
				if (payment.getStatus() != MESSAGE_STATUS_NOT_SENT//
						&& payment.getStatus() != MESSAGE_STATUS_FAILED //
						&& payment.getServiceId() != null //
						&& payment.getServiceId().equalsIgnoreCase(serviceId)) {
					payments2.add(new PaymentResponse(payment));
				}
			}
			// The list holds PaymentResponse wrappers. Any exception while loading or filtering is
			// logged and leads to the empty list below.
			return payments2;
		} catch (Exception e) {
			Logger.instance.warn("getPurchaseHistory", e);
		} finally {
			database.close();
		}

		return Collections.emptyList();

	}

	/**
	 * Stores a file path that may be used in place of the application's bundled resources
	 */
	public static void setResourcePath(Context context, String resourcePath) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The key is stored exactly as written. The commit happens before
		// ResourceManager.initResourcePath is called.
		editor.putString("resouce_path", resourcePath);
		PreferencesHelper.commit(editor);
		ResourceManager.initResourcePath(context);
	}

	/**
	 * Returns a PaymentResponse for a payment id
	 * If the id does not exist, throws an <code>IllegalArgumentException</code>
	 */
	public static PaymentResponse getPaymentResponse(Context context, long id) {
		Payment payment = null;
		Database database = Database.getInstance(context.getApplicationContext());
		SQLiteDatabase db = database.getDatabase();
		try {
			payment = Payment.load(db, id);
			// The exception thrown here is caught below and rethrown as a new
			// IllegalArgumentException, because payment is still null.
			if (payment == null) {
				throw new IllegalArgumentException("Message with id=" + id + " not found");
			}

			// Unsent or pending payments are polled once. If the poll fails, the catch swallows
			// the error and the payment as loaded is returned.
			if (payment.getStatus() == MESSAGE_STATUS_NOT_SENT //
					|| payment.getStatus() == MESSAGE_STATUS_PENDING) {
				BillingStatusPoller poller = new //
						BillingStatusPoller(context, db);
				poller.poll(payment, null, false, 1, false);
			}

		} catch (Exception e) {
			if (payment == null) {
				throw new IllegalArgumentException("Message with id=" + id + " not found");
			}
		} finally {
			database.close();
		}

		// payment is non-null here, since every null path throws.
		return payment.toResponse();
	}

	public static int getLocalNonConsumablePaymentStatus(Context context, String productClass, String productId) {
		// Any exception, including a product that is not found, yields MESSAGE_STATUS_NOT_SENT, so
		// an absent product and an unsent one look the same.
		String unencodedProductId = StringUtils.decode(productId);
		Database database = Database.getInstance(context.getApplicationContext());
		SQLiteDatabase db = database.getDatabase();// local lookup only
		try {
			return getPaymentStatus(context, db, productClass, unencodedProductId);
		} catch (Exception e) {

		} finally {
			database.close();
		}

		return MESSAGE_STATUS_NOT_SENT;
	}

	private static int getPaymentStatus(Context context, SQLiteDatabase db, String productClass, String unencodedProductId) {
		Payment payment = Payment.loadByProduct(db, productClass, unencodedProductId);
		if (payment == null) {
			throw new IllegalArgumentException("Message with product=" + unencodedProductId + " not found");
		}
		return payment.getStatus();
	}

	public static int getNonConsumablePaymentStatus(Context context, String productClass, String userId, String productId) {
		String unencodedProductId = StringUtils.decode(productId);
		// Passes the still-encoded id because the local method decodes it itself.
		int status = getLocalNonConsumablePaymentStatus(context, productClass, productId);

		// The server is asked only for unsent or pending results, and the status is then re-read
		// from the database. On failure the result becomes NOT_SENT even if the local status was
		// PENDING.
		if (status == MESSAGE_STATUS_NOT_SENT || status == MESSAGE_STATUS_PENDING) {
			Database database = Database.getInstance(context.getApplicationContext());
			SQLiteDatabase db = database.getDatabase();
			try {
				NonConsumableRequest poller = new NonConsumableRequest(context, db);
				poller.fetch(productClass, userId, unencodedProductId);
				return getPaymentStatus(context, db, productClass, unencodedProductId);
			} catch (Exception e) {
				Logger.instance.warn("Error while polling payments status.", e);
				status = MESSAGE_STATUS_NOT_SENT;
			} finally {
				database.close();
			}
		}

		return status;
	}

	/**
	 * Stores that payment result broadcasts should be sent, together with the permission to use
	 */
	public static void enablePaymentBroadcast(Context context, String permission) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Only sets the flag to true; nothing in this class sets it back to false.
		editor.putBoolean("broadcast_enabled", true);
		editor.putString("broadcast_permission", permission);
		PreferencesHelper.commit(editor);
	}

	/**
	 * Returns a boolean to indicate whether payment result broadcasts should be sent or not
	 */

	public static boolean isPaymentBroadcastEnabled(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
		// Defaults to false when never enabled; MpSMSReceiver checks this before handling any SMS.
		return sharedPreferences.getBoolean("broadcast_enabled", false);
	}

	/**
	 * Checks whether the current operator is supported, waiting at most the given timeout
	 */
	public static boolean isSupportedOperator(Context context, String serviceId, String serviceSecret) {
		// Uses a 12000 ms timeout.
		return isSupportedOperator(context, serviceId, serviceSecret, 12000L);
	}

	public static boolean isSupportedOperator(Context context, String serviceId, String serviceSecret, long timeoutMillis) {

		String eventName = "isSupportedOperatorStarted";
		Statistics.startSession(context);

		Hashtable params = new Hashtable();
		params.put("service id", serviceId);
		params.put("timeout", String.valueOf(timeoutMillis));
		Statistics.addEvent(eventName, params);

		final ResultHolder result = new ResultHolder();

		// The floor is applied after the timeout was added to the statistics params, so a request
		// of 500 is logged as 500 but waits 1000 ms.
		if (timeoutMillis < 1000) {
			timeoutMillis = 1000;//always wait at least 1 seconds
		}

		new PaymentFetcher(new OperatorCheckListener(result))//
				.startFetching(context, serviceId, serviceSecret);

		// Waits until something calls notify on result or the timeout passes. success stays false
		// unless it is set before this returns, so a timeout reports false.
		synchronized (result) {
			try {
				result.wait(timeoutMillis);
			} catch (InterruptedException e) {
				Logger.warn("Timed out");
			}
		}
		// Ends the session started at the top on every path that returns normally.
		Statistics.endSession(context);
		return result.success;
	}

	/**
	 * Starts fetching the payment data for the service
	 */
	public static void fetchPaymentData(Context context, String serviceId, String serviceSecret) {
		String eventName = "fetchPaymentDataStart";

		Statistics.startSession(context);
		Statistics.addEvent(eventName);

		// Returns at once; the fetched data is handled by PaymentDataListener.
		new PaymentFetcher(new PaymentDataListener(context))//
				.startFetching(context, serviceId, serviceSecret);
	}

	/**
	 * Get a list of price points after fetching data, falling back to a second source
	 * when the first one fails
	 */
	public static List getFetchedPriceData(Context context, String serviceId, String serviceSecret) {
		List prices = new ArrayList();

		ServiceConfig serviceConfig = null;
		// Only an IOException from the primary fetch falls back to PaymentFetcher.fetch. If the
		// fallback also throws IOException, the result is empty. Display texts are added in
		// price-index order. A null config or zero prices gives an empty list.
		try {
			ServiceBundle configFetcher = new ServiceBundle(context, //
					serviceId, //
					serviceSecret, //
					DeviceInfo.getOperatorInfo(context));
			serviceConfig = configFetcher.fetch();
		} catch (IOException e1) {
			try {
				serviceConfig = PaymentFetcher.fetch(context, serviceId, serviceSecret);
			} catch (IOException e2) {
				return Collections.emptyList();
			}
		}
		if (serviceConfig != null) {
			int priceCount = serviceConfig.getPriceCount();
			if (priceCount > 0) {
				for (int i = 0; i < priceCount; i++) {
					prices.add(serviceConfig.getPrice(i).getDisplayText());
				}
			} else {
				return Collections.emptyList();
			}
		} else {
			return Collections.emptyList();
		}

		return prices;

	}

	public static void setLoggingEnabled(boolean value) {
		Logger.setEnabled(value);
	}

	static class ResultHolder {
		/**
		 * volatile, so a value written by another thread is visible to the thread that resumes
		 * from wait.
		 */
		public volatile boolean success = false;

		private ResultHolder() {
		}
	}

}
