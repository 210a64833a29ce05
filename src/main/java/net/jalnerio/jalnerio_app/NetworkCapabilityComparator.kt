/*
 * Orders network and capability pairs so that validated networks sort first. Pairs with the same
 * validation flag compare as equal, so a stable sort keeps their original order.
 */
package net.jalnerio.jalnerio_app

import android.net.Network
import android.net.NetworkCapabilities
import app.util.Pair
import java.util.Comparator

/** Сети с подтверждённым доступом (VALIDATED) идут первыми. */
class NetworkCapabilityComparator: Comparator<Pair<Network, NetworkCapabilities>> {
    override fun compare(
        o1: Pair<Network, NetworkCapabilities>,
        o2: Pair<Network, NetworkCapabilities>,
    ): Int {
        val o1Validated = o1.second.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_VALIDATED
        )
        val o2Validated = o2.second.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_VALIDATED
        )
        // Operands are reversed: if o1 is validated and o2 is not, false.compareTo(true) gives a
        // negative value, placing o1 first.
        return o2Validated.compareTo(o1Validated)
    }
}
