/*
 * Talks to the chat server's operator API over HttpURLConnection: JSON bodies in and out, the
 * operator key as a Bearer token, and a non-2xx reply turned into HttpError with the server's
 * "error" text. Calls block, so they run on the callers' background executors.
 */
package ru.cyteria.sitechat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Клиент API оператора: адрес сервера без завершающего слеша и ключ оператора. */
final class ApiClient {
    /** A reply outside 2xx; the message is the server's "error" text when it sent one. */
    static final class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    final String baseUrl;
    private final String key;

    /** Refuses at once an address that is not http(s) with a host, and an empty key. */
    ApiClient(String baseUrl, String key) throws Exception {
        String url = baseUrl == null ? "" : baseUrl.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        URI uri = null;
        try { uri = new URI(url); } catch (Exception ignored) {}
        String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http") || uri.getHost() == null || uri.getHost().isEmpty())
            throw new Exception("Проверьте адрес сервера: например, https://chat.example.ru");
        if (key == null || key.trim().isEmpty()) throw new Exception("Введите ключ оператора");
        this.baseUrl = url;
        this.key = key.trim();
    }

    static String query(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }

    JSONObject get(String path) throws Exception { return request("GET", path, null); }
    JSONObject post(String path, JSONObject body) throws Exception { return request("POST", path, body); }
    JSONObject put(String path, JSONObject body) throws Exception { return request("PUT", path, body); }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Authorization", "Bearer " + key);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status > 299) {
                String error = "";
                try { error = new JSONObject(text).optString("error"); } catch (Exception ignored) {}
                throw new HttpError(status, error.isEmpty() ? "Сервер ответил ошибкой " + status : error);
            }
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally { connection.disconnect(); }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0;) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
