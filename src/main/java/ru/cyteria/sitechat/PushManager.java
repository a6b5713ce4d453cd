/*
 * Keeps this device registered for push messages of the currently stored account and turns
 * incoming push data into system notifications. sync runs on a single background executor. It
 * resets preferences when the account hash changes, fetches the push config, stores the Firebase
 * settings, initializes Firebase and then hands the token to register. GENERATION, bumped by
 * disconnect, invalidates in-flight work, and each write is rechecked with matches under the class
 * lock, so stale work never writes for a removed or changed account. received filters incoming
 * data against the stored installation, site and seen ids before posting.
 */
package ru.cyteria.sitechat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Связывает Firebase, системный канал уведомлений, локальное хранилище и API FLEX. */
final class PushManager {
    /**
     * Intent extra key that carries the conversation id on the tap intent built in received.
     */
    static final String EXTRA_CONVERSATION_ID = "conversationId";
    /**
     * Request code passed to requestPermissions for the notification permission prompt; the
     * activity handling the result must compare against it.
     */
    static final int PERMISSION_REQUEST = 2303;
    private static final String PREFS = "flex_push_v1";
    private static final String CHANNEL = "flex_messages_v1";
    /**
     * Minimum gap between automatic syncs; syncNow and the repeat path in the finally block reset
     * lastSync to 0 to bypass it.
     */
    private static final long SYNC_INTERVAL_MS = 60_000L;
    /**
     * A single thread, so sync bodies, token callbacks and remove calls run one after another in
     * submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Incremented only by disconnect; each sync captures it at start and drops its work once it
     * has changed.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /**
     * null means the app is in the background, and an empty string means foreground with no open
     * conversation; received suppresses a notification only when the incoming conversation id
     * equals this value.
     */
    private static volatile String foregroundConversation = null;
    /**
     * syncing, pendingSync and lastSync are read and written only inside blocks locked on
     * PushManager.class.
     */
    private static boolean syncing = false;
    private static boolean pendingSync = false;
    private static long lastSync = 0L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The account id is the lowercase hex SHA-256 of baseUrl and key joined by a newline, always
     * 64 characters; the 0xff mask keeps negative bytes unsigned, so byte -1 becomes ff.
     */
    private static String account(JSONObject credentials) throws Exception {
        String value = credentials.getString("baseUrl") + "\n" + credentials.getString("key");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte piece : hash) out.append(String.format("%02x", piece & 0xff));
        return out.toString();
    }

    /**
     * Returns null when SecretStore holds an empty string, meaning no site is connected; malformed
     * JSON throws.
     */
    private static JSONObject credentials(Context context) throws Exception {
        String raw = new SecretStore(context).read();
        return raw.isEmpty() ? null : new JSONObject(raw);
    }

    /** Проверяет, что сохранённое состояние относится к текущим сохранённым учётным данным. */
    private static boolean matches(Context context, String account) {
        // Any failure reading or parsing credentials counts as a mismatch, so callers stop rather
        // than act for an unknown account.
        try {
            JSONObject credentials = credentials(context);
            return credentials != null && account.equals(account(credentials));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Called at startup. The channel is always created, but Firebase is started only when the
     * stored prefs belong to the current credentials and already hold a Firebase config from an
     * earlier sync.
     */
    static void initialize(Context context) {
        Context app = context.getApplicationContext();
        createChannel(app);
        try {
            SharedPreferences p = prefs(app);
            String account = p.getString("account", "");
            if (!account.isEmpty() && matches(app, account)) {
                String firebase = p.getString("firebase", "");
                if (!firebase.isEmpty()) initializeFirebase(app, new JSONObject(firebase));
            }
        } catch (Exception e) { setStatus(app, "Не удалось подключить уведомления. Откройте настройки FLEX."); }
    }

    /**
     * The default FirebaseApp is created only once per process, so when one already exists with
     * different options this returns false and asks for a restart instead of using the old
     * project.
     */
    private static synchronized boolean initializeFirebase(Context app, JSONObject config) throws Exception {
        String appId = config.getString("applicationId");
        String projectId = config.getString("projectId");
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setProjectId(projectId)
                .setApiKey(config.getString("apiKey"))
                .setGcmSenderId(config.getString("senderId"))
                .build();
        FirebaseApp current;
        try { current = FirebaseApp.getInstance(); } catch (IllegalStateException missing) { current = FirebaseApp.initializeApp(app, options); }
        if (!current.getOptions().equals(options)) {
            setStatus(app, "Настройки уведомлений обновлены. Перезапустите FLEX.");
            return false;
        }
        // Auto-init lets Firebase Messaging create and refresh the token in the background once
        // the app exists.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        return true;
    }

    /**
     * Recreating an existing channel keeps the user's importance changes, which is why allowed
     * reads the channel back instead of trusting these values.
     */
    private static void createChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Сообщения с сайта", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Новые обращения посетителей в FLEX");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * True only when the runtime permission (Android 13 and later), the app-wide switch and the
     * channel importance all allow posting; a missing channel counts as allowed.
     */
    private static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Has three outcomes: ask for the runtime permission, open system settings when notifications
     * are blocked another way, or force a sync when everything is allowed.
     */
    static void requestPermission(android.app.Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
        else if (!allowed(activity)) openSettings(activity);
        else syncNow(activity);
    }

    static void openSettings(android.app.Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    /**
     * A system-level block takes precedence over the stored status text written by sync, register
     * and initialize.
     */
    static String status(Context context) {
        if (!allowed(context)) return "Уведомления отключены в настройках Android";
        return prefs(context).getString("status", "Подключите сайт, чтобы получать уведомления");
    }

    private static void setStatus(Context context, String text) {
        prefs(context).edit().putString("status", text).apply();
    }

    /**
     * Clearing lastSync bypasses the interval; if a sync is already running, pendingSync makes its
     * finally block start another one, so a request that arrives mid-sync is not lost.
     */
    static void syncNow(Context context) {
        synchronized (PushManager.class) {
            lastSync = 0L;
            if (syncing) pendingSync = true;
        }
        sync(context);
    }

    static void sync(Context context) {
        Context app = context.getApplicationContext();
        // Captured before the lock, so a disconnect after this point is detected by every later
        // check.
        int generation = GENERATION.get();
        synchronized (PushManager.class) {
            // Returns without queuing when a sync is running or the last one started under 60000
            // ms ago; a call made 30000 ms after the last start is dropped.
            if (syncing || System.currentTimeMillis() - lastSync < SYNC_INTERVAL_MS) return;
            syncing = true;
            lastSync = System.currentTimeMillis();
        }
        IO.execute(() -> {
            try {
                JSONObject credentials = credentials(app);
                // These early returns still pass through the finally block, which clears syncing.
                if (credentials == null || generation != GENERATION.get()) return;
                String account = account(credentials);
                ApiClient api = new ApiClient(credentials.getString("baseUrl"), credentials.getString("key"));
                SharedPreferences p = prefs(app);
                synchronized (PushManager.class) {
                    if (generation != GENERATION.get() || !matches(app, account)) return;
                    // A different account hash means state from another site: prefs are wiped, a
                    // fresh installation UUID is issued and shown notifications are removed.
                    // commit writes synchronously, so the new id is stored before the lock is
                    // released.
                    if (!account.equals(p.getString("account", ""))) {
                        p.edit().clear().putString("account", account)
                                .putString("installation", UUID.randomUUID().toString()).commit();
                        app.getSystemService(NotificationManager.class).cancelAll();
                    }
                }
                // The network call runs outside the lock, so generation and account are rechecked
                // right after it.
                JSONObject settings = api.get("/v1/operator/push/config");
                if (generation != GENERATION.get() || !matches(app, account)) return;
                // A missing or false enabled flag records the disabled state and stops before any
                // Firebase work.
                if (!settings.optBoolean("enabled", false)) {
                    synchronized (PushManager.class) {
                        if (generation != GENERATION.get() || !matches(app, account)) return;
                        p.edit().putBoolean("enabled", false).apply();
                        setStatus(app, "Уведомления ещё не подключены администратором");
                    }
                    return;
                }
                JSONObject firebase = settings.getJSONObject("firebase");
                synchronized (PushManager.class) {
                    if (generation != GENERATION.get() || !matches(app, account)) return;
                    SharedPreferences.Editor edit = p.edit();
                    // A changed Firebase config makes the old token belong to another project, so
                    // token and registered are cleared and the device must register again.
                    if (!firebase.toString().equals(p.getString("firebase", ""))) edit.remove("token").putBoolean("registered", false);
                    edit.putString("firebase", firebase.toString()).putString("siteId", settings.getString("siteId"))
                            .putBoolean("enabled", true).commit();
                }
                // Firebase Messaging needs Google Play services; without them only a status is
                // saved.
                if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(app) != ConnectionResult.SUCCESS) {
                    setStatus(app, "Для уведомлений нужны обновлённые сервисы Google Play"); return;
                }
                // false means a restart is needed, and initializeFirebase has already set the
                // status.
                if (!initializeFirebase(app, firebase)) return;
                if (!allowed(app)) return;
                // Captured so the token callback can tell whether prefs were reset for another
                // account while it waited.
                String installationId = p.getString("installation", "");
                // The callback is queued on IO and runs only after this body's finally has cleared
                // syncing, so a later sync may run first; its own checks cover that.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(IO, task -> {
                    if (generation != GENERATION.get() || !matches(app, account)
                            || !installationId.equals(prefs(app).getString("installation", ""))) return;
                    if (!task.isSuccessful() || task.getResult() == null) {
                        setStatus(app, "Не удалось подключить уведомления. Проверьте интернет.");
                        return;
                    }
                    register(app, api, account, installationId, task.getResult(), generation);
                });
            } catch (Exception e) {
                if (generation == GENERATION.get()) setStatus(app, "Не удалось подключить уведомления. Повторите в настройках.");
            } finally {
                boolean repeat;
                // A pendingSync set by syncNow during this run triggers one immediate rerun, with
                // lastSync cleared so the interval check lets it through.
                synchronized (PushManager.class) { syncing = false; repeat = pendingSync; pendingSync = false; if (repeat) lastSync = 0L; }
                if (repeat) sync(app);
            }
        });
    }

    /**
     * Posts the token and then rechecks under the lock; if the generation, account or installation
     * changed during the request, the registration just made is removed from the server instead of
     * being recorded.
     */
    private static void register(Context app, ApiClient api, String account, String installationId, String token, int generation) {
        try {
            if (generation != GENERATION.get() || !matches(app, account) || !allowed(app)) return;
            JSONObject payload = new JSONObject().put("installationId", installationId)
                    .put("token", token).put("platform", "android").put("appVersion", "0.23");
            api.post("/v1/operator/devices", payload);
            boolean current;
            synchronized (PushManager.class) {
                current = generation == GENERATION.get() && matches(app, account)
                        && installationId.equals(prefs(app).getString("installation", ""));
                // received requires registered before it shows anything.
                if (current) prefs(app).edit().putString("token", token).putBoolean("registered", true).apply();
                if (current) setStatus(app, "Уведомления подключены");
            }
            if (!current) api.post("/v1/operator/devices/remove",
                    new JSONObject().put("installationId", installationId).put("token", token));
        } catch (Exception e) {
            if (generation == GENERATION.get() && matches(app, account))
                setStatus(app, "Не удалось зарегистрировать уведомления. Повторите в настройках.");
        }
    }

    /**
     * Forces a sync, which fetches the current token from Firebase Messaging and registers it.
     */
    static void tokenChanged(Context context, String token) {
        syncNow(context.getApplicationContext());
    }

    /**
     * Bumping GENERATION and clearing prefs under the lock makes in-flight syncs and token
     * callbacks drop their work; installation and token are read under the same lock before the
     * clear, so a registration that finished first is still removed from the server.
     */
    static void disconnect(Context context, ApiClient api) {
        Context app = context.getApplicationContext();
        SharedPreferences p = prefs(app);
        String installationId, token;
        synchronized (PushManager.class) {
            installationId = p.getString("installation", "");
            token = p.getString("token", "");
            GENERATION.incrementAndGet();
            p.edit().clear().commit();
            lastSync = 0L;
        }
        app.getSystemService(NotificationManager.class).cancelAll();
        // Without an API client or a finished registration there is nothing on the server to
        // remove.
        if (api == null || installationId.isEmpty() || token.isEmpty()) return;
        // Runs on IO after any queued work; failures are ignored because local state is already
        // gone.
        IO.execute(() -> {
            try { api.post("/v1/operator/devices/remove", new JSONObject()
                    .put("installationId", installationId).put("token", token)); }
            catch (Exception ignored) {}
        });
    }

    static void onForeground(String conversationId) {
        foregroundConversation = conversationId == null ? "" : conversationId;
    }

    static void onBackground() {
        foregroundConversation = null;
    }

    /**
     * Accepts a notification intent only when its account hash matches both the current
     * credentials and the stored prefs, so a tap on a notification left from an earlier account is
     * rejected.
     */
    static boolean validateIntent(Context context, Intent intent) {
        String account = intent.getStringExtra("notificationAccount");
        return account != null && matches(context, account)
                && account.equals(prefs(context).getString("account", ""));
    }

    /**
     * Shares the class lock with sync and register, so the seen list and prefs are never updated
     * at the same time.
     */
    static synchronized void received(Context context, Map<String, String> data) {
        Context app = context.getApplicationContext();
        SharedPreferences p = prefs(app);
        String account = p.getString("account", "");
        String conversationId = data.get("conversationId");
        String messageId = data.get("messageId");
        // Nothing is shown unless the account is current, push is enabled, registration finished
        // and posting is allowed.
        if (account.isEmpty() || !matches(app, account) || !p.getBoolean("enabled", false)
                || !p.getBoolean("registered", false) || !allowed(app)) return;
        // The payload must name this installation and the stored site, so data addressed to
        // another registration is dropped.
        if (!p.getString("installation", "").equals(data.get("installationId"))
                || !p.getString("siteId", "").equals(data.get("siteId"))) return;
        // Ids are limited to 1 to 128 letters, digits, underscores or hyphens, which keeps
        // newlines out of the seen list and keeps the URI path to one segment.
        if (conversationId == null || messageId == null
                || !conversationId.matches("[a-zA-Z0-9_-]{1,128}")
                || !messageId.matches("[a-zA-Z0-9_-]{1,128}")) return;
        // seen is a newline-separated list of recent message ids; wrapping both sides in newlines
        // matches whole ids only, so ab is not found inside xab.
        String seen = p.getString("seen", "");
        if (("\n" + seen + "\n").contains("\n" + messageId + "\n")) return;
        String updated = seen.isEmpty() ? messageId : seen + "\n" + messageId;
        String[] parts = updated.split("\n");
        // Keeps only the newest 150 ids; with 151 parts the loop starts at index 1 and drops the
        // oldest.
        if (parts.length > 150) {
            StringBuilder tail = new StringBuilder();
            for (int i = parts.length - 150; i < parts.length; i++) {
                if (tail.length() > 0) tail.append('\n');
                tail.append(parts[i]);
            }
            updated = tail.toString();
        }
        p.edit().putString("seen", updated).commit();
        // The id is recorded as seen even when the notification is suppressed, so a repeated
        // delivery is not shown after the user leaves the conversation.
        if (conversationId.equals(foregroundConversation)) return;
        Intent open = new Intent(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse("flex://conversation/" + conversationId))
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
                .putExtra("notificationAccount", account);
        // Using the conversation id's hash as the request code gives each conversation its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent action = PendingIntent.getActivity(app, conversationId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean reminder = "reminder".equals(data.get("kind"));
        String text = reminder ? "Диалог ждёт ответа" : "Посетитель написал на сайте";
        Notification notification = new Notification.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(reminder ? "Напоминание FLEX" : "Новое сообщение FLEX")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text + ". Нажмите, чтобы открыть диалог."))
                .setColor(0xffb6ff3b).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(action).build();
        // The tag is the conversation id and the id is fixed, so a newer message in the same
        // conversation replaces its earlier notification.
        app.getSystemService(NotificationManager.class).notify(conversationId, 23, notification);
    }
}
