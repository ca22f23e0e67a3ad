/*
 * Runs response delivery for its RequestManager on the handler's thread. It holds the manager only
 * weakly, so queued messages do not keep it alive. Messages for a collected manager, and unknown
 * message codes, are dropped.
 */
package app.support;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class WeakHandler extends Handler {
  static final int MESSAGE_DELIVER_RESPONSE = 2;

  private WeakReference<RequestManager> owner;

  public WeakHandler(final RequestManager owner) {
    this.owner = new WeakReference<RequestManager>(owner);
  }

  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
    case MESSAGE_DELIVER_RESPONSE:
      RequestManager manager = owner.get();
      if (manager != null) {
        RequestManager.deliverResponse(manager, (RestRequest) msg.obj);
      }
      break;
    default:
      break;
    }
  }
}
