/*
 * Wraps a Uri.Builder so that every query parameter is also kept in a map sorted by name, from
 * which sign derives the signature. Path segments and parameters go onto the builder in call
 * order; only the map is sorted.
 */
package payment.lib;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a request URL on a Uri.Builder. sign adds the "sig" parameter: the hash of every
 * "name=value" in name order followed by the secret, so it must come after the other parameters.
 */
public class UrlBuilder {
    private final Uri.Builder builder;
    /**
     * The TreeMap keeps names sorted, so the signature does not depend on the order of the
     * addParam calls. A repeated name keeps only its last value in the map, while the URL gets
     * both values.
     */
    private final Map<String, String> params = new TreeMap<String, String>();

    public UrlBuilder(Uri.Builder builder) {
        this.builder = builder;
    }

    public UrlBuilder addPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    /**
     * A null value leaves the parameter out.
     */
    public UrlBuilder addParam(String name, String value) {
        if (value != null) {
            params.put(name, value);
            builder.appendQueryParameter(name, value);
        }
        return this;
    }

    public UrlBuilder setCountry(String country) {
        // Null or empty country adds nothing.
        if (!TextUtils.isEmpty(country)) {
            addParam("country", country);
        }
        return this;
    }

    public UrlBuilder sign(String secret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // For a=1 and b=2 with secret s, the hashed text is a=1b=2s, with no separator between
            // pairs.
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(secret);
        builder.appendQueryParameter("sig", HashUtil.hash(sb.toString()));
        return this;
    }

    public Uri build() {
        return builder.build();
    }
}
