/*
 * Stand-in for the app's backend (it can't be had): a small HTTP server on 127.0.0.1.
 * GET  Api/GetConfInfos  answers the version info read, at each call, from a properties file
 *                        (code, versionCode, sourceUrl, forceUpdate);
 * POST Api/Upload        stores the multipart part "file" in a folder and answers its URL;
 * GET  files/<name>      serves a stored file back.
 */
package com.ixvenor.hlc.server.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class StubBackend {

    private final HttpServer server;

    public StubBackend(final File versionFile, final File uploadDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Api/GetConfInfos", exchange -> {
            Properties version = new Properties();
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(versionFile), StandardCharsets.UTF_8)) {
                version.load(reader);
            }
            Map<String, String> data = new HashMap<>();
            for (String key : new String[]{"versionCode", "sourceUrl", "forceUpdate"}) {
                data.put(key, version.getProperty(key));
            }
            answer(exchange, 200, json(version.getProperty("code"), data));
        });
        server.createContext("/Api/Upload", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
            int name = indexOf(body, "filename=\"".getBytes(StandardCharsets.UTF_8), 0) + 10;
            int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), name) + 4;
            int end = indexOf(body, boundary, start);
            if (name < 10 || start < 4 || end < 0) {
                answer(exchange, 400, json("4000", null));
                return;
            }
            String fileName = UUID.randomUUID() + "-" + new String(body, name, indexOf(body, new byte[]{'"'}, name) - name, StandardCharsets.UTF_8);
            uploadDir.mkdirs();
            Files.write(new File(uploadDir, fileName).toPath(), Arrays.copyOfRange(body, start, end));
            answer(exchange, 200, json("2000", url() + "files/" + fileName));
        });
        server.createContext("/files/", exchange -> {
            File file = new File(uploadDir, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    /**
     * @return the base URL, ending in /
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] json(String code, Object data) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        answer.put("data", data);
        return new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        search:
        for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }
}
