/*
 * Receives a finished request. RequestManager implements it to post responses to its handler.
 */
package app.support;

public interface ResultSink {
  void deliver(RestRequest request);
}
