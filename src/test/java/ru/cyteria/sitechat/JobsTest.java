package ru.cyteria.sitechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import ru.cyteria.sitechat.server.OperatorApiStandIn;

/** Jobs 1 to 16 through MainActivity against the operator API stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final String ANNA = "0c8f3a52-6a0e-4c1b-9a4e-2b1f6d0a7e11", BORIS = "1d2e4b63-7b1f-4d2c-8b5f-3c2a7e1b8f22", VERA = "2e3f5c74-8c2a-4e3d-9c6a-4d3b8f2c9a33";
    AppDriver app;

    @After public void close() { if (app != null) app.close(); }

    @Test public void job01ConnectStoresEncryptedCredentialsAndOpensInbox() throws Exception {
        app = new AppDriver().connected();
        assertTrue(app.shows("Анна") && app.shows("Борис") && app.shows("Дина"));
        assertEquals(app.server.key(), new JSONObject(new SecretStore(app.activity).read()).getString("key"));
    }

    @Test public void job02InboxSegmentsBadgeTabReloadAndPoll() throws Exception {
        app = new AppDriver().connected();
        assertTrue(app.shows("Ждут ответ  3"));
        assertFalse(app.shows("Вера"));
        app.click("Все");
        assertTrue(app.shows("Вера Смирнова") && !app.shows("Глеб"));
        app.click("Архив");
        assertTrue(app.shows("Глеб") && !app.shows("Анна"));
        app.click("Все");
        app.server.visitorWrites(VERA, "Можно перенести запись?");
        app.click("Диалоги");
        app.waitFor(() -> app.shows("Можно перенести запись?"));
        app.server.visitorWrites(VERA, "Ответьте, пожалуйста");
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        app.waitFor(() -> app.shows("Ответьте, пожалуйста"));
    }

    @Test public void job03HostFilter() throws Exception {
        app = new AppDriver().connected();
        app.click("Сайты");
        app.choose(1);
        assertTrue(app.shows("clinic.example  ▾") && app.shows("Дина"));
        assertFalse(app.shows("Анна") || app.shows("Борис"));
    }

    @Test public void job04QueueFilter() throws Exception {
        app = new AppDriver().connected();
        app.click("Очередь  ▾");
        app.choose(2);
        app.waitFor(() -> app.shows("Обновлено в"));
        assertTrue(app.shows("В работе  ▾") && app.shows("Борис"));
        assertFalse(app.shows("Анна") || app.shows("Дина"));
    }

    @Test public void job05SearchAndClear() throws Exception {
        app = new AppDriver().connected();
        app.click("Поиск");
        AlertDialog dialog = app.dialog();
        AppDriver.views(shadowOf(dialog).getView(), EditText.class).get(0).setText("доставка");
        app.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.shows("Борис") && !app.shows("Анна"));
        app.click("Поиск: доставка  ×");
        assertTrue(app.shows("Анна"));
    }

    @Test public void job06OpenChatShowsDividerAndSendsReadMark() throws Exception {
        app = new AppDriver().connected();
        app.open("Борис");
        assertTrue(app.shows("Уточню стоимость и напишу.") && app.shows("Сколько стоит доставка?") && app.shows("ПОСЕТИТЕЛЬ") && app.shows("АВТООТВЕТ"));
        long at = app.server.conversation(BORIS).getLong("lastMessageAt");
        assertTrue(app.shows(new ChatTimestamps(java.time.ZoneId.systemDefault()).at(at).date));
        waitUntilRead(BORIS);
    }

    /** Waits for the read mark the app sends after loading a chat. */
    void waitUntilRead(String id) { app.waitFor(() -> { try { return app.server.conversation(id).getInt("unreadCount") == 0; } catch (Exception e) { return false; } }); }

    static int count(JSONArray messages, String text) throws Exception { int n = 0; for (int i = 0; i < messages.length(); i++) if (text.equals(messages.getJSONObject(i).getString("text"))) n++; return n; }

    @Test public void job07SendStoresReplyOnce() throws Exception {
        app = new AppDriver().connected();
        app.open("Анна");
        app.composer().setText("Да, можно картой.");
        app.click("Отправить ответ");
        app.waitFor(() -> app.shows("Ответ отправлен"));
        assertEquals(1, count(app.server.conversation(ANNA).getJSONArray("messages"), "Да, можно картой."));
        assertEquals("", app.composer().getText().toString());
    }

    @Test public void job08DraftSurvivesRestart() throws Exception {
        app = new AppDriver().connected();
        app.open("Анна");
        app.composer().setText("Черновик ответа");
        app.controller.pause().stop().destroy();
        app.launch(null);
        app.waitFor(() -> app.shows("Анна"));
        app.open("Анна");
        assertEquals("Черновик ответа", app.composer().getText().toString());
    }

    @Test public void job09ChangeStage() throws Exception {
        app = new AppDriver().connected();
        app.open("Анна");
        app.click("Новый ▾");
        app.choose(1);
        app.waitFor(() -> app.shows("Сохранено"));
        assertEquals("in_progress", app.server.conversation(ANNA).getString("queueStatus"));
        assertTrue(app.shows("В работе ▾"));
    }

    @Test public void job10EditLead() throws Exception {
        app = new AppDriver().connected();
        app.click("Все");
        app.open("Вера Смирнова");
        app.click("Карточка клиента");
        AlertDialog card = app.dialog();
        AppDriver.find(shadowOf(card).getView(), "Телефон").setText("+7 900 000-00-00");
        AppDriver.find(shadowOf(card).getView(), "Записался ▾").performClick();
        app.choose(2);
        app.press(card, AlertDialog.BUTTON_POSITIVE);
        app.waitFor(() -> !card.isShowing());
        JSONObject lead = app.server.conversation(VERA).getJSONObject("lead");
        assertEquals("+7 900 000-00-00", lead.getString("phone"));
        assertEquals("sold", lead.getString("outcome"));
        assertEquals("Вера Смирнова", lead.getString("name"));
    }

    @Test public void job11InsertTemplate() throws Exception {
        app = new AppDriver().connected();
        app.open("Анна");
        app.click("Шаблоны");
        app.waitFor(() -> app.dialog() != null && app.dialog().isShowing());
        app.choose(0);
        assertEquals("Здравствуйте! Чем могу помочь?", app.composer().getText().toString());
    }

    void openTools() {
        app.click("Настройки");
        app.click("Автоответчик, шаблоны и напоминания");
        app.waitFor(() -> app.shows("Сохранить настройки"));
    }

    @Test public void job12SaveAutomationSettings() throws Exception {
        app = new AppDriver().connected();
        openTools();
        ((EditText) app.find("Минуты")).setText("30");
        app.click("+ Добавить шаблон");
        ((EditText) app.find("Название шаблона")).setText("Прощание");
        ((EditText) app.find("Текст ответа")).setText("Хорошего дня!");
        app.click("Сохранить настройки");
        app.waitFor(() -> app.shows("Настройки сохранены"));
        JSONObject saved = app.server.settings();
        assertEquals(30, saved.getInt("reminderMinutes"));
        assertEquals("Хорошего дня!", saved.getJSONArray("templates").getJSONObject(2).getString("text"));
        assertEquals(2, saved.getJSONArray("rules").length());
    }

    @Test public void job13AnalyticsForPeriods() throws Exception {
        JSONObject seed = OperatorApiStandIn.seed();
        seed.getJSONArray("conversations").put(new JSONObject().put("id", "5b6c8fa7-1f5d-4b6a-8f9d-7a6e1c5f2d66").put("name", "Егор").put("status", "closed")
                .put("queueStatus", "new").put("pageUrl", "https://shop.example/").put("minutesAgo", 28_800).put("messages", new JSONArray()
                .put(new JSONObject().put("role", "visitor").put("text", "Где вы находитесь?").put("minutesAgo", 28_800))));
        app = new AppDriver(seed).connected();
        app.click("Аналитика");
        app.waitFor(() -> app.shows("Сайт: site-demo ▾"));
        assertEquals("5", metric("Новые чаты"));
        assertEquals("2", metric("Без ответа оператора"));
        assertEquals("5 мин 0 сек", metric("Типичное время первого ответа"));
        assertEquals("1", metric("Записался"));
        assertEquals("1", metric("Где вы находитесь?"));
        app.click("30 дней");
        app.waitFor(() -> app.shows("Новые чаты"));
        assertEquals("6", metric("Новые чаты"));
        assertEquals("2", metric("Где вы находитесь?"));
    }

    String metric(String label) {
        android.view.ViewGroup card = (android.view.ViewGroup) app.find(label).getParent();
        return ((android.widget.TextView) card.getChildAt(1)).getText().toString();
    }

    @Test public void job14OpenPageLink() throws Exception {
        app = new AppDriver().connected();
        app.open("Анна");
        app.click("Каталог  ↗");
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://shop.example/catalog", started.getDataString());
    }

    @Test public void job15BackNavigation() throws Exception {
        app = new AppDriver().connected();
        app.open("Анна");
        app.activity.onBackPressed();
        assertTrue(app.shows("Поиск"));
        openTools();
        app.activity.onBackPressed();
        assertTrue(app.shows("Подключить сайт"));
        app.activity.onBackPressed();
        assertTrue(app.shows("Поиск"));
        app.click("Аналитика");
        app.activity.onBackPressed();
        assertTrue(app.shows("Поиск"));
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test public void job16DeleteConnection() throws Exception {
        app = new AppDriver().connected();
        app.click("Настройки");
        app.click("Удалить подключение с устройства");
        app.press(app.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("", new SecretStore(app.activity).read());
        assertFalse(app.shows("Удалить подключение с устройства"));
        app.controller.pause().stop().destroy();
        app.launch(null);
        assertTrue(app.shows("Подключить сайт"));
    }

    @Test public void connectRefusesBadAddressEmptyKeyAndShowsWrongKeyError() throws Exception {
        app = new AppDriver();
        app.launch(null);
        app.connect("chat.example", "key");
        assertTrue(app.shows("Проверьте адрес сервера"));
        app.connect(app.server.baseUrl(), " ");
        assertTrue(app.shows("Введите ключ оператора"));
        app.connect(app.server.baseUrl(), "wrong-key");
        app.waitFor(() -> app.shows("Неверный ключ оператора"));
        assertEquals("", new SecretStore(app.activity).read());
    }

    @Test public void sendToClosedChatIsRefused() throws Exception {
        app = new AppDriver().connected();
        app.click("Архив");
        app.open("Глеб");
        app.composer().setText("Ещё вопрос?");
        app.click("Отправить ответ");
        assertEquals("Сначала смените статус закрытого диалога", ShadowToast.getTextOfLatestToast());
        assertEquals(2, app.server.conversation("3f4a6d85-9d3b-4f4e-8d7b-5e4c9a3d0b44").getJSONArray("messages").length());
    }

    @Test public void stageChangeFallsBackToStatusEndpointOn404() throws Exception {
        JSONObject[] posted = new JSONObject[1];
        HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        old.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), reply;
            int status = 200;
            try {
                JSONObject chat = new JSONObject().put("id", ANNA).put("name", "Анна").put("status", posted[0] == null ? "open" : posted[0].getString("status"));
                if (path.endsWith("/conversations")) reply = new JSONObject().put("conversations", new JSONArray().put(chat)).toString();
                else if (path.endsWith("/messages")) reply = new JSONObject().put("conversation", chat).put("messages", new JSONArray()).put("cursor", 0).toString();
                else if (path.endsWith("/status")) { posted[0] = new JSONObject(body); reply = new JSONObject().put("conversation", chat.put("status", posted[0].getString("status"))).toString(); }
                else { status = 404; reply = "{\"error\":\"Не найдено\"}"; }
            } catch (Exception e) { throw new RuntimeException(e); }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length); exchange.getResponseBody().write(bytes); exchange.close();
        });
        old.start();
        try {
            app = new AppDriver();
            app.launch(null);
            app.connect("http://127.0.0.1:" + old.getAddress().getPort(), "key");
            app.waitFor(() -> app.shows("Соединение установлено"));
            app.open("Анна");
            app.click("Новый ▾");
            app.choose(3);
            app.waitFor(() -> app.shows("Сохранено"));
            assertEquals("closed", posted[0].getString("status"));
            assertEquals(ANNA, posted[0].getString("conversationId"));
            assertTrue(app.shows("Закрыт ▾"));
        } finally { old.stop(0); }
    }

    @Test public void settingsValidationKeepsServerSettings() throws Exception {
        app = new AppDriver().connected();
        openTools();
        EditText minutes = (EditText) app.find("Минуты");
        minutes.setText("0");
        app.click("Сохранить настройки");
        assertEquals("Введите число от 1 до 1440", minutes.getError().toString());
        minutes.setText("20");
        app.click("+ Добавить вопрос и ответ");
        ((EditText) app.find("Вопрос")).setText("Есть парковка?");
        app.click("Сохранить настройки");
        assertTrue(app.shows("Заполните обе части правила или шаблона"));
        for (int i = 0; i < 3; i++) AppDriver.views(app.activity.getWindow().getDecorView(), android.widget.TextView.class).stream().filter(v -> v.getText().toString().equals("Удалить")).findFirst().get().performClick();
        assertFalse(app.shows("Есть парковка?"));
        assertTrue(AppDriver.views(app.activity.getWindow().getDecorView(), Switch.class).get(0).isChecked());
        app.click("Сохранить настройки");
        assertTrue(app.shows("Добавьте хотя бы один вопрос и ответ"));
        assertEquals(15, app.server.settings().getInt("reminderMinutes"));
    }

    @Test public void messagesArePagedPast100() throws Exception {
        app = new AppDriver().connected();
        for (int i = 1; i <= 250; i++) app.server.visitorWrites(ANNA, "Сообщение " + i);
        app.open("Анна");
        assertTrue(app.shows("Показаны последние 200 сообщений") && app.texts().contains("Сообщение 51") && !app.texts().contains("Сообщение 50"));
        waitUntilRead(ANNA);
    }
}
