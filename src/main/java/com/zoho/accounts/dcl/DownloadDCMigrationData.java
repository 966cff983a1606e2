/*
 * Serves one org's migration file as a zip download. doGet maps the download_type parameter to one
 * of three file-name builders, each applied to the zid parameter. It reads that file fully through
 * AccountsSetup's getDFile and writes the bytes to the response. Any exception is logged and
 * answered with a one-line JSON error body. doPost does nothing.
 */
package com.zoho.accounts.dcl;

import com.zoho.accounts.internal.AccountsSetup;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tika.io.IOUtils;

public class DownloadDCMigrationData extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final Logger LOGGER = Logger.getLogger(DownloadDCMigrationData.class.getName());

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String downloadType = request.getParameter("download_type");
        response.setContentType("application/zip");
        response.setHeader("Pragma", null);
        response.setHeader("Expires", null);
        // Lets a cache reuse the response for 60 seconds and then requires revalidation.
        response.setHeader("Cache-Control", "max-age=60, must-revalidate");

        try {
            // Without download_type nothing is written, so the reply is an empty body under the
            // zip content type.
            if (downloadType != null) {
                String orgId = request.getParameter("zid");
                String filepath = null;
                // valueOf throws IllegalArgumentException for a name that is not an enum constant,
                // and the catch below handles it.
                if (DCMigrationUtil.DownloadType.valueOf(downloadType) == DCMigrationUtil.DownloadType.userdata) {
                    filepath = DCMigrationUtil.getUserDataFileName(orgId);
                }
                else if (DCMigrationUtil.DownloadType.valueOf(downloadType) == DCMigrationUtil.DownloadType.zidmapping) {
                    filepath = DCMigrationUtil.getZidMappingFileName(orgId);
                }
                else if (DCMigrationUtil.DownloadType.valueOf(downloadType) == DCMigrationUtil.DownloadType.td) {
                    filepath = DCMigrationUtil.getUserTicketFileName(orgId);
                }
                // The file name built from zid is also the name offered to the browser for saving.
                response.setHeader("Content-Disposition", "attachment;filename=\"" + filepath + "\"");
                // The whole file is loaded into a byte array before anything is written, so memory
                // use grows with file size.
                byte[] data = IOUtils.toByteArray(AccountsSetup.getInstance().getDFile(filepath));
                response.getOutputStream().write(data);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "zfs file download error:", e);
			response.getWriter().print("{\"error\":\"error occured\"}");
		}
	}
}
