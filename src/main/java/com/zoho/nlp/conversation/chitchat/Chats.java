/*
 * Maps the chit-chat XML root to an array of Chat entries through JAXB field access.
 */
package com.zoho.nlp.conversation.chitchat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the chit-chat response file: &lt;chats&gt;&lt;chat&gt;&lt;chatType&gt;..&lt;/chatType&gt;&lt;response&gt;..&lt;/response&gt;&lt;/chat&gt;...&lt;/chats&gt;.
 */
@XmlRootElement(name = "chats")
@XmlAccessorType(XmlAccessType.FIELD)
public class Chats {

    /**
     * Each repeated chat element becomes one array entry, in document order.
     */
    @XmlElement(name = "chat")
    private Chat[] chats;

    public Chat[] getChats() {
        return chats;
    }
}
