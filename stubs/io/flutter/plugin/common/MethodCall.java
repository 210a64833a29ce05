// Stand-in for the Flutter embedding's MethodCall (io.flutter.plugin.common): a method name and
// its arguments, as carried over a MethodChannel.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    /** null, or a value of the codec: Boolean, Integer, Long, Double, String, List, Map. */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a Map; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (!(arguments instanceof Map)) {
            throw new ClassCastException("arguments are not a Map: " + arguments.getClass().getName());
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
