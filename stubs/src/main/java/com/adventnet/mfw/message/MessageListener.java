// Stand-in for the host framework's message listener (com.adventnet.mfw.message.MessageListener): what a
// subscriber of a Messenger topic is handed each message through.
package com.adventnet.mfw.message;

public interface MessageListener {

	void onMessage(Object message);
}
