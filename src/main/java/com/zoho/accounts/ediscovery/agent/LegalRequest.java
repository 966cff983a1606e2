/*
 * Legal export request that limits output to a requested list of mailboxes and an optional date
 * range read from the job's extra info. Every per-email write or zip stream goes through
 * addEmailToPath, which rejects emails outside the requested list and prefixes the path with the
 * email as a folder. processedEmails records which mailboxes a run has finished so callers can
 * skip them. The HttpServletRequest constructor sets none of these, leaving the email list empty
 * and both dates unset.
 */
package com.zoho.accounts.ediscovery.agent;

import com.zoho.accounts.ediscovery.common.EDiscoveryException;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegalRequest extends EDiscoveryRequest {

	private static final long serialVersionUID = 100L;

	/**
	 * Requested mailboxes in job order; addEmailToPath checks membership against this list.
	 */
	private List<String> emails = new ArrayList<>();
	/**
	 * A set, so recording the same email twice has no effect.
	 */
	private Set<String> processedEmails = new HashSet<>();

	private LocalDate startDate;
	private LocalDate endDate;

	public LegalRequest(long jobId, JSONObject jobDetails) throws Exception {
		super(jobId, jobDetails);
		initRequestedEmails(getExtraInfo("emails"));
		initStartDate(getExtraInfo("start_time"));
		initEndDate(getExtraInfo("end_time"));
	}

	public LegalRequest(HttpServletRequest request) throws Exception {
		super(request);
	}

	private void initRequestedEmails(Object emails) {
		if (emails == null) {
			return;
		}
		JSONArray emailsArray = new JSONArray((String) emails);
		emailsArray.forEach(email -> this.emails.add((String) email));
	}

	private void initStartDate(Object startDate) {
		if (startDate == null) {
			return;
		}
		// The value is epoch seconds as a string; non-numeric text throws NumberFormatException.
		long startDateEpoch = Long.parseLong((String) startDate);
		// Converted in the JVM default zone and only the date kept, so 0 becomes 1970-01-01 under
		// UTC but 1969-12-31 in a zone five hours behind.
		this.startDate = Instant.ofEpochSecond(startDateEpoch)
				.atZone(ZoneId.systemDefault())
				.toLocalDate();
	}

	private void initEndDate(Object endDate) {
		if (endDate == null) {
			return;
		}
		// Parsed the same way as the start date, so both ends of the range use the same JVM zone.
		long endDateEpoch = Long.parseLong((String) endDate);
		this.endDate = Instant.ofEpochSecond(endDateEpoch)
				.atZone(ZoneId.systemDefault())
				.toLocalDate();
	}

	/**
	 * Returns the list itself, so changes made by callers also change which emails addEmailToPath
	 * accepts.
	 */
	public List<String> getEmails() {
		return emails;
	}

	public void addToProcessedEmails(String email) {
		processedEmails.add(email);
	}

	public boolean isProcessedEmail(String email) {
		return processedEmails.contains(email);
	}

	public boolean hasStartDate() {
		return startDate != null;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public boolean hasEndDate() {
		return endDate != null;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public OutputStream getOutputStream(String email, String filePath) throws Exception {
		return getOutputStream(email, filePath, false);
	}

	public OutputStream getOutputStream(String email, String filePath, boolean overWrite) throws Exception {
		filePath = addEmailToPath(email, filePath);
		return getOutputStream(filePath, overWrite);
	}

	public void writeFile(String email, String filePath, byte[] data) throws Exception {
		writeFile(email, filePath, data, false);
	}

	public void writeFile(String email, String filePath, InputStream inputStream) throws Exception {
		writeFile(email, filePath, inputStream, false);
	}

	public void writeFile(String email, String filePath, byte[] data, boolean overWrite) throws Exception {
		filePath = addEmailToPath(email, filePath);
		super.writeFile(filePath, data, overWrite);

	}

	public void writeFile(String email, String filePath, InputStream inputStream, boolean overWrite) throws Exception {
		filePath = addEmailToPath(email, filePath);
		super.writeFile(filePath, inputStream, overWrite);
	}

	@Override
	public MultiZipOutputStream getMultiZipOutputStream(String email) throws Exception {
		// Starts numbering at 1 and places the zips in the email's folder.
		return getMultiZipOutputStream(1, email);
	}

	public MultiZipOutputStream getMultiZipOutputStream(String email, String basePath) throws Exception {
		return getMultiZipOutputStream(email, basePath, 1);
	}

	public MultiZipOutputStream getMultiZipOutputStream(int startIndex, String email) throws Exception {
		String baseName = "attachments/zip-file";
		baseName = addEmailToPath(email, baseName);
		return createMultiZipOutputStreamInstance(baseName, startIndex);
	}

	@Override
	public MultiZipOutputStream getMultiZipOutputStream(int startIndex) throws Exception {
		// Without an email the zips go under attachments at the request root.
		String baseName = "attachments/zip-file";
		return createMultiZipOutputStreamInstance(baseName, startIndex);
	}

	public MultiZipOutputStream getMultiZipOutputStream(String email, String basePath, int startIndex) throws Exception {
		// basePath is checked before being placed between attachments and zip-file.
		validateBasePath(basePath);
		String baseName = "attachments/" + basePath + "/" + "zip-file";
		baseName = addEmailToPath(email, baseName);
		return createMultiZipOutputStreamInstance(baseName, startIndex);
	}

	@Override
	public MultiZipOutputStream getMultiZipOutputStream(String basePath, int startIndex) throws Exception {
		validateBasePath(basePath);
		String baseName = "attachments/" + basePath + "/" + "zip-file";
		return createMultiZipOutputStreamInstance(baseName, startIndex);
	}

	private String addEmailToPath(String email, String path) throws EDiscoveryException {
		if (!emails.contains(email)) {
			throw new EDiscoveryException("Email not found in requested emails");
		}
		path = email + "/" + path;
		return path;
	}
}
