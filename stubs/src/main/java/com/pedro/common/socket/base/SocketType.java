// Stand-in for RootEncoder's SocketType: sockets here are java.net ones.
package com.pedro.common.socket.base;

public enum SocketType { JAVA }
