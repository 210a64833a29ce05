/*
 * Opens a plain socket, connects it with a timeout, then layers TLS over it using a trust manager
 * that accepts a server only by pinned hash. Any failure after the plain socket exists closes that
 * socket and rethrows the original exception.
 */
package net.jalnerio.jalnerio_app

import android.net.Network
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/** TLS streams to a relay, trusted by certificate pin only. */
object RelaySockets {
    /**
     * A TCP socket on [network] (outside the tunnel through [protect]) to host:port, then TLS
     * whose leaf certificate must hash to one of [pins].
     */
    fun open(
        host: String,
        port: Int,
        timeoutMs: Int,
        network: Network?,
        pins: List<String>,
        protect: (Socket) -> Boolean,
        log: (String) -> Unit,
    ): Socket {
        val plain = Socket()
        try {
            if (network != null) {
                try {
                    // A failure to bind is only logged, and the socket stays unbound.
                    network.bindSocket(plain)
                } catch (e: Exception) {
                    log("relay: bind to the network: $e")
                }
            }
            // A false result from protect is logged, but the connect still goes ahead.
            if (!protect(plain)) log("relay: socket not protected (no VPN service)")
            plain.connect(InetSocketAddress(host, port), timeoutMs)
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf(PinnedTrust(pins)), null)
            // Because autoClose is true, closing the TLS socket also closes plain.
            val tls = ctx.socketFactory.createSocket(plain, host, port, true) as SSLSocket
            // The same timeout then bounds each read, including the handshake's reads.
            tls.soTimeout = timeoutMs
            tls.startHandshake()
            return tls
        } catch (e: Exception) {
            try {
                plain.close()
            } catch (_: Exception) {
            }
            throw e
        }
    }

    private class PinnedTrust(private val pins: List<String>) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("no client certificates")

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val leaf = chain.firstOrNull() ?: throw CertificateException("no certificate")
            // Each byte prints as two lowercase hex digits because %x treats a Byte as unsigned,
            // giving a 64-character string in the form that RelayPins.normalize keeps.
            val sha = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                .joinToString("") { "%02x".format(it) }
            // This is an exact string match, so a pin in uppercase or with colons never matches.
            if (sha !in pins) throw CertificateException("certificate $sha is not pinned")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
