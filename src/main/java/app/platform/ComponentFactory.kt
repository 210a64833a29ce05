/*
 * Routes calls to whatever instance holds, with kind deciding what get() returns. Each messenger
 * method forwards to instance cast as BinaryMessenger. registerLayoutListener uses instance as a
 * ClassLoader to build a Consumer proxy and register it on a target by reflection. get() returns
 * instance itself for kind 0; for any other kind it builds an event store from a Context supplied
 * by instance. decodeImage does not touch instance. Because instance is a var, it must already
 * hold the right type when a method that casts it is called.
 */
package app.platform

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.util.Log
import app.store.EventStore
import io.flutter.plugin.common.BinaryMessenger
import java.io.IOException
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.function.Consumer
import java.util.function.Supplier

/** Объединённый класс: по kind отдаёт значение как поставщик, пересылает сообщения
 *  в мессенджер из instance, подписывается на раскладку окна и декодирует картинки. */
internal class ComponentFactory(
    @JvmField val kind: Int,
    @JvmField var instance: Any?,
) : Supplier<Any?>, BinaryMessenger {
    /**
     * Sets kind 1 and a null instance, so get() takes the event store branch, and instance must be
     * assigned before any casting method runs.
     */
    constructor() : this(1, null)

    /**
     * The two-argument form forwards with a null task queue.
     */
    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        (instance as BinaryMessenger).setMessageHandler(channel, handler, null)
    }

    override fun makeBackgroundTaskQueue(options: BinaryMessenger.TaskQueueOptions): BinaryMessenger.TaskQueue =
        (instance as BinaryMessenger).makeBackgroundTaskQueue(options)

    /**
     * Forwards with no reply callback.
     */
    override fun send(channel: String, message: ByteBuffer?) {
        (instance as BinaryMessenger).send(channel, message, null)
    }

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        (instance as BinaryMessenger).send(channel, message, callback)
    }

    override fun setMessageHandler(
        channel: String,
        handler: BinaryMessenger.BinaryMessageHandler?,
        taskQueue: BinaryMessenger.TaskQueue?
    ) {
        (instance as BinaryMessenger).setMessageHandler(channel, handler, taskQueue)
    }

    /** Подписка на изменения раскладки окна через Consumer-прокси; instance — ClassLoader.
     *  Возвращает способ снять подписку. */
    fun registerLayoutListener(
        target: Any, type: Class<*>, activity: Activity, callback: Consumer<Any?>
    ): Subscription {
        val handler = ConsumerHandler(type, callback)
        val classLoader = instance as ClassLoader
        // The proxy implements the Consumer class loaded through this loader, which is the same
        // class used as the parameter type in both reflective lookups below, so the invoke calls
        // accept it.
        val consumer = Proxy.newProxyInstance(
            classLoader,
            arrayOf(classLoader.loadClass("java.util.function.Consumer")),
            handler
        )
        // getMethod searches public methods of the target's runtime class and throws
        // NoSuchMethodException if the signature is absent.
        target.javaClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            classLoader.loadClass("java.util.function.Consumer")
        ).invoke(target, activity, consumer)
        val removeMethod = target.javaClass.getMethod(
            "removeWindowLayoutInfoListener",
            classLoader.loadClass("java.util.function.Consumer")
        )
        // The same proxy object that was registered goes to the remover, together with the target.
        return Subscription(removeMethod, target, consumer)
    }

    fun decodeImage(buffer: ByteBuffer): Bitmap? {
        val source = ImageDecoder.createSource(buffer)

        return try {
            // The software allocator yields a bitmap in ordinary memory rather than a hardware
            // one.
            ImageDecoder.decodeBitmap(source) { decoder, _, _ -> decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE }
        } catch (e: IOException) {
            // Only IOException becomes null; other exceptions propagate to the caller.
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e)
            null
        }
    }

    /** kind 0 — сохранённое значение; иначе — новый объект базы событий
     *  с контекстом из поставщика в instance. */
    override fun get(): Any? {
        return when (kind) {
            0 -> instance
            else -> {
                // instance must be a Supplier whose get() returns a Context, or the casts throw;
                // each call creates a new store.
                val context = (instance as Supplier<*>).get() as Context
                EventStore(context, "com.google.android.datatransport.events")
            }
        }
    }
}
