/*
 * Specialises ApiRequest for JSON calls authorised by a bearer token: it prefixes the token and
 * adds JSON Content-Type and Accept headers.
 */
package app.support;

public abstract class BearerJsonRequest extends ApiRequest {

  public BearerJsonRequest(RequestType type, String fullUrl, ResultSink sink, ClientInfo appInfo,
      ConfigProvider configProvider, String authToken) {
    super(type, fullUrl, sink, appInfo, configProvider, "Bearer " + authToken);
    headers.put("Content-Type", "application/json");
    headers.put("Accept", "application/json");
  }
}
