package net.jalnerio.jalnerio_app

/** Certificate pins of a relay: SHA-256 of the leaf certificate, as lowercase hex. */
object RelayPins {
    /** Colons and blanks dropped, lowercased; only 64-digit hex values kept, each once. */
    fun normalize(pins: List<String>): List<String> =
        pins.map { it.replace(":", "").replace(" ", "").trim().lowercase() }
            .filter { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
            .distinct()
}
