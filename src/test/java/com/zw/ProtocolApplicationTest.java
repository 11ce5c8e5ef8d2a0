/*
 * Opens a socket to each listener port and closes it at once. A refused connection throws, so the
 * test passes only if every port accepts.
 */
package com.zw;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

class ProtocolApplicationTest extends ProtocolTestBase {

    @Test
    void everyTcpListenerAcceptsASocket() throws Exception {
        // web, 808-2011, 808-2013/2019, 808 peer, 809-2011, 809-2019, BD, KKS wired, KKS EV25, F3
        for (int port : new int[] {7000, 6994, 6995, 6996, 7011, 7019, 7005, 7006, 7007, 6998}) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                assertTrue(socket.isConnected(), "port " + port);
            }
        }
    }
}
