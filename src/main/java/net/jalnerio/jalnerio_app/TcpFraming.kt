package net.jalnerio.jalnerio_app

import java.io.DataInputStream
import java.io.EOFException

/**
 * The relay's TCP framing.
 *
 * A stream starts with the header `BNT1` plus the destination UDP port's
 * high and low byte. After it, each datagram travels as a two-byte
 * big-endian length followed by its bytes.
 */
object TcpFraming {
    /**
     * Sent as its text bytes; it fits in four only because every character is ASCII, which
     * header() relies on.
     */
    const val MAGIC = "BNT1"
    const val MAX_DATAGRAM = 0xFFFF

    /** The header for [targetPort], or null for a port outside 1..65535. */
    fun header(targetPort: Int): ByteArray? {
        // MAX_DATAGRAM doubles as the port ceiling, since both are 16-bit.
        if (targetPort !in 1..MAX_DATAGRAM) {
            dlog("bad target port $targetPort")
            return null
        }
        val magic = MAGIC.toByteArray()
        // For example, port 443 (0x01BB) gives the last two bytes 0x01, 0xBB.
        return byteArrayOf(
            magic[0], magic[1], magic[2], magic[3],
            (targetPort ushr 8).toByte(), targetPort.toByte(),
        )
    }

    /**
     * Write the big-endian [size] into the first two bytes of [out].
     */
    fun lengthPrefix(size: Int, out: ByteArray) {
        if (size !in 0..MAX_DATAGRAM) {
            dlog("datagram of $size bytes")
            return
        }
        // For example, 1300 bytes becomes 0x05, 0x14; a size out of range leaves [out] untouched.
        out[0] = (size ushr 8).toByte()
        out[1] = size.toByte()
    }

    /**
     * One framed datagram into a fresh array, for the caller's one write.
     */
    fun frame(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): ByteArray? {
        if (length !in 0..MAX_DATAGRAM) {
            dlog("datagram of $length bytes")
            return null
        }
        // Two prefix bytes plus the payload, so the frame goes out in one write and cannot be
        // split by another writer.
        val out = ByteArray(2 + length)
        lengthPrefix(length, out)
        System.arraycopy(data, offset, out, 2, length)
        return out
    }

    /**
     * Read one framed datagram into [buf] and return its length. Throws
     * EOFException when the stream ends, SocketTimeoutException when the
     * read timeout hits with nothing on the wire.
     */
    fun readFrame(stream: DataInputStream, buf: ByteArray): Int {
        val hi = stream.read()
        if (hi < 0) throw EOFException("stream closed")
        val lo = stream.read()
        if (lo < 0) throw EOFException("stream closed inside a length")
        val length = (hi shl 8) or lo
        // A length of zero reads nothing and returns 0; [buf] must hold up to 65535 bytes.
        stream.readFully(buf, 0, length)
        return length
    }
}
