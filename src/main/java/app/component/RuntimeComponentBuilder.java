/*
 * Set context before build; build passes whatever context holds, null included, straight to
 * RuntimeComponent.
 */
package app.component;

import android.content.Context;

import app.runtime.RuntimeComponent;

/** Collects the context, then builds the RuntimeComponent. */
public final class RuntimeComponentBuilder {
    public Context context;

    public RuntimeComponent build() {
        return new RuntimeComponent(context);
    }
}
