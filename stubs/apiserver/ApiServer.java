/*
 * Stand-in for the app's web API script (arappstip.php under /erar/arapp/v1/), served on
 * 127.0.0.1 for runs and tests. Answers are computed from api-data.json beside this file and
 * from the requests received; pictures and pages are made on the fly, files come from a local
 * directory (ar.api.files, by default target/api-files) or else from the placeholders in files/
 * beside this file.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Small HTTP server answering the app's API calls from a JSON data file.
 */
public class ApiServer {

    private static final String ROOT = "/erar/arapp/v1/";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String[] FEEDBACK_FIELDS = {"content", "contact", "phoneid", "image", "os", "version"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final JsonObject data;
    private final Path feedbackFile;
    private final Path filesDir;
    /** The placeholders of the files that api-data.json names. */
    private static final Path SHIPPED_FILES = Paths.get("stubs/apiserver/files");
    private final String base;

    private final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> clicks = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private ApiServer(int port) throws IOException {
        Path dataFile = Paths.get(System.getProperty("ar.api.data", "stubs/apiserver/api-data.json"));
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, JsonObject.class);
        }
        String defaultFeedback = new File(System.getProperty("java.io.tmpdir"), "ar-api-feedback.jsonl").getPath();
        feedbackFile = Paths.get(System.getProperty("ar.api.feedback", defaultFeedback));
        filesDir = Paths.get(System.getProperty("ar.api.files", "target/api-files"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
        server.createContext(ROOT, this::handle); // no executor: one thread handles the requests in turn
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free port). The data file is
     * stubs/apiserver/api-data.json, or the path in system property ar.api.data.
     */
    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer(port);
        api.server.start();
        return api;
    }

    /** Base URL for the app's Retrofit client, ending in /erar/arapp/v1/. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** Fields of each feedback received, in order. */
    public List<Map<String, String>> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    /** Number of click_count calls received for the id. */
    public int clicks(String id) {
        return clicks.getOrDefault(id, 0);
    }

    /** The ac values received (with "&p=N" where given), in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(api.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(ROOT.length());
            String name = path.substring(path.indexOf('/') + 1);
            String html = path.startsWith("page/") ? pageHtml(name) : null;
            Path file = path.startsWith("files/") && name.matches("[\\w-][\\w.-]*") ? file(name) : null;
            if (path.equals("arappstip.php")) {
                handleApi(ex);
            } else if (path.startsWith("pic/") && name.endsWith(".png")) {
                send(ex, 200, "image/png", png(name));
            } else if (html != null) {
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (file != null) {
                String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
                send(ex, 200, type, Files.readAllBytes(file));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The file from the files directory, else its shipped placeholder; null when neither has it. */
    private Path file(String name) {
        for (Path dir : new Path[]{filesDir, SHIPPED_FILES}) {
            if (Files.isRegularFile(dir.resolve(name))) {
                return dir.resolve(name);
            }
        }
        return null;
    }

    /** The API script: dispatches on the "ac" parameter of the query or the form body. */
    private void handleApi(HttpExchange ex) throws IOException {
        Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            params.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String ac = params.get("ac");
        if (ac != null) {
            requests.add(params.containsKey("p") ? ac + "&p=" + params.get("p") : ac);
        }
        JsonObject news = data.getAsJsonObject("news");
        JsonElement answer;
        switch (ac == null ? "" : ac) {
            case "index":
            case "start_ad":
            case "softupdate":
                answer = success(data.get(ac));
                break;
            case "news":
                // The ad, recent and hot entries come with the first page only; later pages hold
                // articles alone, which the app appends.
                JsonObject result = new JsonObject();
                if (pageNumber(params.get("p")) == 1) {
                    result.add("ad", news.get("ad"));
                    result.add("recent", withClicks(news.getAsJsonArray("recent")));
                    result.add("hot", withClicks(news.getAsJsonArray("hot")));
                }
                result.add("list", withClicks(page(news.getAsJsonArray("list"), params.get("p"), 10)));
                answer = success(result);
                break;
            case "click_count":
                answer = clickCount(params.get("id"));
                break;
            case "discovery":
                answer = success(page(data.getAsJsonArray("discovery"), params.get("p"), 5));
                break;
            case "feedback":
                answer = feedback(params);
                break;
            default:
                send(ex, 404, JSON, json(fail()));
                return;
        }
        send(ex, 200, JSON, json(answer));
    }

    private JsonElement clickCount(String id) {
        if (id == null || id.isEmpty()) {
            return fail();
        }
        int count = clicks.merge(id, 1, Integer::sum);
        int baseCount = 0;
        for (String key : new String[] {"list", "recent", "hot"}) {
            for (JsonElement item : data.getAsJsonObject("news").getAsJsonArray(key)) {
                if (baseCount == 0 && id.equals(item.getAsJsonObject().get("id").getAsString())) {
                    baseCount = item.getAsJsonObject().get("click").getAsInt();
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("click", String.valueOf(baseCount + count));
        return success(result);
    }

    /** Stores a feedback in memory and appends it as one JSON line to the feedback file. */
    private JsonElement feedback(Map<String, String> params) throws IOException {
        String content = params.get("content");
        if (content == null || content.trim().isEmpty()) {
            return fail();
        }
        Map<String, String> entry = new LinkedHashMap<>();
        for (String field : FEEDBACK_FIELDS) {
            if (params.containsKey(field)) {
                entry.put(field, params.get(field));
            }
        }
        feedbacks.add(Collections.unmodifiableMap(entry));
        Files.createDirectories(feedbackFile.toAbsolutePath().getParent());
        Files.write(feedbackFile, (gson.toJson(entry) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        JsonArray ok = new JsonArray();
        ok.add("success");
        return success(ok);
    }

    /** Copies of the items with "click" raised by the clicks counted for their ids. */
    private JsonArray withClicks(JsonArray items) {
        JsonArray out = new JsonArray();
        for (JsonElement item : items) {
            JsonObject copy = item.getAsJsonObject().deepCopy();
            int count = copy.get("click").getAsInt() + clicks(copy.get("id").getAsString());
            copy.addProperty("click", String.valueOf(count));
            out.add(copy);
        }
        return out;
    }

    /** The page number p, from 1; missing or bad means 1. */
    private static int pageNumber(String p) {
        return p != null && p.matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(p)) : 1;
    }

    /** Page p of the items, size a page. */
    private static JsonArray page(JsonArray items, String p, int size) {
        int n = pageNumber(p);
        JsonArray out = new JsonArray();
        for (int i = (n - 1) * size; i < Math.min(items.size(), n * size); i++) {
            out.add(items.get(i));
        }
        return out;
    }

    /** A small solid PNG whose colour comes from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0xffffff) | 0x404040;
        for (int i = 0; i < 64 * 48; i++) {
            img.setRGB(i % 64, i / 64, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A tiny page "name.html": from the data's "pages" entry of that name, else titled after the
     * data entry linking to it; null if neither.
     */
    private String pageHtml(String name) {
        JsonObject pages = data.getAsJsonObject("pages");
        JsonObject page = pages != null && pages.has(name) ? pages.getAsJsonObject(name) : null;
        String title = page != null ? page.get("title").getAsString() : findTitle(data, "{base}page/" + name);
        if (title == null || !name.endsWith(".html")) {
            return null;
        }
        title = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String video = page != null && page.has("video")
                ? "<video src=\"" + page.get("video").getAsString() + "\" controls></video>\n" : "";
        return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                + "<body><h1>" + title + "</h1>\n" + video + "</body></html>\n").replace("{base}", base);
    }

    /** Title of the first object in the data whose url is the given one, or null. */
    private static String findTitle(JsonElement el, String url) {
        JsonObject obj = el.isJsonObject() ? el.getAsJsonObject() : null;
        if (obj != null && obj.has("title") && obj.has("url") && url.equals(obj.get("url").getAsString())) {
            return obj.get("title").getAsString();
        }
        List<JsonElement> children = new ArrayList<>();
        if (obj != null) {
            obj.entrySet().forEach(entry -> children.add(entry.getValue()));
        } else if (el.isJsonArray()) {
            el.getAsJsonArray().forEach(children::add);
        }
        for (JsonElement child : children) {
            String found = findTitle(child, url);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JsonObject answer(String code, String text, JsonElement result) {
        JsonObject obj = new JsonObject();
        obj.addProperty("code", code);
        obj.addProperty("codetext", text);
        obj.add("result", result);
        return obj;
    }

    private static JsonObject success(JsonElement result) {
        return answer("0", "success", result);
    }

    private static JsonObject fail() {
        JsonArray result = new JsonArray();
        result.add("fail");
        return answer("1", "fail", result);
    }

    /** The JSON text with the {base} placeholder replaced by this server's base URL. */
    private byte[] json(JsonElement el) {
        return gson.toJson(el).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the answer; a HEAD request gets the headers and Content-Length only. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Decodes "a=1&b=2" (query or form body) as UTF-8. */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
