/*
 * Classifies an Android network by its transport and gives it a short hashed key. `of` reads the
 * network's capabilities to pick a kind. It adds the operator name for cellular or an SSID/BSSID
 * label for Wi-Fi, then fingerprints the link from its link properties. These parts go to
 * LinkMtu.netKey: its first value is hashed into the key and its second becomes the rememberable
 * flag. A failing system call yields null or empty parts instead of an exception.
 */
package net.jalnerio.jalnerio_app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.security.MessageDigest

/**
 * Определяет тип сети и её хешированный ключ.
 * Различает сети одного типа по содержимому link-properties.
 */
internal object NetIdentity {

    /**
     * kind is always wifi, cellular, ethernet or other; key is always 24 lowercase hex characters.
     */
    data class Id(val kind: String, val key: String, val rememberable: Boolean)

    fun of(context: Context, network: Network?): Id {
        if (network == null) {
            // With no network, every caller gets the same key, hashed from "other", and it is
            // never rememberable.
            return Id("other", hash("other"), false)
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = try {
            cm.getNetworkCapabilities(network)
        } catch (e: Exception) {
            null
        }
        /**
         * Checks run in order, so a network with both Wi-Fi and cellular transports counts as
         * wifi.
         */
        val kind = when {
            caps == null -> "other"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        val carrier = if (kind == "cellular") carrierName(context) else null
        val wifi = if (kind == "wifi") wifiName(caps) else null
        val (linkKey, routerAddress, rememberable) = fingerprint(cm, network)
        val netKey = LinkMtu.netKey(kind, wifi, carrier, linkKey, routerAddress, rememberable)
        /**
         * Only the first value from netKey is hashed; kind stays readable.
         */
        return Id(kind, hash(netKey.first), netKey.second)
    }

    private fun carrierName(context: Context): String? {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val subId = SubscriptionManager.getDefaultDataSubscriptionId()
            // With no default data subscription, the plain TelephonyManager is used instead.
            val data = if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                tm.createForSubscriptionId(subId)
            } else {
                tm
            }
            data.networkOperatorName?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    private fun wifiName(caps: NetworkCapabilities?): String? {
        // transportInfo needs API 29, so older devices never get a Wi-Fi label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null
        }
        val info = try {
            caps?.transportInfo as? WifiInfo
        } catch (e: Exception) {
            null
        } ?: return null
        val ssid = info.ssid
        // "<unknown ssid>" and the all-zero BSSID are what Android reports when the real value is
        // hidden, so both are skipped.
        if (!ssid.isNullOrEmpty() && ssid != "<unknown ssid>") return "ssid:$ssid"
        val bssid = info.bssid
        if (!bssid.isNullOrEmpty() && bssid != "02:00:00:00:00:00") return "bssid:$bssid"
        return null
    }

    /** Key-материал из маршрутов link-properties с default-route и DHCP-сервер. */
    private fun fingerprint(cm: ConnectivityManager, network: Network): Triple<String, String, Boolean> {
        return try {
            val lp = cm.getLinkProperties(network)
            // Gateways are sorted, so route order in LinkProperties does not change the key.
            val routers = lp?.routes
                ?.filter { it.isDefaultRoute }
                ?.mapNotNull { it.gateway?.takeIf { gw -> !gw.isAnyLocalAddress }?.hostAddress }
                ?.sorted()
                ?: emptyList()
            // dhcpServerAddress exists only from API 30.
            val dhcp: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lp?.dhcpServerAddress?.hostAddress
            } else {
                null
            }
            // Ключ линка: интерфейс, шлюзы, DHCP-сервер и домены.
            val linkKey = listOf(lp?.interfaceName ?: "", routers.joinToString(","), dhcp ?: "", lp?.domains ?: "").joinToString("|")
            val stable = routers.joinToString(",")
            // Запоминаемой сеть считается, если известен DHCP-сервер или домены.
            val rememberable = !dhcp.isNullOrEmpty() || !lp?.domains.isNullOrEmpty()
            Triple(linkKey, stable, rememberable)
        } catch (e: Exception) {
            Triple("", "", false)
        }
    }

    private fun hash(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // Keeps 12 of the 32 SHA-256 bytes, each written as two hex digits.
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }
}
