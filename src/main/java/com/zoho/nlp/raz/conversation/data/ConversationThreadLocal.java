/*
 * Keeps one ConversationHistory per thread, so code on that thread, such as the deserializers, can
 * read it without passing it along.
 */
package com.zoho.nlp.raz.conversation.data;

import com.zoho.nlp.conversation.data.ConversationHistory;

public class ConversationThreadLocal {

	/**
	 * If get runs before set, or after cleanAll, it returns a new empty ConversationHistory rather
	 * than null.
	 */
	private static ThreadLocal<ConversationHistory> conversationThreadLocal = new ThreadLocal<ConversationHistory>() {
		@Override
		protected ConversationHistory initialValue() {
			return new ConversationHistory();
		}
	};

	/**
	 * Removes the thread's old value first, so nothing from a previous use of the thread is left
	 * behind.
	 */
	public static void init(ConversationHistory userConversation) {
		cleanAll();
		setUserConversation(userConversation);
	}

	public static void setUserConversation(ConversationHistory userConversation) {
		conversationThreadLocal.set(userConversation);
	}

	public static ConversationHistory getUserConversation() {
		return conversationThreadLocal.get();
	}

	public static void cleanAll() {
		conversationThreadLocal.remove();
	}

}
