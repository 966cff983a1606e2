/*
 * Keeps the chit-chat entries parsed from the XML file named by the CONV_CHITCHAT_RESPONSES
 * property and looks them up by type. loadChitChats must run first; until it does, or if the file
 * lists no chats, getChat returns null for every type.
 */
package com.zoho.nlp.conversation.chitchat;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.raz.util.XMLUtil;
import com.zoho.nlp.util.NLPUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public class ChitChatAPI {

    private static List<Chat> chats;

    public static Chat getChat(String chatType) {
        Chat result = null;
        if (Objects.nonNull(chats)) {
            Chat aChat = new Chat(chatType, null);
            int index = chats.indexOf(aChat);
            result = index != -1 ? chats.get(index) : null;
        }
        // Returns a fresh copy, so setChatTokens on the result leaves the shared entry untouched.
        return result != null ? (Chat) result.clone() : result;
    }

    public synchronized static void loadChitChats() throws IOException, JAXBException, SAXException, NLPException {
        if (chats == null) {
            String xmlFilePath = NLPUtil.getPathForProp("CONV_CHITCHAT_RESPONSES");
            Objects.requireNonNull(xmlFilePath);
            Object obj = XMLUtil.parseXMLToObject(Chats.class, xmlFilePath);
            Objects.requireNonNull(obj);
            Chats chatObjs = (Chats) obj;
            if (chatObjs.getChats() != null) {
                // Only a load that yields entries sets the field, after which later calls skip
                // loading; a fixed-size list backed by the parsed array.
                chats = Arrays.asList(chatObjs.getChats());
            }
        }
    }
}
