/*
 * JAXB-bound chit-chat entry with a type, a response and tokens, read from XML by field access.
 * Equality and hash use only the chat type, so a probe built from a type alone finds the loaded
 * entry by list search.
 */
package com.zoho.nlp.conversation.chitchat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Chat {

    private String[] chatTokens;
    private String chatType;
    private String response;

    public Chat() {
        this(null, null);
    }

    public Chat(String chatType, String response) {
        this.chatType = chatType;
        this.response = response;
    }

    public String[] getChatTokens() {
        return chatTokens;
    }

    public void setChatTokens(String[] chatTokens) {
        this.chatTokens = chatTokens;
    }

    public String getChatType() {
        return chatType;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Chat) {
            Chat chat = (Chat) obj;
            // A Chat whose type is null equals nothing, not even itself, so it can never be found
            // by type lookup.
            result = chat.getChatType() != null && chat.getChatType().equals(getChatType());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + (this.getChatType() != null ? this.getChatType().hashCode() : 0);
        return hash;
    }

    @Override
    public Object clone() {
        Chat other = null;
        try {
            // The copy keeps type and response only; chatTokens stays null in the clone.
            other = new Chat(this.chatType, this.response);
        } catch (Exception e) {

        }
        return other;
    }
}
