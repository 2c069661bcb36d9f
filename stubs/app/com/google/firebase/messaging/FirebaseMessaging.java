// Stand-in for Firebase Cloud Messaging (not served), a push service: delivers a message or a new token to the app's messaging service (the one service declared
// for com.google.firebase.MESSAGING_EVENT), on a background thread as the real service does.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class FirebaseMessaging {
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor();

    private FirebaseMessaging() {
    }

    /** Hands the message to the app's messaging service; the Future ends once it is handled. */
    public static Future<?> deliver(Context context, RemoteMessage message) {
        FirebaseMessagingService service = service(context);
        return DELIVERY.submit(() -> service.onMessageReceived(message));
    }

    /** Tells the app's messaging service of its new registration token. */
    public static Future<?> deliverNewToken(Context context, String token) {
        FirebaseMessagingService service = service(context);
        return DELIVERY.submit(() -> service.onNewToken(token));
    }

    private static FirebaseMessagingService service(Context context) {
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("No service is declared for " + FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        }
        try {
            FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(services.get(0).serviceInfo.name).newInstance();
            service.attach(context.getApplicationContext());
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
