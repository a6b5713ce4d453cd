/*
 * The application: at start it makes the notification channel and starts Firebase from the stored
 * push config through PushManager.initialize.
 */
package ru.cyteria.sitechat;

import android.app.Application;

public final class SiteChatApp extends Application {
    @Override public void onCreate() { super.onCreate(); PushManager.initialize(this); }
}
