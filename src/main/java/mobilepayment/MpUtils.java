package mobilepayment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import payment.lib.au;
import payment.lib.aw;
import payment.lib.ba;
import payment.lib.bb;
import payment.lib.bf;
import payment.lib.bl;
import payment.lib.bn;
import payment.lib.br;
import payment.lib.bs;
import payment.lib.y;
import mp.lib.model.e;
import mp.lib.model.f;
import mp.lib.model.g;
import mp.lib.model.o_2;
import mp.lib.model.r;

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
		y database = y.a(context.getApplicationContext());
		SQLiteDatabase db = database.a();
		if (serviceId != null && serviceSecret != null) {
			final bb ph = new bb(context, //
					serviceId, //
					serviceSecret, //
					bs.g(context), //
					bs.f(context), //
					db//

			);
			ph.a(offset);
		}

		try {
			List payments = r.a(db);
			List payments2 = new ArrayList(payments.size());
			for (r payment : (List<r>) payments) {
				if (payment.e() != MESSAGE_STATUS_NOT_SENT//
						&& payment.e() != MESSAGE_STATUS_FAILED //
						&& payment.f() != null //
						&& payment.f().equalsIgnoreCase(serviceId)) {
					payments2.add(new PaymentResponse(payment));
				}
			}
			return payments2;
		} catch (Exception e) {
			bf.a.b("getPurchaseHistory", e);
		} finally {
			database.b();
		}

		return Collections.emptyList();

	}

	/**
	 * Stores a file path that may be used in place of the application's bundled resources
	 */
	public static void setResourcePath(Context context, String resourcePath) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("resouce_path", resourcePath);
		bn.a(editor);
		bl.a(context);
	}

	/**
	 * Returns a PaymentResponse for a payment id
	 * If the id does not exist, throws an <code>IllegalArgumentException</code>
	 */
	public static PaymentResponse getPaymentResponse(Context context, long id) {
		r payment = null;
		y database = y.a(context.getApplicationContext());
		SQLiteDatabase db = database.a();
		try {
			payment = r.a(db, id);
			if (payment == null) {
				throw new IllegalArgumentException("Message with id=" + id + " not found");
			}

			if (payment.e() == MESSAGE_STATUS_NOT_SENT //
					|| payment.e() == MESSAGE_STATUS_PENDING) {
				au poller = new //
						au(context, db);
				poller.a(payment);
			}

		} catch (Exception e) {
			if (payment == null) {
				throw new IllegalArgumentException("Message with id=" + id + " not found");
			}
		} finally {
			database.b();
		}

		return payment.v();
	}

	public static int getLocalNonConsumablePaymentStatus(Context context, String productClass, String productId) {
		String unencodedProductId = br.a(productId);
		y database = y.a(context.getApplicationContext());
		SQLiteDatabase db = database.a();// local lookup only
		try {
			return getPaymentStatus(context, db, productClass, unencodedProductId);
		} catch (Exception e) {

		} finally {
			database.b();
		}

		return MESSAGE_STATUS_NOT_SENT;
	}

	private static int getPaymentStatus(Context context, SQLiteDatabase db, String productClass, String unencodedProductId) {
		r payment = r.a(db, productClass, unencodedProductId);
		if (payment == null) {
			throw new IllegalArgumentException("Message with product=" + unencodedProductId + " not found");
		}
		return payment.e();
	}

	public static int getNonConsumablePaymentStatus(Context context, String productClass, String userId, String productId) {
		String unencodedProductId = br.a(productId);
		int status = getLocalNonConsumablePaymentStatus(context, productClass, unencodedProductId);

		if (status == MESSAGE_STATUS_NOT_SENT || status == MESSAGE_STATUS_PENDING) {
			y database = y.a(context.getApplicationContext());
			SQLiteDatabase db = database.a();
			try {
				ba poller = new ba(context, db);
				poller.a(productClass, userId, unencodedProductId);
				return getPaymentStatus(context, db, productClass, unencodedProductId);
			} catch (Exception e) {
				bf.a.b("Error while polling payments status.", e);
				status = MESSAGE_STATUS_NOT_SENT;
			} finally {
				database.b();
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
		editor.putBoolean("broadcast_enabled", true);
		editor.putString("broadcast_permission", permission);
		bn.a(editor);
	}

	/**
	 * Returns a boolean to indicate whether payment result broadcasts should be sent or not
	 */

	public static boolean isPaymentBroadcastEnabled(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("broadcast_enabled", false);
	}

	/**
	 * Checks whether the current operator is supported, waiting at most the given timeout
	 */
	public static boolean isSupportedOperator(Context context, String serviceId, String serviceSecret) {
		return isSupportedOperator(context, serviceId, serviceSecret, 12000L);
	}

	public static boolean isSupportedOperator(Context context, String serviceId, String serviceSecret, long timeoutMillis) {

		String eventName = "isSupportedOperatorStarted";
		an.a(context);

		Hashtable params = new Hashtable();
		params.put("service id", serviceId);
		params.put("timeout", String.valueOf(timeoutMillis));
		an.a(eventName, params);

		final ResultHolder result = new ResultHolder();

		if (timeoutMillis < 1000) {
			timeoutMillis = 1000;//always wait at least 1 seconds
		}

		new g(context, new al(result))//
				.a(context, serviceId, serviceSecret);

		synchronized (result) {
			try {
				result.wait(timeoutMillis);
			} catch (InterruptedException e) {
				bf.a("Timed out");
			}
		}
		an.b(context);
		return result.success;
	}

	/**
	 * Starts fetching the payment data for the service
	 */
	public static void fetchPaymentData(Context context, String serviceId, String serviceSecret) {
		String eventName = "fetchPaymentDataStart";

		an.a(context);
		an.a(eventName);

		new g(context, new am(context))//
				.a(context, serviceId, serviceSecret);
	}

	/**
	 * Get a list of price points after fetching data, falling back to a second source
	 * when the first one fails
	 */
	public static List getFetchedPriceData(Context context, String serviceId, String serviceSecret) {
		List prices = new ArrayList();

		o_2 serviceConfig = null;
		try {
			f configFetcher = new f(context, //
					serviceId, //
					serviceSecret, //
					bs.e(context));
			serviceConfig = configFetcher.a();
		} catch (aw e1) {
			try {
				e fallbackFetcher = new e(context, serviceId, serviceSecret);
				serviceConfig = fallbackFetcher.a(bs.e(context));
			} catch (aw e2) {
				return Collections.emptyList();
			}
		}
		if (serviceConfig != null) {
			int priceCount = serviceConfig.n();
			if (priceCount > 0) {
				for (int i = 0; i < priceCount; i++) {
					prices.add(serviceConfig.a(i).e());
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
		bf.a(value);
	}

	static class ResultHolder {
		public volatile boolean success = false;

		private ResultHolder() {
		}
	}

}
