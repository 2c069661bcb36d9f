/*
 * Checks how pushed Firebase messages become Android notifications and how the device token stays
 * registered with the server. push builds a RemoteMessage from alternating key and value strings,
 * delivers it and waits for delivery to finish. chatPush wraps push with a chat payload naming a
 * conversation, a sender and an unread count of 4. Tests then read the posted notifications from
 * the shadow NotificationManager, the unread count from UnreadCountManager, and the calls and
 * tokens recorded by the fake server.
 */
package com.pi.reperformance.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.chat.ChatActivity;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.managers.UnreadCountManager;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

public class PushTest extends AppTest {
    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Arguments pair up as key then value, so an odd count throws ArrayIndexOutOfBoundsException
     * on the last key. The get call blocks until the message has been handled.
     */
    private void push(String... keyValues) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        FirebaseMessaging.deliver(context, message.build()).get();
        waitFor(() -> true);
    }

    private void chatPush(String conversation, String text) throws Exception {
        // The chat data is a JSON string under the "chat" key, sent with "message" as its channel
        // id. The sender image points at a URL on the fake server.
        push("android_channel_id", "message", "chat", "{\"conversation_id\":\"" + conversation + "\",\"sender_id\":\"9\",\"sender_first_name\":\"Kim\","
                + "\"sender_last_name\":\"Lee\",\"sender_profile_image\":\"" + server.url("images/kim.png") + "\",\"text\":\"" + text + "\",\"unread_messages_count\":4}");
    }

    @Test
    public void aChatPushNotifiesFromTheSenderAndOpensItsConversation() throws Exception {
        signIn();
        onScreen(HomeActivity.class);
        chatPush("c1", "See you at the gym");
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown.get(0));
        assertEquals("See you at the gym", style.getMessages().get(0).getText().toString());
        // The notification uses MessagingStyle, with the sender's first and last names joined to
        // form the user name.
        assertEquals("Kim Lee", style.getUser().getName().toString());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("c1", opens.getStringExtra(ChatActivity.EXTRA_CONVERSATION_ID));
        // The unread count takes the payload's unread_messages_count.
        assertEquals(4, UnreadCountManager.getUnreadCount());
    }

    @Test
    public void twoConversationsGiveTwoNotificationsOpeningTheirOwnChat() throws Exception {
        signIn();
        onScreen(HomeActivity.class);
        chatPush("c1", "one");
        chatPush("c2", "two");
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(2, shown.size());
        assertNotEquals(shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra(ChatActivity.EXTRA_CONVERSATION_ID),
                shadowOf(shown.get(1).contentIntent).getSavedIntent().getStringExtra(ChatActivity.EXTRA_CONVERSATION_ID));
        // Each conversation gets its own PendingIntent, so tapping one notification cannot open
        // the other chat.
        assertNotEquals(shown.get(0).contentIntent, shown.get(1).contentIntent);
    }

    @Test
    public void noNotificationWhileTheConversationIsOnScreen() throws Exception {
        signIn();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class).putExtra(ChatActivity.EXTRA_CONVERSATION_ID, "c1")).setup().get();
        // With the chat for c1 in front, a push for c1 posts no notification, yet the unread count
        // still takes the pushed 4.
        onScreen(ChatActivity.class);
        chatPush("c1", "hello");
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertEquals(4, UnreadCountManager.getUnreadCount());
        chat.finish();
    }

    @Test
    public void aGeneralPushShowsItsTextAndTitle() throws Exception {
        signIn();
        push("message", "New challenge this week", "title", "REPerformance news");
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("New challenge this week", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("REPerformance news", shown.extras.getString(Notification.EXTRA_TITLE));
        // A push without chat data appears with its text and title, on a channel whose id is
        // "general".
        assertTrue(notifications().getNotificationChannels().stream().anyMatch(channel -> channel.getId().equals("general")));
    }

    @Test
    public void homeRegistersTheDeviceAndANewTokenReplacesTheOldOne() throws Exception {
        ReplacementServer.Account account = signIn();
        completeProfile();
        Robolectric.buildActivity(HomeActivity.class).setup();
        String first = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The first token must reach both the account's token set on the server and UserManager.
        waitFor(() -> account.deviceTokens.contains(first) && first.equals(UserManager.INSTANCE.getDeviceToken()));
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String second = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // After the old instance id is deleted, the new token is delivered. The server must then
        // hold only the new token, and an unregister call must come before the last register call.
        FirebaseMessaging.deliverNewToken(context, second).get();
        waitFor(() -> account.deviceTokens.equals(Collections.singleton(second)) && second.equals(UserManager.INSTANCE.getDeviceToken()));
        assertTrue(server.calls.indexOf("GET unregister_notifications/") < server.calls.lastIndexOf("GET register_notifications/"));
    }

    @Test
    public void screensReportTheirViewsToAnalytics() {
        signIn();
        // Building LoginActivity alone must log a VIEW_ITEM event named "Login".
        Robolectric.buildActivity(com.pi.reperformance.login.LoginActivity.class).setup();
        assertTrue(FirebaseAnalytics.getInstance(context).events.stream().anyMatch(event -> FirebaseAnalytics.Event.VIEW_ITEM.equals(event.first)
                && "Login".equals(event.second.getString(FirebaseAnalytics.Param.ITEM_NAME))));
    }
}
