/*
 * A Handler bound to a chosen Looper rather than to the calling thread's looper.
 */
package app.os;

import android.os.Handler;
import android.os.Looper;

/** A Handler on the given looper; post runs a task on that looper's thread. */
public final class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }
}
