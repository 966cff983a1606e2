/*
 * Shared static helpers. A static block resolves the data directory, the application directory and
 * the local host address once, when the class loads. The methods turn durations, byte counts,
 * counts and percentages into short labels, convert dotted IPv4 text to numbers for range checks,
 * join and split comma lists, and load property files. The nested Cassandra class builds
 * time-based UUID strings and strictly increasing timestamp strings, the latter guarded by a
 * shared lock.
 */
package com.zoho.acs.common;

import com.eaio.uuid.UUIDGen;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

public class AcsUtil
{
  public static final String SERVERHOME = System.getProperty("server.home");

  public static String DATAHOME;

  public static final String APPHOME;

  /**
   * DATAHOME always ends with a separator: it is the acsdata.home property plus a separator, or
   * server.home followed by acsdata and a separator when that property is unset.
   */
  static
  {
    if (System.getProperty("acsdata.home") == null)
    {
      DATAHOME = SERVERHOME + File.separator + "acsdata" + File.separator;
    }
    else
    {
      DATAHOME = System.getProperty("acsdata.home") + File.separator;
    }
    String path = AcsUtil.class.getClassLoader().getResource("").getPath();
    APPHOME = new File(path).getParent();
    // A failed lookup leaves serverIP null; its declaration has no initializer, so the value set
    // here is not overwritten.
    try
    {
      serverIP = InetAddress.getLocalHost().getHostAddress();
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
    }
  }

  /**
   * Returns null when the file cannot be opened or parsed.
   */
  public static Properties getProperties(String propsFile)
  {
    try
    {
      Properties props = new Properties();
      props.load(new FileInputStream(propsFile));
      return props;
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
    }
    return null;
  }

  /**
   * Long division truncates to whole smaller units before the float division: 90,000,000 ms gives
   * 2,160,000,000 / 86,400,000 = 25, then 25 / 24 prints "1.04 Days". Bounds are strict, so
   * exactly 1000 ms prints "1000 Millis".
   */
  public static String getDuration(long time)
  {
    String timestr = null;
    DecimalFormat numformat = new DecimalFormat("#.##");
    if (time > (86400000L))
    {
      timestr = numformat.format((time * 24) / (86400000L) / (24f)) + " Days";
    }
    else if (time > 3600000L)
    {
      timestr = numformat.format((time * 60) / (3600000L) / (60f)) + " Hours";
    }
    else if (time > 60000L)
    {
      timestr = numformat.format((time * 60) / (60000L) / (60f)) + " Minutes";
    }
    else if (time > 1000L)
    {
      timestr = numformat.format((time * 1000) / (1000L) / (1000f)) + " Seconds";
    }
    else
    {
      timestr = time + " Millis";
    }
    return timestr;
  }

  /**
   * Multiplying by 100 before dividing keeps two truncated decimals: 1536 bytes gives 153600 /
   * 1024 = 150, printed as 1.5 KB.
   */
  public static String getMemSize(long sizeInBytes)
  {
    String size = null;
    if (sizeInBytes > 1099511627776L)
    {
      size = (sizeInBytes * 100 / 1099511627776L) / (100f) + " TB";
    }
    else if (sizeInBytes > 1024 * 1024 * 1024)
    {
      size = (sizeInBytes * 100 / (1024 * 1024 * 1024)) / (100f) + " GB";
    }
    else if (sizeInBytes > 1024 * 1024)
    {
      size = (sizeInBytes * 100 / (1024 * 1024)) / (100f) + " MB";
    }
    else if (sizeInBytes > 1024)
    {
      size = (sizeInBytes * 100 / (1024)) / (100f) + " KB";
    }
    else
    {
      size = sizeInBytes + " Bytes";
    }
    return size;
  }

  /**
   * Same two-decimal truncation with powers of 1000: 1500 gives "1.5 K", and 1000 or less is
   * printed as the plain number.
   */
  public static String getCountSize(long count)
  {
    String size = null;
    if (count > 1000000000l)
    {
      size = (count * 100 / 1000000000l) / (100f) + " B";
    }
    else if (count > 1000000l)
    {
      size = (count * 100 / 1000000l) / (100f) + " M";
    }
    else if (count > 1000l)
    {
      size = (count * 100 / (1000l)) / (100f) + " K";
    }
    else
    {
      size = "" + count;
    }
    return size;
  }

  /**
   * Truncates to two decimals: 1 of 3 gives 10000 / 3 = 3333, printed as 33.33; a total of zero
   * throws ArithmeticException.
   */
  public static String getPercentage(long value, long total)
  {
    return ((value * 10000) / total) / 100f + "";
  }

  private static String serverIP;

  public static String getServerIP()
  {
    return serverIP;
  }

  /**
   * Both ends are inclusive.
   */
  public static boolean isIPInRange(String ip, String startip, String endip)
  {
    long ipl = IP_LONG(ip);
    long startipl = IP_LONG(startip);
    long endipl = IP_LONG(endip);
    return ipl <= endipl && ipl >= startipl;
  }

  public static long IP_LONG(String address)
  {
    long laddr = 0;
    String[] st = address.split("\\.");
    int[] addr = new int[4];
    int i = 0;
    for (i = 0; i < 4; i++)
    {
      addr[i] = Integer.parseInt(st[i]);
    }
    for (i = 0; i < 4; i++)
    {
      laddr = laddr | ((long) addr[i]) << 8 * (3 - i);
    }
    return laddr;
  }

  public static String getCSV(java.util.List list)
  {
    if (list.size() == 0)
    {
      return "";
    }
    java.util.Iterator it = null;
    StringBuffer sb = new StringBuffer();
    it = list.iterator();
    if (it.hasNext())
    {
      sb.append("" + it.next());
    }
    while (it.hasNext())
    {
      sb.append(",");
      sb.append("" + it.next());
    }
    return sb.toString();
  }

  /**
   * Tokens become keys with empty values, so duplicates collapse.
   */
  public static java.util.Hashtable getHash(String delimStr)
  {
    if (delimStr == null)
    {
      return null;
    }
    java.util.Hashtable ht = new java.util.Hashtable();
    StringTokenizer st = new StringTokenizer(delimStr, ",");
    while (st.hasMoreTokens())
    {
      ht.put("" + st.nextToken(), "");
    }
    return ht;
  }

  /**
   * A null string counts as empty through the caught NullPointerException.
   */
  public static boolean isEmpty(String str)
  {
    try
    {
      return str.trim().equals("");
    }
    catch (Exception e)
    {
      return true;
    }
  }

  public static String getMD5Sum(byte[] data) throws Exception
  {
    return null;
  }

  public static class Cassandra
  {

    /**
     * Returns a new time-based UUID string.
     */
    public static String getTimeUUID()
    {
      return new UUID(UUIDGen.newTime(), UUIDGen.getClockSeqAndNode()).toString();
    }
    // Converts epoch millis to 100ns intervals since the UUID epoch and packs them as a version 1 time field.
    public static String getTimeUUID(long timeMillis)
    {
      long _time = timeMillis * 10000 + 0x01b21dd213814000L;
      // The low 32 timestamp bits become time_low at the top; the next line moves bits 32-47 into
      // time_mid, and the one after sets version 1 with the top 12 bits.
      long time = _time << 32;
      time |= (_time & 0xFFFF00000000L) >> 16;
      time |= 0x1000 | ((_time >> 48) & 0x0FFF);
      return new UUID(time, UUIDGen.getClockSeqAndNode()).toString();
    }
    private static Object lock = new Object();
    private static long prev = -1;
    /**
     * Milliseconds times 1000, bumped by one when not above the previous value: two calls in
     * millisecond T give T*1000 and T*1000+1.
     */
    public static String getTimeStamp()
    {
      long cur = System.currentTimeMillis() * 1000;
      synchronized (lock)
      {
        if (cur > prev)
        {
          prev = cur;
        }
        else
        {
          cur = ++prev;
        }
      }
      return "" + cur;
    }
  }

}
