/*
 * Wraps request options in calls and queues them on the dispatcher's shared pending list, waking
 * its worker. Finished calls return through deliver, which posts them to a WeakHandler.
 * deliverResponse then runs on the handler's thread and dispatches each response to the subscribed
 * targets. The constructor rejects a null or empty user agent before the dispatcher is built.
 */
package app.support;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class RequestManager implements ResultSink {
  public final SubscriptionList subscriptions;
  public String name;
  public ClientInfo config;
  public ConfigProvider settings;
  private WeakHandler handler;
  public RequestDispatcher dispatcher;
  private long timestamp = 0;

  public RequestManager(String name, ClientInfo config, SettingsProvider settings) {
    this.subscriptions = new SubscriptionList();
    this.name = name;
    this.config = config;
    this.settings = settings;
    this.handler = new WeakHandler(this);


    String userAgent = this.config.getUserAgent();
    if (userAgent == null || userAgent.length() == 0) {
      throw new RuntimeException(
          "User agent not set correctly.  It must be set to a non-null, non-empty string in the coreEnvironment.");
    }

    String buildUserAgent = UserAgent.build(this.settings, config);
    this.dispatcher = new RequestDispatcher(name, config, this, 90000, userAgent, buildUserAgent);
  }

  // Runs on the handler's thread once a finished request has been posted back.
  static void deliverResponse(RequestManager manager, RestRequest request) {
    // Records the response time in the shared session state before any subscriber is notified.
    SessionState.getInstance().lastResponseTime = System.currentTimeMillis();
    SubscriptionList subscriptions = manager.subscriptions;
    List<Subscription> snapshot = new ArrayList<>();
    synchronized (subscriptions.entries) {
      for (Subscription subscription : (List<Subscription>) subscriptions.entries) {
        snapshot.add(0, subscription);
      }
    }
    // The snapshot, taken under the lock, is in reverse subscription order, and so are the targets.
    ArrayList targets = new ArrayList<>();
    for (Subscription subscription : snapshot) {
      targets.add(subscription.target);
    }
    request.touch();
    SubscriptionList.dispatch(request, 0L, targets);
  }

   @Override
   public final void deliver(RestRequest request) {

    // Canceled requests are dropped here and never reach subscribers.
    if (!request.isCanceled()) {
      Message responseMsg = new Message();
      responseMsg.what = WeakHandler.MESSAGE_DELIVER_RESPONSE;
      responseMsg.obj = request;
      // The handler holds this manager only weakly, so a message handled after the manager is
      // collected is ignored.
      handler.sendMessage(responseMsg);
    }
  }

  public final void submit(RequestOptions request) {
    RestRequest call;
    // The alternate flag picks the call type. Both types get the same name, sink, config and
    // settings.
    if (request.alternate) {
      call = new AlternateCall(name, this, config, settings, request);
    } else {
      call = new StandardCall(name, this, config, settings, request);
      
    }
    enqueue(call);
  }

  public void enqueue(RestRequest call) {
    RequestDispatcher target = dispatcher;
    // notifyAll must be called while holding this monitor. Doing the add, touch and notify
    // together means a waiting worker only wakes once the call is in the list.
    synchronized (target.pending) {
      target.pending.add(call);
      call.touch();
      target.pending.notifyAll();
    }
  }
  
}
