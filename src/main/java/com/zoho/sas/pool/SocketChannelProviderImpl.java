/*
 * Opens a blocking TCP channel to one fixed host and port each time the Tarantool client asks,
 * bounding the connect by a millisecond timeout. A failure is logged, any half-built channel is
 * closed, and null is returned instead of an exception.
 */
package com.zoho.sas.pool;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tarantool.SocketChannelProvider;

public class SocketChannelProviderImpl implements SocketChannelProvider
{
	private static final Logger LOGGER = Logger.getLogger(SocketChannelProviderImpl.class.getName());
	private String ip;
	private int port;
	private long timeout;
	
	public SocketChannelProviderImpl(String ip, int port, long timeout)
	{
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
	}
	
	@Override
	public SocketChannel get(int retryNumber, Throwable lastError)
	{
		SocketChannel socketChannel = null;
		try
		{
			socketChannel  =  SocketChannel.open();
	        // The long timeout is narrowed to int milliseconds for Socket.connect. The pool
	        // handler passes its read timeout here, so the default is a 2000 ms connect limit.
	        socketChannel.socket().connect(new InetSocketAddress(ip, port), new Long(timeout).intValue());
	        return socketChannel;
		}
		catch(Throwable th)
		{
			LOGGER.log(Level.SEVERE, "Unable to establish the socket channel with ip : " + ip + " port : " + port + " : " +th);
			LOGGER.log(Level.FINE, "Unable to establish the socket channel with ip : " + ip + " port : " + port +" : " +"Exception trace : ", th);
			// open can succeed while connect fails, so the channel may exist and is closed to
			// release its descriptor.
			if (socketChannel != null)
			{
				try
				{
					socketChannel.close();
				}
				catch(Exception closeError)
				{
					LOGGER.log(Level.FINE, "Unable to close the socket channel with ip : " + ip + " port : " + port + " : " + closeError);
				}
			}
			// lastError can be null on a first attempt, so it is only touched when present.
			if (lastError != null)
			{
				lastError.fillInStackTrace();
			}
			// Callers get null rather than an exception, so a failed connect is seen only through
			// the logs and the null result.
			return null;
		}
	}	
}
