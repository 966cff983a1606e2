/*
 * Opens and closes a plain TCP socket to test whether a host and port are reachable. It appends
 * one line of explanation to the caller's builder and returns whether the connection succeeded.
 */
package com.zoho.mqueue;

import com.zoho.conf.Configuration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

class DiagnosticsUtil {

	private static final String SOCKET_CONNECTION_TIMEOUT = "mq.client.diagnostics.timeout";

	static boolean checkConnectionToPort(String url, int port, StringBuilder builder, String process) throws IOException {
		try (Socket socket = new Socket()) {
			SocketAddress socketAddress = new InetSocketAddress(url, port);
			// The connect timeout is in milliseconds, 5000 unless configured; try-with-resources
			// closes the socket right after.
			socket.connect(socketAddress, Configuration.getInteger(SOCKET_CONNECTION_TIMEOUT, 5000));
			builder.append(System.lineSeparator()).append(
					new StringBuilder()
							.append("Successfully created connection to ")
							.append(process)
							.append(" using ")
							.append(url)
							.append(" on port ")
							.append(port));
		}catch (SocketTimeoutException ex){
			// SocketTimeoutException is a subclass of IOException, so it has to be caught first; a
			// name that does not resolve or a refused connection lands in the next branch.
			builder.append(System.lineSeparator()).append(
					new StringBuilder()
							.append("Time out occured when connecting to ")
							.append(url)
							.append(" on port ")
							.append(port)
							.append(". Kindly check whether there is some issue with network"));
			return false;
		} catch (IOException ex) {
			builder.append(System.lineSeparator()).append(
					new StringBuilder().
							append("Domain/IP ")
							.append(url)
							.append(" is not reachable in port ")
							.append(port)
							.append(". Kindly check whether ")
							.append(process)
							.
									append(" is running in the cluster or L3 mapping if correct in case of using domain."));
			return false;
		}
		return true;
	}
}
