/*
 * STUB: stands in for the GTS console's config server (the HTTP service behind
 * txc.configserver.url, by default a public console URL), which is not served. It answers the
 * requests com.taobao.txc.common.config.ConsoleConfig makes, on 127.0.0.1 only, and keeps the
 * configuration in the same local files as the Diamond stand-in
 * (com.taobao.diamond.client.impl.LocalConfigStore: <diamond.local.dir>/<group>/<dataId>), so both
 * config paths read the same settings and an edited file reaches console listeners too.
 *
 *   GET  /cs/api/config.co?group=&dataId=&timeout=   content, or 404 when there is none
 *   POST /cs/api/config.json {"timeout":ms,"keys":[{"group","dataId"}..]}
 *        long poll: answers [{"group","dataId","content"}..] with each key whose content differs
 *        from what this connection was last sent, or [] after the timeout (at most 30 s)
 *   POST /cs/api/putSingle.json {"group","dataId","content"}
 *   POST /cs/api/putAggr.json / removeAggr.json {"group","dataId","datumId"[,"content"]}
 *
 * Run: java -Ddiamond.local.dir=<dir> -cp <classpath> com.taobao.txc.configserver.ConfigServer [port]
 *      (default port 8085), then start the client with -Dtxc.configserver.url=http://127.0.0.1:<port>
 *      and -Dtxc.force.console=true.
 */
package com.taobao.txc.configserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taobao.diamond.client.impl.LocalConfigStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ConfigServer {

    public static final int DEFAULT_PORT = 8085;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long MAX_HOLD_MS = 30000;
    private static final long CHECK_MS = 100;
    private static final long FORGET_CONNECTION_MS = 5 * 60 * 1000;

    private final LocalConfigStore store = LocalConfigStore.getInstance();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Object changed = new Object();

    /** remote "ip:port" of a poll connection -> (group/dataId -> content last sent on it) */
    private final Map<String, Map<String, String>> sent = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<String, Long>();

    private ConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "config-server-standin");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/cs/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (Exception e) {
                    respond(exchange, 500, String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port).
     */
    public static ConfigServer start(int port) throws IOException {
        return new ConfigServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/cs/api/config.co")) {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String content = read(query.get("dataId"), query.get("group"));
            if (content == null) {
                respond(exchange, 404, "");
            } else {
                respond(exchange, 200, content);
            }
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 404, "");
            return;
        }
        JSONObject body = JSON.parseObject(readBody(exchange.getRequestBody()));
        if (path.equals("/cs/api/config.json")) {
            longPoll(exchange, body);
        } else if (path.equals("/cs/api/putSingle.json")) {
            done(exchange, store.write(body.getString("dataId"), body.getString("group"), body.getString("content")));
        } else if (path.equals("/cs/api/putAggr.json")) {
            done(exchange, store.writeDatum(body.getString("dataId"), body.getString("group"),
                    body.getString("datumId"), body.getString("content")));
        } else if (path.equals("/cs/api/removeAggr.json")) {
            done(exchange, store.deleteDatum(body.getString("dataId"), body.getString("group"),
                    body.getString("datumId")));
        } else {
            respond(exchange, 404, "");
        }
    }

    private void done(HttpExchange exchange, boolean ok) throws IOException {
        if (ok) {
            synchronized (changed) {
                changed.notifyAll();
            }
            respond(exchange, 200, "true");
        } else {
            respond(exchange, 400, "false");
        }
    }

    /**
     * Holds the request until a watched key's content differs from what this connection was last
     * sent (a put here or an edited file), or until the timeout.
     */
    private void longPoll(HttpExchange exchange, JSONObject body) throws IOException {
        long hold = MAX_HOLD_MS;
        try {
            hold = Math.min(MAX_HOLD_MS, Math.max(0L, Long.parseLong(String.valueOf(body.get("timeout")).trim())));
        } catch (NumberFormatException ignore) {
        }
        JSONArray keys = body.getJSONArray("keys");
        String connection = exchange.getRemoteAddress().getAddress().getHostAddress() + ":"
                + exchange.getRemoteAddress().getPort();
        forgetIdleConnections();
        Map<String, String> sentHere = sent.get(connection);
        if (sentHere == null) {
            sentHere = new ConcurrentHashMap<String, String>();
            sent.put(connection, sentHere);
        }
        long deadline = System.currentTimeMillis() + hold;
        JSONArray answer = new JSONArray();
        while (true) {
            lastSeen.put(connection, System.currentTimeMillis());
            for (int i = 0; keys != null && i < keys.size(); i++) {
                JSONObject key = keys.getJSONObject(i);
                String group = key.getString("group");
                String dataId = key.getString("dataId");
                String content = read(dataId, group);
                String k = group + "/" + dataId;
                if (content != null && !content.isEmpty() && !content.equals(sentHere.get(k))) {
                    JSONObject item = new JSONObject();
                    item.put("group", group);
                    item.put("dataId", dataId);
                    item.put("content", content);
                    answer.add(item);
                    sentHere.put(k, content);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (!answer.isEmpty() || left <= 0) {
                break;
            }
            synchronized (changed) {
                try {
                    changed.wait(Math.min(left, CHECK_MS));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        respond(exchange, 200, answer.toJSONString());
    }

    private void forgetIdleConnections() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() > FORGET_CONNECTION_MS) {
                sent.remove(e.getKey());
                it.remove();
            }
        }
    }

    private String read(String dataId, String group) throws IOException {
        if (dataId == null || dataId.trim().isEmpty() || group == null || group.trim().isEmpty()) {
            return null;
        }
        return store.read(dataId, group);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : DEFAULT_PORT;
        ConfigServer server = start(port);
        System.out.println("config server stand-in on " + server.getUrl() + ", files in " + LocalConfigStore.baseDir());
        Thread.currentThread().join();
    }
}
