/*
 * Wraps a UdpStreamSocket from StreamSocket.createUdpSocket, set up with a 188-byte packet size,
 * and forwards connect, close, state and read calls to it. write sends an MpegTsPacket's whole
 * buffer and returns that buffer's length.
 */
package com.pedro.udp.utils

import com.pedro.common.socket.base.SocketType
import com.pedro.common.socket.base.StreamSocket
import com.pedro.common.socket.base.UdpStreamSocket
import com.pedro.common.socket.base.UdpType
import com.pedro.srt.mpeg2ts.MpegTsPacket
import java.io.IOException

class UdpSocket(type: SocketType, host: String, udpType: UdpType, port: Int, timeout: Long) {

  private val socket: UdpStreamSocket = StreamSocket.createUdpSocket(type, host, port,
    timeout = timeout, packetSize = 188, udpType = udpType)

  suspend fun connect() = socket.connect()

  suspend fun close() = socket.close()

  suspend fun isConnected() = socket.isConnected()

  @Throws(IOException::class)
  fun isReachable(): Boolean = socket.isReachable()

  suspend fun write(mpegTsPacket: MpegTsPacket): Int {
    val byteArray = mpegTsPacket.buffer
    socket.write(byteArray)
    return byteArray.size
  }

  suspend fun readBuffer(): ByteArray = socket.read()
}
