// Stand-in for RootEncoder's StreamSocket factory: makes the UDP socket the project's UdpSocket runs on.
package com.pedro.common.socket.base

object StreamSocket {
    @Suppress("UNUSED_PARAMETER")
    fun createUdpSocket(
        type: SocketType, host: String, port: Int, timeout: Long, packetSize: Int, udpType: UdpType
    ): UdpStreamSocket = UdpStreamSocket(host, port, timeout, packetSize, udpType)
}
