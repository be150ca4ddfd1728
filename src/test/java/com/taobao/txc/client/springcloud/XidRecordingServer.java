package com.taobao.txc.client.springcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A loopback HTTP server that answers "ok" and keeps the TXC_XID header of the last request, for
 * the outbound RestTemplate checks of both Spring Cloud sets.
 */
class XidRecordingServer {
    private final HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread.
     */
    private volatile String receivedXid;

    XidRecordingServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads back the one bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A missing header becomes the string "null", so the xid equality check fails
                // instead of throwing.
                receivedXid = String.valueOf(exchange.getRequestHeaders().getFirst("TXC_XID"));
                // The length 2 must match the bytes of "ok"; a different body needs a matching
                // length.
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    String getReceivedXid() {
        return receivedXid;
    }

    void stop() {
        server.stop(0);
    }
}
