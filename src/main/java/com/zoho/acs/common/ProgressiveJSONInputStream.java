/*
 * Reads the chunk framing written by ProgressiveJSONOutputStream and copies each chunk's payload
 * to an output stream. pipe asks readChunkSize for the next length, copies exactly that many bytes
 * through an 8 KB buffer and flushes, stopping at a zero size. The input stream is closed on every
 * exit.
 */
package com.zoho.acs.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public class ProgressiveJSONInputStream
{
  private static Logger logger = Logger.getLogger(ProgressiveJSONInputStream.class.getName());
  private InputStream is;
  public ProgressiveJSONInputStream(InputStream is)
  {
    this.is = is;
  }
  public void pipe(OutputStream os) throws java.io.IOException
  {
    try
    {
      byte[] buffer = new byte[8192];
      int chunkLength = -1;
      // A size of zero or below ends the loop, matching the "\r\n0\r\n" terminator.
      while ((chunkLength = readChunkSize()) > 0)
      {
        int offset = 0;
        int numRead = 0;
        while (offset < chunkLength && (numRead = is.read(buffer, 0, Math.min(buffer.length, chunkLength - offset))) >= 0)
        {
          os.write(buffer, 0, numRead);
          offset += numRead;
        }
        // read returned -1 before the chunk was complete.
        if (offset < chunkLength)
        {
          throw new java.io.IOException("Unable to read full chunk off/len = (" + offset + " / " + chunkLength + " )");
        }
        os.flush();
      }
    }
    catch (Exception e)
    {
      // Every failure, including the checks above, is rethrown as one generic IOException.
      e.printStackTrace();
      throw new java.io.IOException("PJIS : Unable to pipe stream");
    }
    finally
    {
      close();
    }
  }
  public void close()
  {
    try
    {
      if (is != null)
      {
        is.close();
        is = null;
      }
    }
    catch (Exception e)
    {}
  }
  /**
   * Expects CRLF, a hex size with an optional ";" extension, then CRLF; "\r\n1a\r\n" returns 26.
   * State 0 collects bytes until CR, state 1 requires LF, and state 2 is inside double quotes,
   * where a backslash makes the next byte literal.
   */
  private int readChunkSize() throws java.io.IOException
  {
    int cr = is.read();
    int lf = is.read();
    if ((cr != '\r') || (lf != '\n'))
    {
      throw new java.io.IOException("Unable to read CRLF @ behining : " + cr + "/" + lf);
    }
    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    int state = 0;
    while (state != -1)
    {
      int b = is.read();
      if (b == -1)
      {
        throw new java.io.IOException("Chunked stream ended unexpectedly");
      }
      switch (state)
      {
      case 0:
        switch (b)
        {
        case '\r':
          state = 1;
          continue;
        // The opening quote falls through and is stored with the size text.
        case '\"':
          state = 2;
          default:
        }
        baos.write(b);
        continue;
      case 1:
        if (b == '\n')
        {
          state = -1;
        }
        else
        {
          throw new java.io.IOException("Newline character not proper in chunk size");
        }
        continue;
      case 2:
        switch (b)
        {
        case '\"':
          state = 0;
          break;
        case '\\':
          b = is.read();
          break;
          default:
        }
        baos.write(b);
        continue;
      default:
        throw new java.io.IOException("Unable to read chunk size");
      }
    }
    String dataString = new String(baos.toByteArray(), "UTF-8");
    int separator = dataString.indexOf(';');
    dataString = (separator > 0) ? (dataString.substring(0, separator).trim()) : (dataString.trim());
    try
    {
      return Integer.parseInt(dataString.trim(), 16);
    }
    catch (NumberFormatException e)
    {
    }
    throw new java.io.IOException("Invalid chunk size: " + dataString);
  }
}
