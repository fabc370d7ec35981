/*
 * Stand-in for the scanner server, which cannot be reached here, on the JDK's own HTTP server.
 * It answers the three endpoints that HttpUtils calls:
 * - userFeatures, the licence check: it refuses every key, answering without "data";
 * - upload: stores the multipart field "file" in the folder under its own file name;
 * - uploadCallback: records the "fileUris" it is sent in the folder, a line each in fileUris.txt.
 * Start: java -cp target/pts-scanner.jar com.alibaba.pts.scan.server.ScannerServer <port> <folder>
 */
package com.alibaba.pts.scan.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ScannerServer {

    private static final Pattern FILE_PART = Pattern.compile("\\bname=\"file\"; filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("scanner server stand-in on http://127.0.0.1:" + args[0] + ", folder " + args[1]);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gw/api/v1/scanner/userFeatures", exchange -> {
            System.out.println("userFeatures x-pts-licenseKey=" + exchange.getRequestHeaders().getFirst("x-pts-licenseKey"));
            answer(exchange, 403, "message", "licenseKey refused");
        });
        server.createContext("/gw/api/v1/scanner/upload", exchange -> {
            String stored = storeFilePart(exchange, folder);
            System.out.println("upload stored " + stored);
            if (stored == null) {
                answer(exchange, 400, "message", "multipart field file missing");
            } else {
                answer(exchange, 200, "data", stored);
            }
        });
        server.createContext("/gw/api/v1/scanner/uploadCallback", exchange -> {
            String fileUris = formField(exchange, "fileUris");
            System.out.println("uploadCallback fileUris=" + fileUris);
            if (fileUris == null) {
                answer(exchange, 400, "message", "form field fileUris missing");
            } else {
                FileUtils.writeStringToFile(new File(folder, "fileUris.txt"), fileUris + "\n", StandardCharsets.UTF_8, true);
                answer(exchange, 200, "data", fileUris);
            }
        });
        server.start();
        return server;
    }

    /**
     * Saves the part named "file" of a multipart body; returns its file name, or null without it.
     */
    private static String storeFilePart(HttpExchange exchange, File folder) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the content goes back to the same bytes
        String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher matcher = FILE_PART.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (matcher.find()) {
                String name = new File(matcher.group(1)).getName();
                String content = part.substring(headerEnd + 4, part.length() - 2);
                FileUtils.writeByteArrayToFile(new File(folder, name), content.getBytes(StandardCharsets.ISO_8859_1));
                return name;
            }
        }
        return null;
    }

    private static String formField(HttpExchange exchange, String key) throws IOException {
        String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String key, String value) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("code", String.valueOf(code));
        json.addProperty(key, value);
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
