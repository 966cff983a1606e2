/*
 * Servlet that delivers diagnostic data to the requesting host, chosen by ACTIONSTR: a profiling
 * run of a supplied query, an engine log for a date, a named sync log, or the disk usage of /home.
 * The file actions copy a local file over SCP to request.getRemoteAddr, into a logs directory
 * under the INSTANCENAME user's home, using the grid system credentials. Each action then prints
 * "PROFILE:" and a file name or value. An unrecognised action prints nothing.
 */
package com.zoho.columnardb.admin;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.columnardb.controller.framework.ssh.SSHWrapper;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendFilesToApp extends HttpServlet {
    /**
     * Shell script run with the generated SQL file as its single argument.
     */
    private static final String COMMAND_PROFILE = "/bin/sh /home/sas/ingres/profile.sh";

    public void doGet(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("ACTIONSTR");
        String instanceName = request.getParameter("INSTANCENAME");
        String scpToPath = "/home/" + instanceName + "/dad/AdventNet/Sas/logs";
        PrintWriter out = response.getWriter();

        // A missing ACTIONSTR leaves action null, and this equals call throws
        // NullPointerException.
        if (action.equals("COLDBPROFILING")) {
            String query = request.getParameter("QUERY");
            StringBuilder sb = new StringBuilder();
            // One timestamp names both the script profile_<t>.sql and the output file profile_<t>,
            // which ties them together for the copy and the cleanup.
            long current_time = System.currentTimeMillis();
            File fileProfSql = new File("/home/sas/ingres/profile_" +
					current_time + ".sql");
            String profFileName = "profile_"+current_time;
            File profOutput = new File("/home/sas/ingres/"+ profFileName);
            PrintWriter outFile = new PrintWriter(fileProfSql);
            // The script turns profiling on, sends its output to profOutput, runs the query, then
            // turns profiling off. Each statement ends with \g, written "\\g" in Java, for the
            // command-line client.
            sb.append(
                "call vectorwise (setconf 'server, profiling, ''true''');\\g\n");
            sb.append(
                "call vectorwise (setconf 'server, profile_file, ''");
            sb.append(profOutput);
            sb.append("''');\\g\n");

            sb.append(query + "\\g\n");
            sb.append(
                "call vectorwise (setconf 'server, profiling, ''false''');\\g");
            outFile.println(sb.toString());
            outFile.close();

            try {
                Process p = new ProcessBuilder((COMMAND_PROFILE +
                        " " + fileProfSql).split(" ")).redirectErrorStream(true).start();
                BufferedReader pOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // The output is read to the end before waitFor, so the child cannot stall on a
                // full pipe.
                while (pOut.readLine() != null) {
                }
                pOut.close();
                p.waitFor();

                if (p.exitValue() == 0) {
                    out.println("profile created");
                } else {
                    out.println(p.exitValue() + "");
                }
            } catch (InterruptedException e) {
                out.println("Exception");
            }

            // The copy is attempted even if profiling failed, and both local files are deleted
            // afterwards in every non-exception case.
            scpFile(request, profOutput.toString(), scpToPath + "/" + profFileName + ".txt");
            out.println("PROFILE:" + profFileName + ".txt");
            fileProfSql.delete();
            profOutput.delete();
        } else if (action.equals("VWLOG")) {
            String date = request.getParameter("DATESTR");
            // DATESTR is used as a directory name, and the file name includes this server's
            // column-store IP.
            String localFile = "/home/sas/dad/Zoho/ColDB/logs/Vectorwise/" + date + 
						"/application_" +
						ChangeDataController.colDBServerIpCred.ipAddr + "_sas.csv";
            // A timestamp makes the remote name unique for each request.
            String fileName = "vwlog_" + System.currentTimeMillis() + ".txt";
            String remoteFile = scpToPath + "/" + fileName;
            scpFile(request, localFile, remoteFile);
            out.println("PROFILE:" + fileName);
        } else if (action.equals("COLDBSYNCLOG")) {
            String logFileName = request.getParameter("LOGFILENAME");
            String localFile = "/home/sas/dad/Zoho/ColDB/logs/" + logFileName +
					".txt";
            // Canonical-path check: a LOGFILENAME of "../x" produces a path that resolves to x.txt
            // in the parent of the logs directory. It fails the prefix test and is answered with
            // 400 before any copy happens.
            String logDir = new File("/home/sas/dad/Zoho/ColDB/logs").getCanonicalPath() + File.separator;
            if (!new File(localFile).getCanonicalPath().startsWith(logDir)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String remoteFile = scpToPath + "/" + logFileName + ".txt";
            scpFile(request, localFile, remoteFile);
            // The user-supplied name is HTML-encoded before it is echoed back.
            out.println("PROFILE: " + IAMEncoder.encodeHTML(logFileName) +".txt");
	} else if (action.equals("DISKUSAGE")) {
		String memory = "-1";
		String result = getDiskUsage();
				try {
				// Drops the last character of df's figure, the percent sign: "42%" becomes "42".
				// An empty result makes substring throw, and the exception message is printed
				// instead.
				memory = result.substring(0, result.length()-1);
				} catch (Exception e) {
					memory = e.getMessage();
			}
		out.println("PROFILE:"+IAMEncoder.encodeHTML(memory));
	}
    }

	/**
	 * Runs a pipeline through sh: df for /home, its last line, and the field before the last,
	 * which is the use percentage. A nonzero exit or any exception prints a stack trace and
	 * returns "FAILED".
	 */
	public static String getDiskUsage() {
		try {
			String cmd[] = {"/bin/sh","-c","df -h /home | tail -1 | awk '{print $(NF-1)}'"};
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
           	BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			StringBuilder sb = new StringBuilder("");
           	String line;
           	// stdout is read fully before waitFor; stderr is read only after a nonzero exit and
           	// folded into the thrown message.
           	while ((line = stdInput.readLine()) != null) {
                sb.append(line);
           	}
            p.waitFor();
            if (p.exitValue() != 0) {
            	sb.append("Error occured");
  	           	while ((line = stdError.readLine()) != null) {
                	sb.append(line);
           		}
                throw new RuntimeException("The exit value is " + p.exitValue() + "\n" + sb.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "FAILED";
        }
    }

    /**
     * Errors are printed and swallowed, so callers still print the PROFILE name even when the copy
     * failed.
     */
    public void scpFile(HttpServletRequest request, String localFile,
        String remoteFile) {
        try {

            SSHWrapper.ScpWrapper scp = new SSHWrapper.ScpWrapper(request.getRemoteAddr(),
                    ChangeDataController.gridSystemUserName,
                    ChangeDataController.gridSystemPassword, 10);
			scp.putFile(remoteFile, localFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
