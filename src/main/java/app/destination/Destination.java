/*
 * An event endpoint with its key, plus the formats that every destination accepts.
 */
package app.destination;

import app.format.DataEncoding;

import java.util.Set;

/** Where events go: an endpoint and its key (null for none). */
public final class Destination {
    /**
     * Set.of gives an immutable set and throws on duplicates, which DataEncoding.equals judges by
     * name.
     */
    public static final Set<DataEncoding> ENCODINGS =
            Set.of(new DataEncoding("proto"), new DataEncoding("json"));

    public final String endpoint;
    public final String apiKey;

    public Destination(String endpoint, String apiKey) {
        this.endpoint = endpoint;
        this.apiKey = apiKey;
    }
}
