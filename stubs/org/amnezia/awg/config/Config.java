// Stand-in for the AmneziaWG library (not the real engine): a wg-quick config kept as two ordered
// key -> value maps ([Interface] and one [Peer]), with the readers the stand-in engine and tests use.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Config {
    private final Map<String, String> iface;
    private final Map<String, String> peer;
    private final String endpointHost;
    private final int endpointPort;
    private final int mtu;

    private Config(Map<String, String> iface, Map<String, String> peer) throws BadConfigException {
        this.iface = iface;
        this.peer = peer;
        String endpoint = find(peer, "Endpoint");
        if (endpoint == null || endpoint.isEmpty()) throw new BadConfigException("[Peer] has no Endpoint");
        int colon = endpoint.lastIndexOf(':');
        if (colon <= 0) throw new BadConfigException("Endpoint is not host:port: " + endpoint);
        String host = endpoint.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        if (host.isEmpty()) throw new BadConfigException("Endpoint has no host: " + endpoint);
        endpointHost = host;
        endpointPort = number(endpoint.substring(colon + 1), "Endpoint port");
        if (endpointPort < 1 || endpointPort > 65535) throw new BadConfigException("Endpoint port out of range: " + endpoint);
        String m = find(iface, "MTU");
        mtu = m == null ? 0 : number(m, "MTU");
    }

    /**
     * Reads wg-quick text. Comments start with '#'; keys are kept as given, and a key repeated in a
     * section has its values joined with ", ".
     */
    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        Map<String, String> iface = null;
        Map<String, String> peer = null;
        Map<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (iface != null) throw new BadConfigException("more than one [Interface]");
                section = iface = new LinkedHashMap<>();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                // A second [Peer] is an error in this stub, unlike the library, whose config keeps
                // every [Peer] section as a separate peer.
                if (peer != null) throw new BadConfigException("more than one [Peer]");
                section = peer = new LinkedHashMap<>();
            } else if (line.startsWith("[")) {
                throw new BadConfigException("unknown section: " + line);
            } else {
                int eq = line.indexOf('=');
                if (eq < 0) throw new BadConfigException("line without '=': " + line);
                if (section == null) throw new BadConfigException("line outside a section: " + line);
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (key.isEmpty()) throw new BadConfigException("line without a key: " + line);
                section.merge(key, value, (a, b) -> a + ", " + b);
            }
        }
        if (iface == null) throw new BadConfigException("no [Interface] section");
        if (peer == null) throw new BadConfigException("no [Peer] section");
        return new Config(iface, peer);
    }

    /** The [Interface] value for key (case ignored), or null when the line is absent. */
    public String getInterfaceValue(String key) {
        return find(iface, key);
    }

    /** The [Peer] value for key (case ignored), or null when the line is absent. */
    public String getPeerValue(String key) {
        return find(peer, key);
    }

    /** The Endpoint host, without the brackets of an IPv6 literal. */
    public String getEndpointHost() {
        return endpointHost;
    }

    public int getEndpointPort() {
        return endpointPort;
    }

    /** The [Interface] MTU, or 0 when the config has none. */
    public int getMtu() {
        return mtu;
    }

    private static String find(Map<String, String> section, String key) {
        for (Map.Entry<String, String> e : section.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        }
        return null;
    }

    private static int number(String text, String what) throws BadConfigException {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new BadConfigException(what + " is not a number: " + text);
        }
    }
}
