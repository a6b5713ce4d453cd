package ru.cyteria.sitechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import com.google.firebase.messaging.RemoteMessage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import ru.cyteria.sitechat.server.OperatorApiStandIn;

/** Jobs 17 to 21: push registration, notifications and their taps, through the app as it joins the parts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    AppDriver app;

    @After public void close() { if (app != null) app.close(); }

    static SharedPreferences push() { return RuntimeEnvironment.getApplication().getSharedPreferences("flex_push_v1", Context.MODE_PRIVATE); }

    static NotificationManager notifications() { return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class); }

    /** Connects with notifications allowed, as a user who granted them, and waits for the registration. */
    AppDriver registered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app = new AppDriver().connected();
        app.waitFor(() -> push().getBoolean("registered", false));
        return app;
    }

    Map<String, String> data(String conversationId, String messageId) {
        Map<String, String> data = new HashMap<>();
        data.put("installationId", push().getString("installation", "")); data.put("siteId", "site-demo");
        data.put("conversationId", conversationId); data.put("messageId", messageId);
        return data;
    }

    /** The settings screen's status, as the 4-second poll refreshes it. */
    void seeStatus(String text) { app.waitFor(() -> { ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); return app.shows(text); }); }

    static void deliver(Map<String, String> data) { Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(data)); }

    @Test public void job17SettingsScreenPromptsOnceAndShowsStatus() throws Exception {
        app = new AppDriver().connected();
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(PushManager.PERMISSION_REQUEST, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        app.click("Настройки");
        assertTrue(app.shows("Уведомления отключены в настройках Android"));
        app.click("Настройки уведомлений на телефоне");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.activity.onRequestPermissionsResult(PushManager.PERMISSION_REQUEST, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        seeStatus("Уведомления подключены");
        app.controller.pause().stop().destroy();
        app.launch(null);
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
    }

    @Test public void job18ConnectRegistersDeviceAndDeleteRemovesIt() throws Exception {
        registered();
        assertEquals(push().getString("token", "-"), app.server.devices().get(push().getString("installation", "")));
        app.click("Настройки");
        seeStatus("Уведомления подключены");
        app.click("Удалить подключение с устройства");
        app.press(app.dialog(), AlertDialog.BUTTON_POSITIVE);
        app.waitFor(() -> app.server.devices().isEmpty());
    }

    @Test public void job18AnotherAccountRemovesTheOldDevice() throws Exception {
        registered();
        OperatorApiStandIn other = new OperatorApiStandIn(OperatorApiStandIn.seed());
        try {
            app.click("Настройки");
            app.connect(other.baseUrl(), other.key());
            app.waitFor(() -> app.server.devices().isEmpty() && !other.devices().isEmpty());
        } finally { other.stop(); }
    }

    @Test public void job18PushConfigOffGivesItsStatus() throws Exception {
        JSONObject seed = OperatorApiStandIn.seed();
        seed.getJSONObject("push").put("enabled", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app = new AppDriver(seed).connected();
        app.click("Настройки");
        seeStatus("Уведомления ещё не подключены администратором");
        assertTrue(app.server.devices().isEmpty());
    }

    @Test public void job19PushBecomesNotificationAndItsTapOpensTheChat() throws Exception {
        registered();
        deliver(data(JobsTest.BORIS, "m-1"));
        Notification shown = shadowOf(notifications()).getNotification(JobsTest.BORIS, 23);
        assertEquals("Новое сообщение FLEX", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        app.controller.newIntent(tap);
        app.waitFor(() -> app.shows("Уточню стоимость и напишу."));
        assertTrue(app.shows("Борис") && app.composer().isShown());
    }

    @Test public void job20NewTokenRegistersAgain() throws Exception {
        registered();
        String installation = push().getString("installation", ""), token = push().getString("token", "");
        new ApiClient(app.server.baseUrl(), app.server.key()).post("/v1/operator/devices/remove", new JSONObject().put("installationId", installation).put("token", token));
        assertTrue(app.server.devices().isEmpty());
        Robolectric.setupService(PushService.class).onNewToken("new-token");
        app.waitFor(() -> token.equals(app.server.devices().get(installation)));
    }

    @Test public void job21AppStartCreatesTheChannel() {
        NotificationChannel channel = notifications().getNotificationChannel("flex_messages_v1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test public void receivedShowsNothingForOtherInstallationOrSiteMalformedIdRepeatOrOpenChat() throws Exception {
        registered();
        Map<String, String> other = data(JobsTest.BORIS, "m-1");
        other.put("installationId", "another");
        deliver(other);
        other = data(JobsTest.BORIS, "m-2");
        other.put("siteId", "another-site");
        deliver(other);
        deliver(data("bad id", "m-3"));
        deliver(data(JobsTest.BORIS, "m-4\nx"));
        assertEquals(0, shadowOf(notifications()).size());
        deliver(data(JobsTest.BORIS, "m-5"));
        notifications().cancelAll();
        deliver(data(JobsTest.BORIS, "m-5"));
        assertEquals(0, shadowOf(notifications()).size());
        app.open("Анна");
        deliver(data(JobsTest.ANNA, "m-6"));
        assertEquals(0, shadowOf(notifications()).size());
    }
}
