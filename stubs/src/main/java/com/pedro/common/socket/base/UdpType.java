// Stand-in for RootEncoder's UdpType: how UdpStreamSocket sends.
package com.pedro.common.socket.base;

public enum UdpType { UNICAST, BROADCAST }
