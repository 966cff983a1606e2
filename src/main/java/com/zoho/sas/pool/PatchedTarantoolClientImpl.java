/*
 * Builds a Tarantool client whose MsgPack decoder hands back strings as raw binary instead of
 * decoded text. It does this by replacing the inherited msgPackLite field with the inner subclass.
 */
package com.zoho.sas.pool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Logger;

import org.tarantool.MsgPackLite;
import org.tarantool.SocketChannelProvider;
import org.tarantool.TarantoolClientConfig;
import org.tarantool.TarantoolClientImpl;

public class PatchedTarantoolClientImpl extends TarantoolClientImpl 
{
private static final Logger LOGGER = Logger.getLogger(PatchedTarantoolClientImpl.class.getName());
    public PatchedTarantoolClientImpl(SocketChannelProvider socketProvider, TarantoolClientConfig config)
    {
        super(socketProvider, config);
        // Assigned after super returns, so the patched decoder is in place once construction
        // completes.
        super.msgPackLite = new PatchedMsgPackLite();
    }

    private class PatchedMsgPackLite extends MsgPackLite
    {
        /**
         * Reads MsgPack strings as raw binary instead of decoding them.
         */
        @Override
        protected Object unpackStr(int size, DataInputStream in) throws IOException
        {
            return unpackBin(size, in);
        }
    }
}
