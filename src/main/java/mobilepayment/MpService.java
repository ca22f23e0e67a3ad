/*
 * A bound service that owns at most one payment processor and relays between it and the main
 * thread. Each start command builds a ServiceConfig from the intent's bundle. When that config has
 * prices, the service replaces any existing processor with one chosen by getDcbMode and gives it
 * the operator's mcc and mnc. Bound clients use LocalBinder to reach setParams, dispatchPayment,
 * applyParams and handleResult. The processor reports back through the PaymentListener callbacks,
 * which are forwarded as runnables on mainHandler. setActionDialogBuilder blocks the processing
 * thread on paymentLock until applyParams or handleResult notifies it.
 */
package mobilepayment;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;

import payment.lib.BillingDialogBase;
import payment.lib.BillingStatusPoller;
import payment.lib.Database;
import payment.lib.DeviceInfo;
import payment.lib.FetchException;
import payment.lib.Logger;
import payment.lib.NonConsumableRequest;
import mp.lib.model.CreditCardProcessor;
import mp.lib.model.DirectBillingProcessor;
import mp.lib.model.HttpAction;
import mp.lib.model.Payment;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.PaymentHandler;
import mp.lib.model.PaymentManager;
import mp.lib.model.PendingPayments;
import mp.lib.model.ServiceConfig;

public class MpService extends Service implements PaymentProcessor.PaymentListener {

	private final Binder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public MpService getService() {
			return MpService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Every UI-facing runnable goes through this handler, so it runs on the main thread whichever
	 * thread the processor calls back on.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	private PaymentProcessor processor = null;
	PaymentProcessor.PaymentListener listener = null;
	ServiceConfig request;

	@Override
	public void onCreate() {
		Logger.instance.info("service.onCreate");
		super.onCreate();
	}

	/**
	 * Passed unchanged to every process() call; null until setParams is called.
	 */
	Map params = null;

	public synchronized void setParams(Map params) {
		this.params = params;
	}

	public synchronized void setListener(PaymentProcessor.PaymentListener listener) {
		this.listener = listener;
	}

	public PaymentProcessor.PaymentListener getListener() {
		return listener;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start intents are pending.
		return START_NOT_STICKY;
	}

	private void handleCommand(Intent intent) {
		Logger.instance.info("service.handleCommand()");
		// Without this bundle the command is ignored, and the current request and processor stay
		// as they were.
		Bundle bundle = intent.getBundleExtra("com.fortumo.android.extra.SERVICE");
		if (bundle == null) {
			Logger.instance.error("service bundle is null in handleCommand");
			return;
		}

		// request is replaced before the price check, so even a config with no prices becomes the
		// one cancelPayment later consults.
		request = new ServiceConfig(this, bundle);
		if (request.getPriceCount() > 0) {
			Logger.instance.info("Service is DCB? " + (request.getDcbMode() == 1));

			if (processor != null) {
				Logger.instance.warn("handleCommand(): Removed old processor");
				// Detaching the old processor's listener keeps it from calling back into this
				// service.
				stopProcessor();
			}
			// Always true after stopProcessor, so every start with prices builds a fresh
			// processor.
			if (processor == null) {
				// Mode 1 selects DirectBillingProcessor, mode 4 selects CreditCardProcessor, and
				// any other value selects PaymentManager. The same two modes are the ones
				// cancelPayment resets the status for.
				if (request.getDcbMode() == 1) {
					processor = new DirectBillingProcessor();
				} else if (request.getDcbMode() == 4) {
					processor = new CreditCardProcessor();
				} else {
					processor = new PaymentManager();
				}
				Logger.instance.info("payment processor: " + processor.getClass().getSimpleName());
				processor.init(this, Database.getInstance(getApplicationContext()));
				processor.setService(request);
				processor.setListener(this);

			}
			DeviceInfo.OperatorInfo operatorInfo = DeviceInfo.getOperatorInfo(this);
			processor.setParam("mcc", operatorInfo.getMcc());
			processor.setParam("mnc", operatorInfo.getMnc());
		}
	}

	public void dispatchPayment(Payment payment) {
		// Needs a processor created by handleCommand; processor stays null until a start command
		// with prices arrives.
		processor.process(payment, params);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.instance.info("service.onDestroy");
		stopProcessor();
	}

	private void stopProcessor() {
		if (processor != null) {
			processor.stop();
			processor.setListener(null);
			processor = null;
		}
	}

	/**
	 * Status 0 equals MpUtils.MESSAGE_STATUS_NOT_SENT and is set only in modes 1 and 4. Unlike
	 * stopProcessor, this keeps the processor reference and its listener.
	 */
	public void cancelPayment(Payment payment) {
		// Change payment status
		synchronized (payment) {
			// Relies on request having been set by an earlier handleCommand.
			if (request.getDcbMode() == 1 || request.getDcbMode() == 4) {
				payment.setStatus(0);
			}
		}
		// And stop running tasks
		if (processor != null) {
			if (processor instanceof DirectBillingProcessor) {
				((DirectBillingProcessor) processor).cancel();
			} else if (processor instanceof CreditCardProcessor) {
				((CreditCardProcessor) processor).cancel();
			}
			processor.stop();
		}
	}

	// Called when a payment has been processed
	@Override
	public void onPaymentProcessed(Payment payment) {
		Logger.instance.info("MpService : onPaymentProcessed");
		payment.setActivity(this);
		// A fresh PendingPayments is loaded to see whether any payment is still outstanding; if
		// so, StatusUpdateService is started.
		PendingPayments pendingPayments = new PendingPayments(MpService.this);
		pendingPayments.load();
		if (pendingPayments.getCount() > 0) {
			StatusUpdateService.start(this);
		}

		mainHandler.post(new PaymentProcessedRunnable(this, payment));
	}

	/**
	 * Runs database and network work on the calling thread. The local database is checked first.
	 * If nothing is found there, NonConsumableRequest asks the server and writes into the same db,
	 * which is then read again. Returns whether tryDeliver posted a result.
	 */
	public boolean hasNonConsumable(final String productId, final String description, final String price) {
		Database database = Database.getInstance(getApplicationContext());
		SQLiteDatabase db = database.getDatabase();
		boolean handledSuccessfully = false;
		Logger.instance.info("Asking local db about non-consumable purchase");
		Payment payment = Payment.loadByProduct(db, description, productId);
		if (payment != null) {
			Logger.instance.info("Non-consumable found in local db");
			database.close();
			handledSuccessfully = tryDeliver(payment, true);
		} else {
			Logger.instance.info("Asking server about non-consumable purchase");
			new NonConsumableRequest(this, db).fetch(description, price, productId);
			payment = Payment.loadByProduct(db, description, productId);
			database.close();
			handledSuccessfully = tryDeliver(payment, false);
		}

		return handledSuccessfully;
	}

	/**
	 * Status 2 (billed) is delivered at once. Status 1 (pending) is first polled once, but only if
	 * the payment started less than 10800000 ms ago. It is delivered if it is still pending or has
	 * become billed after the poll. Every other case returns false.
	 */
	private boolean tryDeliver(Payment payment, boolean isLocal) {
		if (payment != null) {
			if (payment.getStatus() == 2) {
				payment.setActivity(this);
				mainHandler.post(new PaymentProcessedRunnable(this, payment));
				return true;
			} else if (payment.getStatus() == 1) {
				if (System.currentTimeMillis() - payment.getStartTime() < 10800000L) {
					// Pending
					Database database = Database.getInstance(getApplicationContext());
					BillingStatusPoller poller = new BillingStatusPoller(this, database.getDatabase());
					poller.poll(payment, null, false, 1, false);
					if (payment.getStatus() == 1 || payment.getStatus() == 2) {
						payment.setActivity(this);
						mainHandler.post(new PaymentProcessedRunnable(this, payment));
						return true;
					}
					database.close();
				}
			}
		}
		return false;
	}

	public void applyParams(Map values) {
		for (Object key : values.keySet()) {
			// Keys and values are cast to String, so a map holding other types throws
			// ClassCastException before the waiting thread is woken.
			processor.setParam((String) key, (String) values.get(key));
		}
		// continue payment processing
		synchronized (paymentLock) {
			// Wakes the processing thread paused in setActionDialogBuilder.
			paymentLock.notify();
		}
	}

	Object paymentLock = new Object();

	public void handleResult(PaymentHandler paymentHandler) {
		processor.handleResult(paymentHandler);
		// continue payment processing
		synchronized (paymentLock) {
			paymentLock.notify();
		}
	}

	// Shows the dialog on the main thread and waits until processing may continue
	@Override
	public void setActionDialogBuilder(final BillingDialogBase dialog) {
		// Runs on the processing thread. The dialog is posted before waiting so that its outcome
		// can arrive through applyParams or handleResult. An interrupt also resumes processing.
		mainHandler.post(new ActionDialogRunnable(this, dialog));
		// pause processing the payment 
		synchronized (paymentLock) {
			try {
				paymentLock.wait();
			} catch (InterruptedException ignored) {
			}
		}
	}

	// Reports an error on the main thread
	@Override
	public void showFetchError(final FetchException e) {
		mainHandler.post(new FetchErrorRunnable(this, e));
	}

	private Object processorLock = new Object();
	/**
	 * volatile, so a status written on the callback's thread is visible to other threads that read
	 * it.
	 */
	volatile int lastStatus = 0;

	// Records the status and continues on a worker thread
	@Override
	public void onPaymentStatus(final HttpAction action, final Payment payment, final int status) {
		lastStatus = status;
		// A new thread for each report keeps this callback from blocking its caller.
		new PaymentStatusThread(this, payment, action, status).start();
	}
}
