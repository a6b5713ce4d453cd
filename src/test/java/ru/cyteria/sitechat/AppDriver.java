package ru.cyteria.sitechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import ru.cyteria.sitechat.keystore.AndroidKeyStoreStandIn;
import ru.cyteria.sitechat.server.OperatorApiStandIn;

/** Runs the app as its user would, against the operator API stand-in. */
final class AppDriver {
    final OperatorApiStandIn server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    AppDriver(JSONObject seed) throws Exception { AndroidKeyStoreStandIn.install(); server = new OperatorApiStandIn(seed); }

    AppDriver() throws Exception { this(OperatorApiStandIn.seed()); }

    MainActivity launch(Intent intent) { controller = Robolectric.buildActivity(MainActivity.class, intent).setup(); return activity = controller.get(); }

    /** Launches the app, connects it to the stand-in and waits for the inbox. */
    AppDriver connected() {
        launch(null);
        connect(server.baseUrl(), server.key());
        waitFor(() -> shows("Соединение установлено"));
        return this;
    }

    void connect(String url, String key) {
        List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(url);
        fields.get(1).setText(key);
        click("Подключить сайт");
    }

    /** Also waits out PushManager's running sync, whose static state outlives the test. */
    void close() {
        if (controller != null) controller.pause().stop().destroy();
        waitFor(() -> { try { java.lang.reflect.Field syncing = PushManager.class.getDeclaredField("syncing"); syncing.setAccessible(true); return !syncing.getBoolean(null); } catch (Exception e) { throw new AssertionError(e); } });
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("Не дождались; на экране: " + texts());
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) if (view.getText().length() > 0) out.add(view.getText().toString());
        return out;
    }

    boolean shows(String text) { for (String shown : texts()) if (shown.contains(text)) return true; return false; }

    /** The last view on screen (or in the given root) whose text or description is exactly this. */
    static TextView find(View root, String text) {
        TextView found = null;
        for (TextView view : views(root, TextView.class)) if (text.equals(view.getText().toString()) || text.equals(String.valueOf(view.getContentDescription()))) found = view;
        assertNotNull("Нет на экране: " + text, found);
        return found;
    }

    TextView find(String text) { return find(activity.getWindow().getDecorView(), text); }

    void click(String text) { assertTrue(find(text).performClick()); shadowOf(Looper.getMainLooper()).idle(); }

    /** Clicks the row of the conversation with this name and waits for its messages. */
    void open(String name) {
        ((View) find(name).getParent().getParent().getParent()).performClick();
        waitFor(() -> shows("Обновлено в"));
    }

    AlertDialog dialog() { shadowOf(Looper.getMainLooper()).idle(); return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    void press(AlertDialog dialog, int button) { assertTrue(dialog.getButton(button).performClick()); shadowOf(Looper.getMainLooper()).idle(); }

    void choose(int item) { shadowOf(dialog()).clickOnItem(item); shadowOf(Looper.getMainLooper()).idle(); }

    EditText composer() {
        for (EditText field : views(activity.getWindow().getDecorView(), EditText.class)) if ("Введите ответ…".contentEquals(field.getHint())) return field;
        throw new AssertionError("Нет поля ответа");
    }
}
