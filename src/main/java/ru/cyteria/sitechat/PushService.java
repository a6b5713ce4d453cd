/*
 * Receives push data and new tokens from Firebase Cloud Messaging and hands them to PushManager.
 */
package ru.cyteria.sitechat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) { PushManager.received(this, message.getData()); }

    @Override public void onNewToken(String token) { PushManager.tokenChanged(this, token); }
}
