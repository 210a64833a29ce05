/*
 * Undoes a listener registration made by reflection, later calling the remove method with the
 * object that was added.
 */
package app.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A listener registration: dispose calls removeMethod on target with the very consumer added. */
public final class Subscription {
    private final Method removeMethod;
    private final Object target;
    private final Object consumer;

    public Subscription(Method removeMethod, Object target, Object consumer) {
        this.removeMethod = removeMethod;
        this.target = target;
        this.consumer = consumer;
    }

    public void dispose() throws IllegalAccessException, InvocationTargetException {
        // A failure inside the remove method arrives wrapped in InvocationTargetException, and
        // each call to dispose invokes the method again.
        removeMethod.invoke(target, consumer);
    }
}
