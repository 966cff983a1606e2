/*
 * Holds string keys for chit-chat reply kinds. Each constant's value is the same as its own name.
 */
package com.zoho.nlp.raz.conversation.chitchat;

public class ChitChatConstants 
{

	public final static String ALL_REMOVED = "ALL_REMOVED";
	public final static String TO_EXPLAIN = "TO_EXPLAIN";
	public final static String HELLO_USER = "HELLO_USER";
	public final static String ABBREVIATION = "ABBREVIATION";
	public final static String NEW_QUESTION = "NEW_QUESTION";

}
