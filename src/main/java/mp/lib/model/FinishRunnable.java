/*
 * Stops the widget's WebView and loads a blank page; it is posted to the main thread because
 * WebView calls must run there.
 */
package mp.lib.model;

/**
 * Stops the widget page once the payment has ended, on the main thread.
 */
final class FinishRunnable implements Runnable {
	final Widget.FortumoAndroid bridge;

	FinishRunnable(Widget.FortumoAndroid bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		bridge.webView.stopLoading();
		bridge.webView.loadUrl("about:blank");
	}
}
