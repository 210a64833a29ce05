/*
 * Exercises the app.* library components directly under Robolectric, calling each the way its
 * callers do and asserting only what can be observed from outside. The tests cover trace-name
 * truncation, main-thread dispatch, qualifier-based executor lookup, the encoder registry, the
 * transport factory singleton, and the component factory's forwarding, listener, image and
 * provider roles. The tests are independent except for static singletons such as
 * TransportFactory.instance and ComponentRegistry.registry, which keep their values for the life
 * of the process.
 */
package app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Trace;

import app.destination.Destination;
import app.di.ExecutorRegistrar;
import app.encoding.Builder;
import app.fallback.FallbackEncoder;
import app.inject.Qualified;
import app.metrics.ClientStats;
import app.metrics.DroppedEvents;
import app.metrics.GlobalStats;
import app.metrics.SourceStats;
import app.metrics.StatsWindow;
import app.metrics.StorageStats;
import app.platform.ComponentFactory;
import app.platform.Subscription;
import app.qualifiers.Background;
import app.qualifiers.Blocking;
import app.qualifiers.Default;
import app.qualifiers.Lightweight;
import app.runtime.ClientStatsEncoder;
import app.runtime.ComponentRegistry;
import app.runtime.DroppedEventsEncoder;
import app.runtime.GlobalStatsEncoder;
import app.runtime.MainThreadExecutor;
import app.runtime.RegistryEncoder;
import app.runtime.RuntimeComponent;
import app.runtime.SourceStatsEncoder;
import app.runtime.StatsWindowEncoder;
import app.runtime.StorageStatsEncoder;
import app.runtime.Transport;
import app.runtime.TransportFactory;
import app.store.EventStore;
import app.trace.TraceUtil;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTrace;

/** The app.* library pieces, called the way their callers call them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void traceSectionNameIsCutToTheLimit() {
        TraceUtil.beginTrace("n".repeat(200));
        // A 200-character name comes back as its first 124 characters plus "...", which is 127
        // characters in all.
        assertEquals("n".repeat(124) + "...", ShadowTrace.getCurrentSections().peekLast());
        // Closes the section that beginTrace opened, so begin and end calls stay paired.
        Trace.endSection();
    }

    @Test
    public void mainThreadExecutorRunsOnTheMainLooperOrTheService() throws Exception {
        List<Thread> ran = new ArrayList<>();
        new MainThreadExecutor().execute(() -> ran.add(Thread.currentThread()));
        // The no-argument executor only posts the task to the main looper's queue, and it runs
        // once idle() drains that queue. Without this call the list would still be empty when the
        // assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper().getThread()), ran);

        CompletableFuture<String> where = new CompletableFuture<>();
        // Given an executor, MainThreadExecutor hands work to it instead of the main looper. The
        // thread factory names its thread "service", so the recorded name shows where the task
        // ran.
        new MainThreadExecutor(Executors.newSingleThreadExecutor(r -> new Thread(r, "service")))
                .execute(() -> where.complete(Thread.currentThread().getName()));
        // The five-second timeout makes a task that never runs fail the test instead of hanging
        // it.
        assertEquals("service", where.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void executorRegistrarDispatchesToTheQualifiedExecutor() {
        // Each qualifier maps to a fake executor that records the qualifier's simple name instead
        // of running the task, so the recorded name shows which executor a registrar picked.
        Map<Qualified, Executor> held = new HashMap<>();
        List<String> ran = new ArrayList<>();
        for (Class<? extends Annotation> q : List.of(Background.class, Lightweight.class, Blocking.class, Default.class)) {
            held.put(new Qualified(q, Executor.class),
                    task -> ran.add(q.getSimpleName()));
        }
        // Each registrar's create gets held::get as its lookup and returns the executor stored
        // under its own qualifier. Running one empty task through each one records the registrars
        // in list order.
        for (ExecutorRegistrar kind : List.of(ExecutorRegistrar.backgroundRegistrar,
                ExecutorRegistrar.lightweightRegistrar, ExecutorRegistrar.blockingRegistrar,
                ExecutorRegistrar.defaultRegistrar)) {
            ((Executor) kind.create(held::get)).execute(() -> { });
        }
        assertEquals(List.of("Background", "Lightweight", "Blocking", "Default"), ran);
        // When the lookup finds nothing, create throws NullPointerException instead of returning
        // null.
        assertThrows(NullPointerException.class, () -> ExecutorRegistrar.blockingRegistrar.create(key -> null));
    }

    @Test
    public void componentRegistryMapsTheSevenClassesToTheirEncoders() {
        Builder registry = ComponentRegistry.registry;
        // The registry's encoder map is compared as a whole. It must hold exactly these seven
        // class-to-encoder pairs, and their order does not matter.
        assertEquals(Map.of(ComponentRegistry.class, RegistryEncoder.INSTANCE,
                ClientStats.class, ClientStatsEncoder.INSTANCE, StatsWindow.class, StatsWindowEncoder.INSTANCE,
                SourceStats.class, SourceStatsEncoder.INSTANCE, DroppedEvents.class, DroppedEventsEncoder.INSTANCE,
                GlobalStats.class, GlobalStatsEncoder.INSTANCE, StorageStats.class, StorageStatsEncoder.INSTANCE),
                registry.encoders);
        assertTrue(registry.valueEncoders.isEmpty());
        // Unknown types fall through to the single shared FallbackEncoder instance.
        assertSame(FallbackEncoder.INSTANCE, registry.fallback);
    }

    @Test
    public void transportFactoryBuildsOnceAndMakesCctTransports() {
        TransportFactory.initialize(RuntimeEnvironment.getApplication());
        RuntimeComponent component = TransportFactory.instance;
        // A second initialize keeps the component built by the first, so instance stays the same
        // object.
        TransportFactory.initialize(RuntimeEnvironment.getApplication());
        assertSame(component, TransportFactory.instance);

        TransportFactory factory = TransportFactory.getInstance();
        // The component's runtime provider hands out the same factory that getInstance returns.
        assertSame(component.runtimeProvider.get(), factory);
        Transport transport = factory.newTransport(new Destination("https://e.test/log", "K1"));
        assertEquals("cct", transport.context.backendName);
        // The extras are UTF-8 bytes: the prefix "1$", then the endpoint URL, then a backslash,
        // then the key.
        assertEquals("1$https://e.test/log\\K1", new String(transport.context.extras, UTF_8));
        // A null key leaves the text ending at the backslash.
        assertEquals("1$https://e.test/log\\",
                new String(factory.newTransport(new Destination("https://e.test/log", null)).context.extras, UTF_8));
    }

    /** Plays the window-layout component: keeps the consumers added to it. */
    public static class LayoutSource {
        /**
         * Public, so the test can call the consumer that was added directly and then check what is
         * left after removal.
         */
        public final List<Consumer<Object>> listeners = new ArrayList<>();

        /**
         * The activity is ignored. Only the consumer is kept, in the order it was added.
         */
        public void addWindowLayoutInfoListener(Activity activity, Consumer<Object> consumer) {
            listeners.add(consumer);
        }

        public void removeWindowLayoutInfoListener(Consumer<Object> consumer) {
            // Removal matches by equality, so the remove call has to pass the same consumer object
            // that the add call stored.
            listeners.remove(consumer);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void componentFactoryForwardsListensDecodesAndProvides() throws Exception {
        List<String> forwarded = new ArrayList<>();
        // The messenger is a dynamic proxy that records each method name followed by its argument
        // count, and it returns null for every call.
        BinaryMessenger messenger = (BinaryMessenger) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BinaryMessenger.class}, (p, m, args) -> {
                    forwarded.add(m.getName() + args.length);
                    return null;
                });
        ComponentFactory factory = new ComponentFactory(1, messenger);
        factory.send("ch", ByteBuffer.allocate(1));
        factory.setMessageHandler("ch", null);
        // Both two-argument calls reached the messenger in its three-argument form.
        assertEquals(List.of("send3", "setMessageHandler3"), forwarded);

        LayoutSource source = new LayoutSource();
        Consumer<Object> other = x -> { };
        // A listener added beforehand puts the factory's consumer at index 1, and it must survive
        // dispose.
        source.listeners.add(other);
        List<Object> seen = new ArrayList<>();
        // registerLayoutListener adds a consumer of its own to source, and that consumer passes
        // each value on to seen.
        Subscription subscription = new ComponentFactory(1, getClass().getClassLoader()).registerLayoutListener(
                source, String.class, Robolectric.buildActivity(Activity.class).get(), seen::add);
        // Calling the added consumer delivers "folded" to seen.
        source.listeners.get(1).accept("folded");
        subscription.dispose();
        assertEquals(List.of("folded"), seen);
        // Dispose removed only the factory's own consumer.
        assertEquals(List.of(other), source.listeners);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // NATIVE graphics mode makes PNG encoding and decoding real, so a 3x2 bitmap round-trips
        // with its width intact.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals(3, factory.decodeImage(ByteBuffer.wrap(png.toByteArray())).getWidth());
        // Bytes that are not an image decode to null; no exception is thrown.
        assertNull(factory.decodeImage(ByteBuffer.wrap(new byte[]{1, 2, 3})));

        Context context = RuntimeEnvironment.getApplication();
        // With tag 0, get returns the object it was given unchanged.
        assertEquals("kept", new ComponentFactory(0, "kept").get());
        // With tag 1 and a Context supplier, get builds an EventStore from the supplied context.
        EventStore store = (EventStore) new ComponentFactory(1, (Supplier<Context>) () -> context).get();
        // The store opens the fixed database name that the assertion names.
        assertEquals("com.google.android.datatransport.events", store.getDatabaseName());
    }
}
