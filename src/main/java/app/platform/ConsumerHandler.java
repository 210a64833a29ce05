/*
 * Backs a dynamic Proxy that stands in for a Consumer and forwards each accepted value to a
 * callback after a type check.
 */
package app.platform;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * Plays a java.util.function.Consumer behind a Proxy: accept(value) hands value, cast to type, to
 * callback; the proxy equals only itself.
 */
public final class ConsumerHandler implements InvocationHandler {
    private final Class<?> type;
    private final Consumer<Object> callback;

    public ConsumerHandler(Class<?> type, Consumer<Object> callback) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Proxy passes null args for methods with no arguments, so keys such as "hashCode/0" still
        // form.
        int count = args == null ? 0 : args.length;
        switch (method.getName() + "/" + count) {
            case "accept/1":
                // cast throws ClassCastException on a value of another type; null passes through.
                callback.accept(type.cast(args[0]));
                return null;
            case "equals/1":
                // Equality is by identity, while hashCode and toString come from callback; the two
                // stay consistent because equal proxies are one object.
                return proxy == args[0];
            case "hashCode/0":
                return callback.hashCode();
            case "toString/0":
                return callback.toString();
            default:
                throw new UnsupportedOperationException("Unexpected call " + method + " on a consumer proxy");
        }
    }
}
