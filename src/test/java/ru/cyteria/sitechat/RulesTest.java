package ru.cyteria.sitechat;

import static org.junit.Assert.*;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.cyteria.sitechat.keystore.AndroidKeyStoreStandIn;

/** The rules that ApiClient, ChatTimestamps and SecretStore carry. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static String refusal(String url, String key) {
        try { new ApiClient(url, key); return null; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void apiClientRefusesBadAddressAndEmptyKey() throws Exception {
        assertTrue(refusal("chat.example.ru", "k").contains("адрес"));
        assertTrue(refusal("ftp://chat.example.ru", "k").contains("адрес"));
        assertEquals("Введите ключ оператора", refusal("https://chat.example.ru", "  "));
        assertEquals("https://chat.example.ru", new ApiClient(" https://chat.example.ru/ ", "k").baseUrl);
    }

    @Test public void apiClientTurnsNon2xxIntoHttpErrorWithServerText() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean authorized = "Bearer right".equals(exchange.getRequestHeaders().getFirst("Authorization")), plain = exchange.getRequestURI().getPath().equals("/plain");
            byte[] body = (authorized ? "{\"ok\":true}" : plain ? "oops" : "{\"error\":\"Неверный ключ\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(authorized ? 200 : plain ? 500 : 401, body.length);
            exchange.getResponseBody().write(body); exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertTrue(new ApiClient(base, "right").post("/x", new JSONObject().put("a", 1)).getBoolean("ok"));
            try { new ApiClient(base, "wrong").get("/x"); fail(); } catch (ApiClient.HttpError e) { assertEquals(401, e.status); assertEquals("Неверный ключ", e.getMessage()); }
            try { new ApiClient(base, "wrong").get("/plain"); fail(); } catch (ApiClient.HttpError e) { assertEquals(500, e.status); assertTrue(e.getMessage().contains("500")); }
        } finally { server.stop(0); }
    }

    @Test public void chatTimestampsGiveNullForZeroAndSplitDaysAtLocalMidnight() {
        ZoneId zone = ZoneId.of("Europe/Moscow");
        ChatTimestamps times = new ChatTimestamps(zone);
        assertNull(times.at(0));
        long before = ZonedDateTime.of(2026, 3, 1, 23, 59, 0, 0, zone).toInstant().toEpochMilli();
        ChatTimestamps.Stamp late = times.at(before), early = times.at(before + 120_000);
        assertEquals("23:59", late.time);
        assertEquals("00:01", early.time);
        assertTrue(early.startsDayAfter(late.day));
        assertFalse(late.startsDayAfter(early.day));
        assertTrue(late.startsDayAfter(null));
        assertNotEquals(late.date, early.date);
        assertEquals("20:59", new ChatTimestamps(ZoneId.of("UTC")).at(before).time);
    }

    @Test public void secretStoreKeepsOnlyCiphertextAndClears() throws Exception {
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        SecretStore store = new SecretStore(context), drafts = new SecretStore(context, "drafts");
        assertEquals("", store.read());
        store.save("{\"key\":\"секрет-оператора\"}");
        drafts.save("черновик");
        assertEquals("{\"key\":\"секрет-оператора\"}", store.read());
        assertEquals("черновик", drafts.read());
        for (String name : new String[]{"flex_secret_credentials", "flex_secret_drafts"})
            for (Object value : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().values()) {
                assertFalse(value.toString().contains("секрет"));
                assertFalse(value.toString().contains("черновик"));
            }
        store.clear();
        assertEquals("", store.read());
        assertEquals("черновик", drafts.read());
    }
}
