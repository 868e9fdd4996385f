// Stand-in for RootEncoder's UdpStreamSocket: real UDP over a java.net.DatagramSocket connected to host:port.
package com.pedro.common.socket.base

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class UdpStreamSocket internal constructor(
    private val host: String,
    private val port: Int,
    private val timeout: Long,
    private val packetSize: Int,
    private val udpType: UdpType
) {
    @Volatile
    private var socket: DatagramSocket? = null

    suspend fun connect() = withContext(Dispatchers.IO) {
        val address = InetAddress.getByName(host)
        socket = DatagramSocket().also {
            it.broadcast = udpType == UdpType.BROADCAST
            it.soTimeout = timeout.toInt()
            it.connect(address, port)
        }
    }

    suspend fun close() = withContext(Dispatchers.IO) {
        socket?.close()
        socket = null
    }

    fun isConnected(): Boolean = socket?.isConnected == true

    @Throws(IOException::class)
    fun isReachable(): Boolean = InetAddress.getByName(host).isReachable(timeout.toInt())

    suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
        open().send(DatagramPacket(bytes, bytes.size))
    }

    suspend fun read(): ByteArray = withContext(Dispatchers.IO) {
        val packet = DatagramPacket(ByteArray(packetSize), packetSize)
        open().receive(packet)
        packet.data.copyOf(packet.length)
    }

    private fun open() = socket ?: throw IOException("UDP socket not connected")
}
