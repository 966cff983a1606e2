package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMProxy;
import com.adventnet.zoho.Main;
import com.zoho.accounts.AccountsConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The location of an IP address: country, region, city, coordinates and time zone. Addresses are
 * looked up in the ranges of {@code <IAM>/ipinfo.csv} (lines
 * {@code start_ip,end_ip,country_code,country_name,region,city,latitude,longitude,time_zone,time_zone_id});
 * an address in no range has no IPInfo (null).
 */
public class IPInfo {

	private static final Logger LOGGER = Logger.getLogger(IPInfo.class.getName());
	private static final String[] KEYS = { "COUNTRY_CODE", "COUNTRY_NAME", "REGION", "CITY", "LATITUDE", "LONGITUDE", "TIME_ZONE", "TIME_ZONE_ID" };
	/**
	 * Loaded on the first lookup and never reloaded afterwards.
	 */
	private static List<Object[]> ranges;

	private final JSONObject info;

	public IPInfo(JSONObject info) {
		this.info = info;
	}

	public static IPInfo getIPInfo(HttpServletRequest request) {
		return getIPInfo(IAMProxy.getInstance().getRemoteIPAddr(request));
	}

	public static IPInfo getIPInfo(String ipAddress) {
		return getIPInfo(ipAddress, 0);
	}

	/** The table is read locally, so the connection timeout of a remote lookup does not apply. */
	public static IPInfo getIPInfo(String ipAddress, int connectionTimeout) {
		// While IPADDRESS_INFO_ENABLED is off, every address has no IPInfo.
		if (ipAddress == null || !AccountsConfiguration.IPADDRESS_INFO_ENABLED.toBooleanValue()) {
			return null;
		}
		try {
			BigInteger ip = new BigInteger(1, InetAddress.getByName(ipAddress.trim()).getAddress());
			// Ranges are scanned in file order, so when ranges overlap the first one that contains
			// the address wins.
			for (Object[] range : getRanges()) {
				if (ip.compareTo((BigInteger) range[0]) >= 0 && ip.compareTo((BigInteger) range[1]) <= 0) {
					// Copies the cached row, so adding IP_ADDRESS does not change the row that
					// later lookups share.
					JSONObject json = new JSONObject((JSONObject) range[2], JSONObject.getNames((JSONObject) range[2]));
					return new IPInfo(json.put("IP_ADDRESS", ipAddress));
				}
			}
		} catch (Exception e) {
			// An unparsable address or a failed load gives null and is logged only at FINE.
			LOGGER.log(Level.FINE, "No location for " + ipAddress, e);
		}
		return null;
	}

	/** The priority of a remote lookup's source; all locations come from the one table here. */
	public static IPInfo getIPInfoWithPriority(String ipAddress, int priority) {
		return getIPInfo(ipAddress);
	}

	/**
	 * Synchronized so that concurrent first lookups read the file only once.
	 */
	private static synchronized List<Object[]> getRanges() throws Exception {
		if (ranges == null) {
			List<Object[]> list = new ArrayList<Object[]>();
			File file = new File(Main.getIAMPath(), "ipinfo.csv");
			// A missing file leaves an empty table. Every lookup then returns null, and the file
			// is not looked for again.
			if (file.exists()) {
				try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
					String line;
					while ((line = in.readLine()) != null) {
						// Limit -1 keeps trailing empty fields, so a row whose time-zone columns
						// are empty still has all ten fields.
						String[] f = line.split(",", -1);
						// Comment lines and rows with fewer than ten fields are skipped. Fields
						// beyond the tenth are ignored.
						if (line.startsWith("#") || f.length < 2 + KEYS.length) {
							continue;
						}
						JSONObject json = new JSONObject();
						for (int i = 0; i < KEYS.length; i++) {
							json.put(KEYS[i], f[2 + i].trim());
						}
						// A bad address in any row throws and aborts the load. ranges then stays
						// null, so the next lookup reads the file again.
						list.add(new Object[] { new BigInteger(1, InetAddress.getByName(f[0].trim()).getAddress()), new BigInteger(1, InetAddress.getByName(f[1].trim()).getAddress()), json });
					}
				}
			}
			ranges = list;
		}
		return ranges;
	}

	public String getIPAddress() {
		return info.optString("IP_ADDRESS", null);
	}

	public String getCountryCode() {
		return info.optString("COUNTRY_CODE", null);
	}

	public String getCountryName() {
		return info.optString("COUNTRY_NAME", null);
	}

	public String getRegion() {
		return info.optString("REGION", null);
	}

	public String getCity() {
		return info.optString("CITY", null);
	}

	public String getLatitude() {
		return info.optString("LATITUDE", null);
	}

	public String getLongitude() {
		return info.optString("LONGITUDE", null);
	}

	/** The UTC offset, such as +05:30. */
	public String getTimeZone() {
		return info.optString("TIME_ZONE", null);
	}

	/** The zone name, such as Europe/Berlin. */
	public String getTimeZoneID() {
		return info.optString("TIME_ZONE_ID", null);
	}

	/**
	 * Returns the live object, so changes to it show in the getters.
	 */
	public JSONObject getAsJson() {
		return info;
	}
}
