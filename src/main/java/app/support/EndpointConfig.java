/*
 * Holds a name and an endpoint map, and prints both after the class's simple name.
 */
package app.support;

import com.paypal.android.sdk.k;

import java.util.Map;

public final class EndpointConfig extends k {
    String name;

    Map endpoints;

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // For example, name "live" with one endpoint prints EndpointConfig(live,endpoints={...}).
        stringBuilder.append(this.getClass().getSimpleName()).append("(").append(this.name).append(",endpoints=").append(this.endpoints).append(")");
        return stringBuilder.toString();
    }
}
