/*
 * A one-method callback for the messages a handler passes on.
 */
package app.support;

import android.os.Message;

/**
 * Receives the messages that a ForwardingHandler hands on, on its Looper's thread.
 */
interface MessageReceiver {
    void onMessage(Message message);
}
