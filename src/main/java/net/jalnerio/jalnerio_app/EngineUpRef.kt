package net.jalnerio.jalnerio_app

/** Ссылка на VpnController.engineUp() в виде функции без аргументов. */
internal class EngineUpRef(private val receiver: VpnController): () -> Boolean {
    /**
     * Each call reads engineUp() again; nothing is cached.
     */
    override fun invoke(): Boolean = receiver.engineUp()
}
