/*
 * Runs forever as a daemon thread that its own constructor starts, taking requests from pending
 * one at a time under that list's monitor. A request with neither body nor error is still to be
 * sent and goes to the client. One with either set is finished and goes to its callback, or is
 * dropped when it has none.
 */
package app.support;

import java.util.LinkedList;

/**
 * The REST client's worker thread: it sends each pending request through its PayPalClient, and
 * hands each answered one (body or error set) to the request's callback.
 */
public final class RequestDispatcher extends Thread {
    final LinkedList<RestRequest> pending = new LinkedList<RestRequest>();
    private final PayPalClient client;

    public RequestDispatcher(String name, ClientInfo appInfo, RequestManager manager, int timeoutMillis,
            String userAgent, String browserUserAgent) {
        super(name);
        // client is assigned before start(), so the new thread sees it already set.
        client = new PayPalClient(manager, timeoutMillis, userAgent, browserUserAgent);
        // A daemon thread does not keep the process alive.
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        while (true) {
            RestRequest request;
            synchronized (pending) {
                while (pending.isEmpty()) {
                    try {
                        pending.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                request = pending.removeFirst();
            }
            if (request.body == null && request.error == null) {
                client.send(request);
            } else if (request.callback != null) {
                request.callback.deliver(request);
            }
        }
    }
}
