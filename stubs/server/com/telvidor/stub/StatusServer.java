// Stands in for the app's status server (Socket.IO at status-server.example:3002 and the picture
// and video files under StatusUtils.baseUrl): a netty-socketio server that answers the app's events
// from the sample data in stubs/server/data, plus an HTTP server that serves the files of that folder.
package com.telvidor.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Event table (client emits -> reply event): getCategory -> categorydata; getLatestVideo(start) ->
 * latestVideo; getPopularVideo(device_id, start) -> popularVideo; getVideoList(category_id, type,
 * sort_by, start, device_id) -> videoList; getRelatedVideoList(search_keyword, start, device_id) ->
 * relatedVideoList; getRelatedVideoSearchList(search_keyword, start, device_id) ->
 * relatedVideoSearchList; getVideoName(search_keyword) -> videoName; setLikeVideo(action, video_id,
 * device_id) and setIncreaseVideoView(video_id, type) change the counters and get no reply.
 * Replies are JSON objects {"Result": true, "ResultData": [...]}, lists in pages of 10 from start.
 * Request values may come as strings or numbers.
 */
public class StatusServer {
    public static final int PAGE_SIZE = 10;

    private static final String[][] EVENTS = {
            {"getCategory", "categorydata"},
            {"getLatestVideo", "latestVideo"},
            {"getPopularVideo", "popularVideo"},
            {"getVideoList", "videoList"},
            {"getRelatedVideoList", "relatedVideoList"},
            {"getRelatedVideoSearchList", "relatedVideoSearchList"},
            {"getVideoName", "videoName"},
            {"setLikeVideo", null},
            {"setIncreaseVideoView", null},
    };

    private static class Video {
        String id, title, categoryId, thumb, url, date;
        int views, popularViews, likes;

        int totalViews() {
            return views + popularViews;
        }
    }

    private final File dataDir;
    private final List<Map<String, String>> categories = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, Map<String, Object>> lastRequests = new HashMap<>();
    private SocketIOServer socketServer;
    private HttpServer httpServer;
    private ExecutorService httpExecutor;
    private int port, httpPort;
    private volatile boolean verbose;

    private StatusServer(File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        JsonNode root = new ObjectMapper().readTree(new File(this.dataDir, "catalog.json"));
        for (JsonNode c : root.get("categories")) {
            Map<String, String> category = new LinkedHashMap<>();
            category.put("category_id", c.get("category_id").asText());
            category.put("category_name", c.get("category_name").asText());
            category.put("category_image", c.get("category_image").asText());
            categories.add(category);
        }
        for (JsonNode v : root.get("videos")) {
            Video video = new Video();
            video.id = v.get("video_id").asText();
            video.title = v.get("video_title").asText();
            video.categoryId = v.get("category_id").asText();
            video.thumb = v.get("video_thumb").asText();
            video.url = v.get("video_url").asText();
            video.date = v.get("video_date").asText();
            video.views = v.get("video_views").asInt();
            video.popularViews = v.get("video_popular_views").asInt();
            video.likes = v.path("total_like").asInt();
            videos.add(video);
        }
    }

    /** Starts both servers on 127.0.0.1; the file server takes port + 1 when free, else any free port. Port 0 picks a free port. */
    public static StatusServer start(int port, File dataDir) throws IOException {
        if (port == 0)
            port = freePort();
        int httpPort = port + 1;
        try (ServerSocket probe = new ServerSocket(httpPort, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            probe.setReuseAddress(true);
        } catch (IOException busy) {
            httpPort = 0;
        }
        return start(port, httpPort, dataDir);
    }

    /** Starts both servers on 127.0.0.1; httpPort 0 picks a free port for the file server. */
    public static StatusServer start(int port, int httpPort, File dataDir) throws IOException {
        StatusServer server = new StatusServer(dataDir);
        server.startHttp(httpPort);
        try {
            server.startSocket(port);
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The address the app's socket connects to, e.g. "http://127.0.0.1:3002". */
    public String getSocketUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The base of the file URLs (ends with "/"); the app appends the paths it receives. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + httpPort + "/";
    }

    public int getPort() {
        return port;
    }

    public File getDataDir() {
        return dataDir;
    }

    /** Prints each request to stdout. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * The next reply to this event (named by the request, e.g. "getLatestVideo", or by the reply,
     * e.g. "latestVideo") is {"Result": false, "ResultData": []}. Calls add up.
     */
    public synchronized void failNext(String event) {
        String reply = replyOf(event);
        String key = reply != null ? reply : event;
        failures.merge(key, 1, Integer::sum);
    }

    /** The payload of the last request of this event (e.g. "getVideoList") as received, or null. */
    public synchronized Map<String, Object> lastRequest(String event) {
        Map<String, Object> request = lastRequests.get(event);
        return request == null ? null : new LinkedHashMap<>(request);
    }

    /** video_views of the video, or -1 when there is no such video. */
    public synchronized int getViews(String videoId) {
        Video video = find(videoId);
        return video == null ? -1 : video.views;
    }

    /** video_popular_views of the video, or -1 when there is no such video. */
    public synchronized int getPopularViews(String videoId) {
        Video video = find(videoId);
        return video == null ? -1 : video.popularViews;
    }

    /** total_like of the video, or -1 when there is no such video. */
    public synchronized int getLikes(String videoId) {
        Video video = find(videoId);
        return video == null ? -1 : video.likes;
    }

    public void stop() {
        if (socketServer != null) {
            socketServer.stop();
            socketServer = null;
        }
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
            httpExecutor.shutdownNow();
        }
    }

    // ---- Socket.IO side ----

    private void startSocket(int port) {
        Configuration config = new Configuration();
        // The stub listens only on the loopback address, unlike the remote status server it stands
        // in for, so only clients on this machine can connect.
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.getSocketConfig().setReuseAddress(true);
        // Long-polling only: netty-socketio answers just one pending poll while the client upgrades
        // to websocket, so an emit made during the upgrade could wait for the next ping (25 s).
        config.setTransports(Transport.POLLING);
        socketServer = new SocketIOServer(config);
        for (String[] event : EVENTS) {
            String request = event[0];
            socketServer.addEventListener(request, Object.class, (client, data, ackSender) -> onRequest(client, request, data));
        }
        socketServer.start();
        this.port = port;
    }

    private static String replyOf(String event) {
        for (String[] e : EVENTS) {
            if (e[0].equals(event) || event.equals(e[1]))
                return e[1];
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void onRequest(SocketIOClient client, String request, Object data) {
        Map<String, Object> params = data instanceof Map ? (Map<String, Object>) data : Collections.emptyMap();
        if (verbose)
            System.out.println("<- " + request + " " + params);
        String reply = replyOf(request);
        Map<String, Object> answer;
        synchronized (this) {
            lastRequests.put(request, new LinkedHashMap<>(params));
            List<Object> result = answer(request, params);
            if (reply == null)
                return;
            Integer failing = failures.get(reply);
            boolean ok = failing == null;
            if (!ok) {
                if (failing > 1)
                    failures.put(reply, failing - 1);
                else
                    failures.remove(reply);
            }
            answer = new LinkedHashMap<>();
            answer.put("Result", ok);
            answer.put("ResultData", ok ? result : new ArrayList<>());
        }
        if (verbose)
            System.out.println("-> " + reply + " Result=" + answer.get("Result") + ", " + ((List<?>) answer.get("ResultData")).size() + " item(s)");
        client.sendEvent(reply, answer);
    }

    private List<Object> answer(String request, Map<String, Object> params) {
        int start = Math.max(0, toInt(params.get("start"), 0));
        switch (request) {
            case "getCategory":
                return new ArrayList<>(categories);
            case "getLatestVideo":
                return page(sorted(videos, "new_to_old"), start);
            case "getPopularVideo":
                return page(sorted(videos, "popular_desc"), start);
            case "getVideoList": {
                String categoryId = text(params.get("category_id"));
                List<Video> inCategory = new ArrayList<>();
                for (Video video : videos) {
                    if (video.categoryId.equals(categoryId))
                        inCategory.add(video);
                }
                return page(sorted(inCategory, text(params.get("sort_by"))), start);
            }
            case "getRelatedVideoList":
            case "getRelatedVideoSearchList":
                return page(search(text(params.get("search_keyword"))), start);
            case "getVideoName":
                return page(search(text(params.get("search_keyword"))), 0);
            case "setLikeVideo": {
                Video video = find(text(params.get("video_id")));
                if (video != null) {
                    if (toInt(params.get("action"), 1) == 1)
                        video.likes++;
                    else if (video.likes > 0)
                        video.likes--;
                }
                return null;
            }
            case "setIncreaseVideoView": {
                Video video = find(text(params.get("video_id")));
                if (video != null) {
                    if ("popular".equals(text(params.get("type"))))
                        video.popularViews++;
                    else
                        video.views++;
                }
                return null;
            }
            default:
                return new ArrayList<>();
        }
    }

    private Video find(String id) {
        for (Video video : videos) {
            if (video.id.equals(id))
                return video;
        }
        return null;
    }

    /** sort_by: new_to_old (default), old_to_new, popular_asc, popular_desc; popularity is views + popular views. */
    private static List<Video> sorted(List<Video> list, String sortBy) {
        Comparator<Video> byDate = Comparator.comparing((Video v) -> v.date).thenComparingInt(v -> Integer.parseInt(v.id));
        Comparator<Video> byViews = Comparator.comparingInt(Video::totalViews).thenComparingInt(v -> Integer.parseInt(v.id));
        Comparator<Video> order;
        switch (sortBy) {
            case "old_to_new":
                order = byDate;
                break;
            case "popular_asc":
                order = byViews;
                break;
            case "popular_desc":
                order = byViews.reversed();
                break;
            default:
                order = byDate.reversed();
        }
        List<Video> copy = new ArrayList<>(list);
        copy.sort(order);
        return copy;
    }

    /**
     * Videos whose title has a word beginning with any word of the keyword (case-insensitive), the
     * ones matching more words first, then newest first. An empty keyword matches nothing.
     */
    private List<Video> search(String keyword) {
        String[] wanted = words(keyword);
        Map<Video, Integer> hits = new HashMap<>();
        List<Video> found = new ArrayList<>();
        for (Video video : sorted(videos, "new_to_old")) {
            int count = 0;
            for (String titleWord : words(video.title)) {
                for (String w : wanted) {
                    if (titleWord.startsWith(w)) {
                        count++;
                        break;
                    }
                }
            }
            if (count > 0) {
                hits.put(video, count);
                found.add(video);
            }
        }
        found.sort(Comparator.comparingInt((Video v) -> hits.get(v)).reversed());
        return found;
    }

    private static String[] words(String text) {
        String trimmed = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
    }

    private List<Object> page(List<Video> list, int start) {
        List<Object> result = new ArrayList<>();
        for (int i = start; i < list.size() && i < start + PAGE_SIZE; i++)
            result.add(toJson(list.get(i)));
        return result;
    }

    private Map<String, String> toJson(Video video) {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("video_id", video.id);
        json.put("video_title", video.title);
        json.put("video_thumb", video.thumb);
        json.put("video_url", video.url);
        json.put("video_thumb_new", "");
        json.put("video_url_new", "");
        json.put("category_id", video.categoryId);
        String categoryName = "";
        for (Map<String, String> category : categories) {
            if (category.get("category_id").equals(video.categoryId))
                categoryName = category.get("category_name");
        }
        json.put("category_name", categoryName);
        json.put("video_views", String.valueOf(video.views));
        json.put("video_popular_views", String.valueOf(video.popularViews));
        json.put("total_like", String.valueOf(video.likes));
        json.put("video_date", video.date);
        return json;
    }

    private static String text(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d))
                return String.valueOf((long) d);
        }
        return value.toString();
    }

    private static int toInt(Object value, int fallback) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            return Integer.parseInt(text(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- HTTP side ----

    private void startHttp(int httpPort) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        httpServer.createContext("/", this::serveFile);
        httpExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "status-stub-http");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(httpExecutor);
        httpServer.start();
        this.httpPort = httpServer.getAddress().getPort();
    }

    /** GET and HEAD of a file under dataDir, with Content-Length; a single "Range: bytes=a-b" gets 206. */
    private void serveFile(HttpExchange exchange) throws IOException {
        try (InputStream ignored = exchange.getRequestBody()) {
            String method = exchange.getRequestMethod();
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            File file = new File(dataDir, path).getCanonicalFile();
            if (verbose)
                System.out.println("<- HTTP " + method + " " + path);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, "method not allowed");
                return;
            }
            if (!file.getPath().startsWith(dataDir.getPath() + File.separator) || !file.isFile()) {
                send(exchange, 404, "not found");
                return;
            }
            long length = file.length();
            long from = 0, to = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
                String[] parts = range.substring(6).split("-", -1);
                if (parts[0].isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(parts[1]));
                } else {
                    from = Long.parseLong(parts[0]);
                    if (!parts[1].isEmpty())
                        to = Math.min(to, Long.parseLong(parts[1]));
                }
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    send(exchange, 416, "range not satisfiable");
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            long count = to - from + 1;
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(status, count);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(from);
                byte[] buffer = new byte[8192];
                while (count > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (n < 0)
                        break;
                    out.write(buffer, 0, n);
                    count -= n;
                }
            }
        } catch (IOException e) {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png"))
            return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            return "image/jpeg";
        if (lower.endsWith(".mp4"))
            return "video/mp4";
        if (lower.endsWith(".json"))
            return "application/json";
        return "application/octet-stream";
    }

    /** Arguments: [port (default 3002)] [data folder (default stubs/server/data)]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3002;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StatusServer server = start(port, dataDir);
        server.setVerbose(true);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Status server stub running");
        System.out.println("socket URL: " + server.getSocketUrl());
        System.out.println("base URL:   " + server.getBaseUrl());
        System.out.println("data:       " + server.getDataDir());
        new CountDownLatch(1).await();
    }
}
