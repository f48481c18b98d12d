package com.jaldedex.mobile.networkClient.customOKHttpClient

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * Answers the system's addresses for a host name; in IPV4_FIRST mode the IPv4 ones come first,
 * each family keeping the system's order.
 */
class CorePlaneOkHttpDNSSelector(private val mode: IPvMode) : Dns {
    enum class IPvMode {
        SYSTEM,
        IPV4_FIRST
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname)
        return when (mode) {
            IPvMode.SYSTEM -> addresses
            // sortedBy is stable, so each family keeps the system's order. false (IPv4) sorts
            // before true.
            IPvMode.IPV4_FIRST -> addresses.sortedBy { it !is Inet4Address }
        }
    }
}
