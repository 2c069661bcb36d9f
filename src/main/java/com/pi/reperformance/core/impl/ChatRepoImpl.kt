package com.pi.reperformance.core.impl

/**
 * These collection and field names must match the stored Firestore documents exactly.
 */
private const val CONVERSATIONS = "conversations"
private const val CONVERSATIONS_FIELD_MESSAGES = "messages"
private const val CONVERSATIONS_FIELD_PARTICIPANTS = "participants"
private const val CONVERSATION_FIELD_USER_IDS = "user_ids"

/**
 * Conversation and message documents both use "user_ids" for this field.
 */
private const val MESSAGES_FIELD_USER_IDS = "user_ids"

/**
 * These are names of remotely called functions, and each must match the deployed name.
 */
private const val FUNCTION_CREATE_CONVERSATION = "createConversation"
private const val FUNCTION_GET_CONVERSATION = "getConversation"
private const val FUNCTION_GET_UNREAD_COUNT = "getUnreadCount"
private const val FUNCTION_MARK_MESSAGES_AS_READ = "markMessagesAsRead"
private const val FUNCTION_SEND_MESSAGE = "sendMessage"

private const val PARAM_CONVERSATION_ID = "conversation_id"
private const val PARAM_SEND_MESSAGE_TEXT = "text"
private const val PARAM_USER_ID = "userId"
