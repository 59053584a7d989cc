/*
 * Stand-in for the ring server behind RingtoneConstant's addresses, which can't be had: a small
 * HTTP server on 127.0.0.1:80 that answers the app's requests (parameters in the query or in a
 * POST's form body) from a data folder (rings.tsv and the ring files and logos under files/, with
 * portal.html, the kind of page a carrier's network answers in place of data). The hosts file
 * beside it maps the server's names to this machine. Any request it can't serve, and every
 * request while its data can't be read, gets {"error":"error"}.
 */
package com.obtatec.stubs.ringserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class RingServer {

    public static final File DATA = new File("stubs/ringserver/data");
    private static final String BASE = "http://res.ringhost.example/ors/";
    /** The running server is kept in the system properties, which every class loader in this JVM shares. */
    private static final String RUNNING = "ringserver.running";

    private final File mData;
    private String mVersion;
    private String mCopyright;
    private final List<String[]> mCategories = new ArrayList<String[]>();
    private final Map<String, List<String[]>> mRings = new HashMap<String, List<String[]>>();
    private boolean mReadable;
    private final int mFileRate;

    private RingServer(File data, int fileRate) {
        mData = data;
        mFileRate = fileRate;
        try {
            for (String line : Files.readAllLines(new File(data, "rings.tsv").toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (line.startsWith("#") || f.length < 2) {
                    continue;
                } else if (f[0].equals("ver")) {
                    mVersion = f[1];
                } else if (f[0].equals("copyright")) {
                    mCopyright = f[1];
                } else if (f[0].equals("category")) {
                    mCategories.add(f);
                    mRings.put(f[1], new ArrayList<String[]>());
                } else if (f[0].equals("ring")) {
                    mRings.get(f[1]).add(f);
                }
            }
            mReadable = true;
        } catch (IOException e) {
            mReadable = false;
        }
    }

    /** Serves the shipped data, unless a server already runs in this JVM. */
    public static synchronized void ensureStarted() throws IOException {
        if (!System.getProperties().containsKey(RUNNING)) {
            start(DATA);
        }
    }

    /** Serves the given data folder in place of whatever was served before. */
    public static synchronized void start(File data) throws IOException {
        start(data, 0);
    }

    /**
     * Serves the data folder, sending ring files at most at the given rate (bytes a second, 0 for
     * no limit), as a slow network would.
     */
    public static synchronized void start(File data, int fileRate) throws IOException {
        stop();
        final RingServer rings = new RingServer(data, fileRate);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
        server.createContext("/ors/", exchange -> {
            try {
                rings.answer(exchange);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ringserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    /** Stops the server; until the next start, requests find no server. */
    public static synchronized void stop() {
        Object server = System.getProperties().remove(RUNNING);
        if (server instanceof HttpServer) {
            ((HttpServer) server).stop(0);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().substring("/ors/".length());
        Map<String, String> query = query(uri.getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            query.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.startsWith("file/")) {
            File file = new File(new File(mData, "files"), path.substring(5));
            if (mReadable && file.isFile() && file.getParentFile().equals(new File(mData, "files"))) {
                sendFile(exchange, file);
                return;
            }
        } else if (mReadable) {
            try {
                String json = path.equals("ring/msg") ? clientInfo(query)
                        : path.equals("ringcls") ? categories(query)
                        : path.equals("ring") ? rings(query) : null;
                if (json != null) {
                    send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } catch (RuntimeException e) {
                // falls through to the error answer
            }
        }
        send(exchange, "application/json", "{\"error\":\"error\"}".getBytes(StandardCharsets.UTF_8));
    }

    private String clientInfo(Map<String, String> query) {
        if (mVersion.equals(String.valueOf(Integer.parseInt(query.get("ver"))))) {
            return "{}";
        }
        return "{\"ver\":" + quote(mVersion) + ",\"copyright\":" + quote(mCopyright)
                + ",\"opaqueLogo\":" + quote(BASE + "file/opaque_logo.png")
                + ",\"blackLogo\":" + quote(BASE + "file/black_logo.png") + "}";
    }

    private String categories(Map<String, String> query) {
        StringBuilder sb = new StringBuilder("{\"ringcls\":[");
        List<String[]> page = page(mCategories, query);
        for (int i = 0; i < page.size(); i++) {
            String[] c = page.get(i);
            sb.append(i == 0 ? "" : ",").append("{\"id\":").append(Integer.parseInt(c[1]))
                    .append(",\"name\":").append(quote(c[3])).append(",\"ord\":").append(Integer.parseInt(c[2])).append('}');
        }
        return sb.append("]}").toString();
    }

    /** One category's rings in the order of the list type: 0 as listed, 1 by heat, 2 newest first. */
    private String rings(Map<String, String> query) {
        String id = String.valueOf(Integer.parseInt(query.get("ids")));
        List<String[]> all = new ArrayList<String[]>(mRings.get(id));
        switch (Integer.parseInt(query.get("type"))) {
            case 0:
                break;
            case 1:
                all.sort(Comparator.comparingInt((String[] r) -> Integer.parseInt(r[6])).reversed());
                break;
            case 2:
                all.sort(Comparator.comparing((String[] r) -> r[4]).reversed());
                break;
            default:
                throw new IllegalArgumentException("type");
        }
        List<String[]> page = page(all, query);
        if (page.isEmpty()) {
            return "{\"ringlist\":[]}";
        }
        String name = null;
        for (String[] c : mCategories) {
            name = c[1].equals(id) ? c[3] : name;
        }
        StringBuilder sb = new StringBuilder("{\"ringlist\":[{\"id\":").append(id).append(",\"name\":")
                .append(quote(name)).append(",\"total\":").append(all.size()).append(",\"rings\":[");
        for (int i = 0; i < page.size(); i++) {
            String[] r = page.get(i);
            sb.append(i == 0 ? "" : ",").append("{\"title\":").append(quote(r[2]))
                    .append(",\"size\":").append(quote(String.valueOf(new File(new File(mData, "files"), r[3]).length())))
                    .append(",\"url\":").append(quote(BASE + "file/" + r[3] + "?id=" + id + "&name=" + r[3]))
                    .append(",\"ctime\":").append(quote(r[4])).append(",\"len\":").append(quote(r[5]))
                    .append(",\"suffix\":").append(quote(r[3].substring(r[3].lastIndexOf('.') + 1)))
                    .append(",\"heat\":").append(quote(r[6])).append('}');
        }
        return sb.append("]}]}").toString();
    }

    private static List<String[]> page(List<String[]> all, Map<String, String> query) {
        int start = Integer.parseInt(query.get("spos"));
        int count = Integer.parseInt(query.get("count"));
        if (start < 0 || count < 0) {
            throw new IllegalArgumentException("page");
        }
        return all.subList(Math.min(start, all.size()), Math.min(start + count, all.size()));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        byte[] body = Files.readAllBytes(file.toPath());
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html" : "audio/x-wav");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        for (int sent = 0; sent < body.length; sent += 1024) {
            out.write(body, sent, Math.min(1024, body.length - sent));
            out.flush();
            if (mFileRate > 0) {
                try {
                    Thread.sleep(1024 * 1000L / mFileRate);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        out.close();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
