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

import payment.lib.au;
import payment.lib.aw;
import payment.lib.ba;
import payment.lib.bf;
import payment.lib.bs;
import payment.lib.bu;
import payment.lib.y;
import mp.lib.model.i;
import mp.lib.model.k;
import mp.lib.model.o_2;
import mp.lib.model.p;
import mp.lib.model.r;
import mp.lib.model.s;
import mp.lib.model.t;

public class MpService extends Service implements s.a {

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

	final Handler mainHandler = new Handler(Looper.getMainLooper());

	private s processor = null;
	s.a listener = null;
	o_2 request;

	@Override
	public void onCreate() {
		bf.a.a("service.onCreate");
		super.onCreate();
	}

	Map params = null;

	public synchronized void setParams(Map params) {
		this.params = params;
	}

	public synchronized void setListener(s.a listener) {
		this.listener = listener;
	}

	public s.a getListener() {
		return listener;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		handleCommand2(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand2(intent);
		return START_NOT_STICKY;
	}

	private void handleCommand2(Intent intent) {
		bf.a.a("service.handleCommand()");
		Bundle bundle = intent.getBundleExtra("com.fortumo.android.extra.SERVICE");
		if (bundle == null) {
			bf.a.c("service bundle is null in handleCommand");
			return;
		}

		request = new o_2(this, bundle);
		if (request.n() > 0) {
			bf.a.a("Service is DCB? " + (request.s() == 1));

			if (processor != null) {
				bf.a.b("handleCommand(): Removed old processor");
				stopProcessor();
			}
			if (processor == null) {
				if (request.s() == 1) {
					processor = new k();
				} else if (request.s() == 4) {
					processor = new i();
				} else {
					processor = new mp.lib.model.y();
				}
				bf.a.a("payment processor: " + processor.getClass().getSimpleName());
				processor.a(this, y.a(getApplicationContext()));
				processor.a(request);
				processor.a(this);

			}
			bs.a operatorInfo = bs.e(this);
			processor.a("mcc", operatorInfo.a());
			processor.a("mnc", operatorInfo.c());
		}
	}

	public void dispatchPayment(r payment) {
		processor.a(payment, params);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bf.a.a("service.onDestroy");
		stopProcessor();
	}

	private void stopProcessor() {
		if (processor != null) {
			processor.a();
			processor.a((s.a) null);
			processor = null;
		}
	}

	public void cancelPayment(r payment) {
		// Change payment status
		synchronized (payment) {
			if (request.s() == 1 || request.s() == 4) {
				payment.a(0);
			}
		}
		// And stop running tasks
		if (processor != null) {
			if (processor instanceof k) {
				((k) processor).d();
			} else if (processor instanceof i) {
				((i) processor).d();
			}
			processor.a();
		}
	}

	// Called when a payment has been processed
	@Override
	public void a(r payment) {
		bf.a.a("MpService : onPaymentProcessed");
		payment.a(this);
		t pendingPayments = new t(MpService.this);
		pendingPayments.h();
		if (pendingPayments.a() > 0) {
			StatusUpdateService.a(this);
		}

		mainHandler.post(new ad(this, payment));
	}

	public boolean hasNonConsumable(final String productId, final String description, final String price) {
		y database = y.a(getApplicationContext());
		SQLiteDatabase db = database.a();
		boolean handledSuccessfully = false;
		bf.a.a("Asking local db about non-consumable purchase");
		r payment = r.a(db, description, productId);
		if (payment != null) {
			bf.a.a("Non-consumable found in local db");
			database.b();
			handledSuccessfully = tryDeliver(payment, true);
		} else {
			bf.a.a("Asking server about non-consumable purchase");
			new ba(this, db).a(description, price, productId);
			payment = r.a(db, description, productId);
			database.b();
			handledSuccessfully = tryDeliver(payment, false);
		}

		return handledSuccessfully;
	}

	private boolean tryDeliver(r payment, boolean isLocal) {
		if (payment != null) {
			if (payment.e() == 2) {
				payment.a(this);
				mainHandler.post(new ae(this, payment));
				return true;
			} else if (payment.e() == 1) {
				if (System.currentTimeMillis() - payment.m() < 10800000L) {
					// Pending
					y database = y.a(getApplicationContext());
					au poller = new au(this, database.a());
					poller.a(payment);
					if (payment.e() == 1 || payment.e() == 2) {
						payment.a(this);
						mainHandler.post(new af(this, payment));
						return true;
					}
					database.b();
				}
			}
		}
		return false;
	}

	public void applyParams(Map params2) {
		for (Object key : params2.keySet()) {
			processor.a((String) key, (String) params2.get(key));
		}
		// continue payment processing
		synchronized (paymentLock) {
			paymentLock.notify();
		}
	}

	Object paymentLock = new Object();

	public void handleResult(mp.lib.model.a paymentHandler) {
		processor.a(paymentHandler);
		// continue payment processing
		synchronized (paymentLock) {
			paymentLock.notify();
		}
	}

	// Shows the dialog on the main thread and waits until processing may continue
	@Override
	public void a(final bu dialog) {
		mainHandler.post(new ag(this, dialog));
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
	public void a(final aw e) {
		mainHandler.post(new ah(this, e));
	}

	private Object processorLock = new Object();
	volatile int lastStatus = 0;

	// Records the status and continues on a worker thread
	@Override
	public void a(final p e, final r payment, final int status) {
		lastStatus = status;
		new ai(this, payment, e, status).start();
	}
}
