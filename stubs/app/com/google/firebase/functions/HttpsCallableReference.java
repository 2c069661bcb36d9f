// Stand-in for Firebase Cloud Functions (not served): the chat backend's five callables, run for real
// against the in-memory Firestore as the signed-in user. Names, pictures and devices come from the
// user directory that the backend replacement sets; sendMessage pushes to the receiver's devices.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HttpsCallableReference {
    /**
     * Every call from any reference runs on this one thread, one after another in submission
     * order, where the SDK sends each as its own HTTPS request with a default timeout of 70
     * seconds that this stub does not have.
     */
    private static final ExecutorService BACKEND = Executors.newSingleThreadExecutor();

    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        String uid = FirebaseAuth.getInstance().getUid();
        TaskCompletionSource<HttpsCallableResult> result = new TaskCompletionSource<>();
        BACKEND.execute(() -> {
            try {
                if (uid == null) {
                    // The code is only in the message text; the SDK's FirebaseFunctionsException
                    // also gives it as a Code through getCode().
                    throw new FirebaseFunctionsException("UNAUTHENTICATED");
                }
                // Data that is not a Map, null included, reaches the function as an empty map,
                // while the SDK sends lists, strings and numbers as they are.
                result.setResult(new HttpsCallableResult(run(uid, data instanceof Map ? (Map<?, ?>) data : new LinkedHashMap<>())));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    private static CollectionReference conversations() {
        return FirebaseFirestore.getInstance().collection("conversations");
    }

    private Object run(String me, Map<?, ?> data) throws FirebaseFunctionsException {
        switch (name) {
            case "getConversation":
                return findConversation(me, (String) data.get("userId"));
            case "createConversation":
                return createConversation(me, (String) data.get("userId"));
            case "sendMessage":
                sendMessage(me, conversation(me, (String) data.get("conversation_id")), (String) data.get("text"));
                return null;
            case "markMessagesAsRead":
                markAsRead(me, conversation(me, (String) data.get("conversation_id")));
                return unreadCount(me);
            case "getUnreadCount":
                return unreadCount(me);
            default:
                throw new FirebaseFunctionsException("NOT_FOUND: " + name);
        }
    }

    private static String findConversation(String me, String other) {
        for (Map.Entry<String, Map<String, Object>> conversation : conversations().whereArrayContains("user_ids", me).getDocuments().entrySet()) {
            List<?> users = (List<?>) conversation.getValue().get("user_ids");
            if (users.size() == 2 && users.contains(other)) {
                return conversation.getKey();
            }
        }
        return null;
    }

    private String createConversation(String me, String other) throws FirebaseFunctionsException {
        if (other == null || other.equals(me)) {
            throw new FirebaseFunctionsException("INVALID_ARGUMENT: userId");
        }
        Map<String, Object> participants = new LinkedHashMap<>();
        for (String uid : Arrays.asList(me, other)) {
            Map<String, Object> participant = new LinkedHashMap<>();
            Map<String, Object> profile = functions.userDirectory.profile(uid);
            for (String field : new String[]{"first_name", "last_name", "profile_image"}) {
                if (profile != null && profile.get(field) != null) {
                    participant.put(field, profile.get(field));
                }
            }
            participant.put("unread_count", 0L);
            participants.put(uid, participant);
        }
        Map<String, Object> conversation = new LinkedHashMap<>();
        conversation.put("user_ids", Arrays.asList(me, other));
        conversation.put("participants", participants);
        DocumentReference document = conversations().document();
        document.set(conversation);
        return document.getId();
    }

    /** The conversation, which the caller must take part in. */
    private static DocumentReference conversation(String me, String id) throws FirebaseFunctionsException {
        DocumentReference document = conversations().document(String.valueOf(id));
        DocumentSnapshot snapshot = document.get();
        if (!snapshot.exists() || !((List<?>) snapshot.get("user_ids")).contains(me)) {
            throw new FirebaseFunctionsException("PERMISSION_DENIED: conversation " + id);
        }
        return document;
    }

    @SuppressWarnings("unchecked")
    private void sendMessage(String me, DocumentReference conversation, String text) throws FirebaseFunctionsException {
        if (text == null || text.trim().isEmpty()) {
            throw new FirebaseFunctionsException("INVALID_ARGUMENT: text");
        }
        Map<String, Object> data = conversation.get().getData();
        List<String> users = (List<String>) data.get("user_ids");
        List<String> others = new ArrayList<>(users);
        others.remove(me);
        Timestamp now = Timestamp.now();
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("owner_id", me);
        message.put("text", text);
        message.put("timestamp", now);
        message.put("user_ids", users);
        message.put("unread_by", others);
        conversation.collection("messages").document().set(message);

        Map<String, Object> participants = new LinkedHashMap<>();
        for (Map.Entry<String, Object> participant : ((Map<String, Object>) data.get("participants")).entrySet()) {
            Map<String, Object> updated = new LinkedHashMap<>((Map<String, Object>) participant.getValue());
            if (others.contains(participant.getKey())) {
                updated.put("unread_count", (Long) updated.get("unread_count") + 1);
            }
            participants.put(participant.getKey(), updated);
        }
        data.put("participants", participants);
        data.put("last_message_timestamp", now);
        conversation.set(data);
        for (String other : others) {
            push(me, other, conversation.getId(), text, participants);
        }
    }

    /**
     * A chat push for the receiver, handed to this device when the receiver registered it.
     */
    @SuppressWarnings("unchecked")
    private void push(String me, String receiver, String conversationId, String text, Map<String, Object> participants) {
        Map<String, Object> profile = functions.userDirectory.profile(receiver);
        String device = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        if (profile == null || !((List<String>) profile.getOrDefault("device_tokens", new ArrayList<>())).contains(device)) {
            return;
        }
        Map<String, Object> sender = (Map<String, Object>) participants.get(me);
        Map<String, Object> chat = new LinkedHashMap<>();
        chat.put("conversation_id", conversationId);
        chat.put("sender_id", me);
        chat.put("sender_first_name", sender.get("first_name"));
        chat.put("sender_last_name", sender.get("last_name"));
        chat.put("sender_profile_image", sender.get("profile_image"));
        chat.put("text", text);
        chat.put("unread_messages_count", unreadCount(receiver));
        FirebaseMessaging.deliver(FirebaseApp.getInstance().getApplicationContext(), new RemoteMessage.Builder(receiver)
                .addData("android_channel_id", "message")
                .addData("chat", new Gson().toJson(chat))
                .build());
    }

    @SuppressWarnings("unchecked")
    private static void markAsRead(String me, DocumentReference conversation) {
        CollectionReference messages = conversation.collection("messages");
        for (Map.Entry<String, Map<String, Object>> message : messages.getDocuments().entrySet()) {
            List<String> unreadBy = (List<String>) message.getValue().get("unread_by");
            if (unreadBy.contains(me)) {
                List<String> stillUnread = new ArrayList<>(unreadBy);
                stillUnread.remove(me);
                message.getValue().put("unread_by", stillUnread);
                messages.document(message.getKey()).set(message.getValue());
            }
        }
        Map<String, Object> data = conversation.get().getData();
        Map<String, Object> participants = new LinkedHashMap<>((Map<String, Object>) data.get("participants"));
        Map<String, Object> mine = new LinkedHashMap<>((Map<String, Object>) participants.get(me));
        mine.put("unread_count", 0L);
        participants.put(me, mine);
        data.put("participants", participants);
        conversation.set(data);
    }

    /** The caller's unread messages in all their conversations. */
    @SuppressWarnings("unchecked")
    private static Integer unreadCount(String me) {
        long total = 0;
        for (Map<String, Object> conversation : conversations().whereArrayContains("user_ids", me).getDocuments().values()) {
            total += (Long) ((Map<String, Object>) ((Map<String, Object>) conversation.get("participants")).get(me)).get("unread_count");
        }
        return (int) total;
    }
}
