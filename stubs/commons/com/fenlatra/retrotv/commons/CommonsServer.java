/*
 * Stand-in for Wikimedia Commons (a server that can't be reached here; see README, "Stand-ins"):
 * an HTTPS server on this machine that answers the MediaWiki search API call the app makes and
 * serves thumbnails at their upload URLs, from a folder of images. Each image NAME.jpg or NAME.png
 * has NAME.properties beside it with its title, license and artist (and optionally a description,
 * and a thumburl that points elsewhere). A search returns the images whose title or description
 * holds every word of the query. The run points commons.wikimedia.org and upload.wikimedia.org at
 * this machine with a hosts file, and trusts the server's certificate made at build time.
 */
package com.fenlatra.retrotv.commons;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommonsServer implements AutoCloseable {
    static final String UPLOAD = "https://upload.wikimedia.org/thumb/";
    private final File folder;
    private final HttpsServer server;

    /** Serves folder on port 443 with the key in keyStore (PKCS12, password "changeit"). */
    public CommonsServer(File folder, File keyStore) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) { keys.load(input, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    @Override public void close() { server.stop(0); }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("commons.wikimedia.org") && path.equals("/w/api.php")) {
                send(exchange, 200, "application/json", search(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("upload.wikimedia.org") && path.startsWith("/thumb/")) {
                File image = new File(folder, new File(path.substring("/thumb/".length())).getName());
                if (!image.isFile()) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, Files.probeContentType(image.toPath()), thumbnail(image, query(exchange.getRequestURI().getRawQuery())));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The generator=search answer in the format version 2 shape, imageinfo with url, mime and extmetadata. */
    private JSONObject search(Map<String, String> query) throws Exception {
        List<String> words = new ArrayList<>();
        // Matching here is a lowercase substring test of every query word against the title plus
        // description, with results in file-name order, and an empty query gives no pages. The
        // real Commons search ranks its results by relevance, so the results and their order can
        // differ.
        for (String word : query.getOrDefault("gsrsearch", "").replace("\"", " ").toLowerCase(Locale.ROOT).split("\\s+")) if (!word.isEmpty()) words.add(word);
        int limit = Integer.parseInt(query.getOrDefault("gsrlimit", "10"));
        int width = Integer.parseInt(query.getOrDefault("iiurlwidth", "0"));
        JSONArray pages = new JSONArray();
        File[] images = folder.listFiles((dir, name) -> name.matches("(?i).+\\.(jpe?g|png)$"));
        if (images == null) images = new File[0];
        Arrays.sort(images);
        for (File image : images) {
            Properties about = new Properties();
            File sidecar = new File(folder, image.getName().replaceFirst("\\.[^.]+$", ".properties"));
            if (sidecar.isFile()) try (InputStream input = new FileInputStream(sidecar)) { about.load(new java.io.InputStreamReader(input, StandardCharsets.UTF_8)); }
            String title = about.getProperty("title", "File:" + image.getName());
            String text = (title + " " + about.getProperty("description", "")).toLowerCase(Locale.ROOT);
            if (words.isEmpty() || !words.stream().allMatch(text::contains) || pages.length() >= limit) continue;
            String file = URLEncoder.encode(image.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            JSONObject meta = new JSONObject();
            if (about.containsKey("license")) meta.put("LicenseShortName", new JSONObject().put("value", about.getProperty("license")));
            if (about.containsKey("artist")) meta.put("Artist", new JSONObject().put("value", about.getProperty("artist")));
            // The thumburl here is the upload URL with a width query parameter that answer()
            // scales by. Real Commons thumbnail URLs carry the width in the path as a px-prefixed
            // file name instead.
            JSONObject info = new JSONObject()
                .put("url", UPLOAD + file)
                .put("thumburl", about.getProperty("thumburl", UPLOAD + file + (width > 0 ? "?width=" + width : "")))
                .put("descriptionurl", "https://commons.wikimedia.org/wiki/" + URLEncoder.encode(title.replace(' ', '_'), StandardCharsets.UTF_8))
                .put("mime", Files.probeContentType(image.toPath()))
                .put("extmetadata", meta);
            // Page ids here count up from 1 within each answer, while real Commons returns each
            // file page's own id.
            pages.put(new JSONObject().put("pageid", pages.length() + 1).put("ns", 6).put("title", title)
                .put("imageinfo", new JSONArray().put(info)));
        }
        JSONObject root = new JSONObject().put("batchcomplete", true);
        if (pages.length() > 0) root.put("query", new JSONObject().put("pages", pages));
        return root;
    }

    /** The image scaled down to the asked width, or as it is when it is narrower or can't be read. */
    private static byte[] thumbnail(File image, Map<String, String> query) throws IOException {
        int width = Integer.parseInt(query.getOrDefault("width", "0"));
        BufferedImage source = ImageIO.read(image);
        if (width <= 0 || source == null || source.getWidth() <= width) return Files.readAllBytes(image.toPath());
        int height = Math.max(1, source.getHeight() * width / source.getWidth());
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, image.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
