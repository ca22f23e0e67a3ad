package app.support;

import android.os.Handler;
import android.os.Message;

/**
 * This {@link Handler Handler} is used to forward Messages onto a {@link MessageReceiver MessageReceiver}
 */
final class ForwardingHandler extends Handler {
    /**
     * Constructor
     *
     * @param owner The message receiver.
     */
    ForwardingHandler(MessageReceiver owner) {
        // The no-argument Handler binds to the calling thread's Looper, and it throws if that
        // thread has none.
        super();
        this.owner = owner;
    }

    //-------------------------------------------------
    // Override base class methods
    //-------------------------------------------------
    @Override
    public final void handleMessage(Message msg) {
        // Each message is passed to the owner on the Looper thread, unchanged.
        owner.onMessage(msg);
    }

    //-------------------------------------------------
    // Private instance variables
    //-------------------------------------------------
    /**
     * The message receiver
     */
    private MessageReceiver owner;

}
