/*
 * Tests chat between two server accounts, reading the conversation documents straight from the
 * Firestore conversations collection. It covers opening a conversation, sending, per-participant
 * unread counts, the conversation list and the unread dot on the home screen. The helpers set up
 * state in order: twoAthletes signs in the first account and makes the second with its own token.
 * chatWithKim opens the chat screen and waits until exactly one conversation exists and the screen
 * counts it as current. switchTo moves the device to the other account, so the same conversation
 * can be checked from the receiving side.
 */
package com.pi.reperformance.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.managers.UnreadCountManager;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class ChatTest extends AppTest {
    private ReplacementServer.Account alex;
    private ReplacementServer.Account kim;
    private String kimToken;

    /** Two athletes; Alex is signed in on this device. */
    private void twoAthletes() {
        alex = signIn();
        kim = server.newAccount();
        kim.firstName = "Kim";
        kim.lastName = "Lee";
        kimToken = server.issueToken(kim);
    }

    private void switchTo(ReplacementServer.Account account, String token) {
        // Firebase is signed out first, so its session does not stay on the previous account while
        // the app user changes.
        FirebaseAuth.getInstance().signOut();
        UserManager.INSTANCE.updateUser(token, null, account.id, account.firstName, account.lastName, null, null, null);
    }

    private ChatActivity chatWithKim() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(context, ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_USER_ID, kim.id).putExtra(ChatActivity.EXTRA_USER_NAME, "Kim Lee")).setup().get();
        // A single document appearing shows the screen has found or created the conversation.
        waitFor(() -> conversations().size() == 1);
        // the screen takes messages once it listens to the conversation, which makes it the current one
        onScreen(ChatActivity.class);
        // Only one conversation exists, so its key is this chat's id.
        String id = conversations().keySet().iterator().next();
        waitFor(() -> ChatActivity.Companion.isCurrentConversation(context, id));
        return chat;
    }

    private static Map<String, Map<String, Object>> conversations() {
        return FirebaseFirestore.getInstance().collection("conversations").getDocuments();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etChatMessage)).setText(text);
        chat.findViewById(R.id.bChatSend).performClick();
    }

    private static RecyclerView messages(ChatActivity chat) {
        return chat.findViewById(R.id.rvChat);
    }

    @Test
    public void startingAChatSignsInAndOpensTheConversationWithTheAthlete() {
        twoAthletes();
        ChatActivity chat = chatWithKim();
        assertEquals(alex.id, FirebaseAuth.getInstance().getUid());
        // Firebase sign-in uses a token from the server's auth-token endpoint, and the Firebase
        // uid then equals the app account's id.
        assertTrue(server.calls.contains("POST auth-token/"));
        waitFor(() -> "Kim Lee".contentEquals(chat.getSupportActionBar().getTitle()));
        Map<String, Object> conversation = conversations().values().iterator().next();
        // The conversation lists both ids, the signed-in starter first.
        assertEquals(java.util.Arrays.asList(alex.id, kim.id), conversation.get("user_ids"));
        // Opening the chat a second time must reuse the conversation, not add another.
        chatWithKim();
        assertEquals(1, conversations().size());
    }

    @Test
    public void aSentMessageShowsForBothAndIsUnreadForTheReceiverOnly() {
        twoAthletes();
        ChatActivity chat = chatWithKim();
        // The empty message must add nothing: the list is expected to reach exactly one item.
        send(chat, "");
        send(chat, "Hi Kim");
        waitFor(() -> messages(chat).getAdapter().getItemCount() == 1);
        assertEquals("Hi Kim", ((TextView) row(messages(chat), 0).findViewById(R.id.tvChatText)).getText().toString());
        // A successful send clears the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.etChatMessage)).getText().toString());
        Map<String, Object> participants = (Map<String, Object>) conversations().values().iterator().next().get("participants");
        // Unread counts are stored per participant as longs: 0 for the sender, 1 for the receiver.
        assertEquals(0L, ((Map<?, ?>) participants.get(alex.id)).get("unread_count"));
        assertEquals(1L, ((Map<?, ?>) participants.get(kim.id)).get("unread_count"));
    }

    @Test
    public void theReceiverSeesTheConversationListedWithTheUnreadCountAndReadingItResetsOnlyTheirCount() {
        twoAthletes();
        ChatActivity chat = chatWithKim();
        send(chat, "Hi Kim");
        waitFor(() -> messages(chat).getAdapter().getItemCount() == 1);
        // The device now acts as the receiver, with the message already stored.
        switchTo(kim, kimToken);
        AllMessagesActivity list = Robolectric.buildActivity(AllMessagesActivity.class).setup().get();
        RecyclerView conversations = list.findViewById(R.id.rvConversations);
        waitFor(() -> conversations.getAdapter().getItemCount() == 1);
        // the count waiting on the chat backend is read once the list has signed in
        waitFor(() -> UnreadCountManager.getUnreadCount() == 1);
        View row = row(conversations, 0);
        assertEquals("Alex Smith", ((TextView) row.findViewById(R.id.tvConversationName)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tvConversationUnread)).getText().toString());
        row.performClick();
        Intent open = nextStarted(list);
        // Tapping the row starts the chat through an intent; launchFor builds the activity that
        // intent names, as the system would.
        ChatActivity kimsChat = AppTest.<ChatActivity>launchFor(open);
        waitFor(() -> messages(kimsChat).getAdapter().getItemCount() == 1);
        // Opening the conversation resets the receiver's count in two places: the app-wide unread
        // count and the list row, whose badge is hidden.
        waitFor(() -> UnreadCountManager.getUnreadCount() == 0 && ((TextView) row(conversations, 0).findViewById(R.id.tvConversationUnread)).getVisibility() == View.GONE);
        Map<String, Object> participants = (Map<String, Object>) conversations().values().iterator().next().get("participants");
        assertEquals(0L, ((Map<?, ?>) participants.get(kim.id)).get("unread_count"));
        send(kimsChat, "Hello Alex");
        // The first chat screen is still listening, so it receives the reply and shows two
        // messages.
        waitFor(() -> messages(chat).getAdapter().getItemCount() == 2);
    }

    @Test
    public void theUnreadCountDrivesTheReportCardsDot() {
        signIn();
        completeProfile();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.REPORT_CARD)).setup().get();
        // A condition that is always true just runs the main looper for one 20 ms turn, letting
        // the screen settle.
        waitFor(() -> true);
        assertFalse(home.findViewById(R.id.ivUnreadIndicator).isShown());
        // Setting the count must show the dot and send an update broadcast that names its
        // component explicitly.
        UnreadCountManager.setUnreadCount(home, 3);
        waitFor(() -> home.findViewById(R.id.ivUnreadIndicator).isShown());
        assertTrue(shadowOf((android.app.Application) context).getBroadcastIntents().stream().anyMatch(intent ->
                UnreadCountManager.ACTION_UNREAD_COUNT_UPDATE.equals(intent.getAction()) && intent.getComponent() != null));
    }
}
