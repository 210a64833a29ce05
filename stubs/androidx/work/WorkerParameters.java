// Stand-in for androidx.work's WorkerParameters: what a worker is built with besides its context.
// It carries nothing here; a test may build one to call a worker directly.
package androidx.work;

public final class WorkerParameters {
}
