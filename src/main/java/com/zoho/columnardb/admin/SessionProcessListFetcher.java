/*
 * Serves an admin page that either lists the column database's active sessions as an HTML table or
 * terminates sessions by id. Each list or kill step takes the Ingres JDBC path when
 * ChangeDataController.isVectorwiseEngine is set and the PostgreSQL path otherwise. doGet reads
 * ACTION: "SESSIONLIST" goes through getProcessListAsHtml to getProcessList and one
 * engine-specific fetch, while any other value sends the SESSIONID list through killSessions and
 * killSession to one engine-specific kill. Each fetch and each kill opens its own connection and
 * closes it in a finally block, so calls share no connection state. The resulting status text is
 * escaped by encodeChars and written after a "Status:" prefix.
 */
package com.zoho.columnardb.admin;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionProcessListFetcher extends HttpServlet {

    // logger
    private static final Logger LOGGER = Logger.getLogger(SessionProcessListFetcher.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("ACTION");
        LOGGER.log(Level.INFO, "SessionProcessListFetcher - ACTION" + action);

        PrintWriter out = response.getWriter();
        // Stays empty when the kill path gets no SESSIONID, so the reply is just "Status:".
        String responseStatus = "";

        // Only the exact, case-sensitive value "SESSIONLIST" lists sessions; every other ACTION
        // value takes the kill path.
        if (action.equals("SESSIONLIST")) {
            responseStatus = getProcessListAsHtml();
        } else {
            // SESSIONID holds comma-separated ids, for example "4321,4322", each killed in turn by
            // killSessions.
            String connectionIds = request.getParameter("SESSIONID");
            LOGGER.log(Level.INFO, "SESSIONIDS = " + connectionIds);
            if (connectionIds != null) {
                responseStatus = killSessions(connectionIds);
            }
        }
        try {
            // encodeChars keeps printable ASCII, so the table markup passes through unchanged,
            // while other characters are URL-escaped; the newline after each successful kill, for
            // example, arrives as "%0A".
            responseStatus = encodeChars("" + responseStatus);
        } catch (Exception e) {
            // Any encoding failure replaces the whole status with this fixed message.
            responseStatus = "Unknown Error Happenend while encoding";
        }

        out.print("Status:" + responseStatus);
        out.close();
    }

    /**
     * Each row is an Object[] of one session's column values in result-set order; the engine flag
     * decides which source fills the list.
     */
    public static ArrayList<Object[]> getProcessList() {
        if (ChangeDataController.isVectorwiseEngine) {
            return getVWProcessList();
        }
        return getPSQLProcessList();
    }

    /**
     * Connects through DriverManager to an Ingres URL built from colDBHost, using the grid system
     * credentials, and calls the show_sessions procedure. Any exception is logged and the rows
     * gathered so far are returned, so a failed connection yields an empty list rather than an
     * error.
     */
    public static ArrayList<Object[]> getVWProcessList() {
        CallableStatement st = null;
        ResultSet rs = null;
        Connection con = null;
        ArrayList<Object[]> processlist = new ArrayList();
        try {
            con = DriverManager.getConnection(("jdbc:ingres://" + ChangeDataController.colDBHost + ":V97/imadb"), ChangeDataController.gridSystemUserName, ChangeDataController.gridSystemPassword);
            st = con.prepareCall("{call show_sessions}");
            if (st != null) {
                rs = st.executeQuery();
                if (rs != null) {
                    // The column count is read once from the metadata; JDBC columns are numbered
                    // from 1, hence getObject(i + 1) for array slot i.
                    int size = rs.getMetaData().getColumnCount();
                    Object[] temp = null;
                    while (rs.next()) {
                        // A fresh array per row keeps the rows in the returned list independent of
                        // each other.
                        temp = new Object[size];
                        for (int i = 0; i < size; i++) {
                            temp[i] = rs.getObject(i + 1);
                        }
                        processlist.add(temp);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        } finally {
            // Resources close in reverse order of opening, each in its own try, so one failing
            // close does not skip the others.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        return processlist;
    }

    /**
     * Takes a connection from colDBServerIpCred and reads pg_stat_activity for the databases
     * reports and test, leaving out the backend running this query. Errors are logged and the rows
     * gathered so far are returned, as in getVWProcessList.
     */
    public static ArrayList<Object[]> getPSQLProcessList() {
        Statement st = null;
        ResultSet rs = null;
        Connection con = null;
        ArrayList<Object[]> processlist = new ArrayList();
        try {
            con = ChangeDataController.colDBServerIpCred.getConnection();
            // Eight columns come back in the order of the header built by getProcessListAsHtml;
            // time is the seconds since query_start cast to bigint, which rounds, so 90.4 s shows
            // as 90 and 90.6 s as 91.
            String query = "select pid,client_addr,datname,usename,application_name,state, (extract(epoch from (current_timestamp - query_start))::bigint) as time,query from pg_stat_activity where pid != pg_backend_pid() and datname in ('reports','test')";
            st = con.createStatement();
            if (st != null) {
                rs = st.executeQuery(query);
                if (rs != null) {
                    int size = rs.getMetaData().getColumnCount();
                    Object[] temp = null;
                    while (rs.next()) {
                        temp = new Object[size];
                        for (int i = 0; i < size; i++) {
                            temp[i] = rs.getObject(i + 1);
                        }
                        processlist.add(temp);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        return processlist;
    }

    /**
     * Wraps the rows from getProcessList in a bordered table under a fixed header row of nine
     * cells, the first left blank for the checkbox column. Every cell value and checkbox value
     * goes through IAMEncoder.encodeHTML before it enters the markup.
     */
    public static String getProcessListAsHtml() {
        String VWIP = ChangeDataController.colDBHost;

        StringBuilder processListHtml = new StringBuilder("");

        List<Object[]> processList = getProcessList();

        processListHtml.append("<table cellpadding=5 cellspacing=5 border=2>").append("<tr><td></td><td>Session ID</td><td>Client Host</td><td> Database</td><td> User</td><td> Terminal </td><td>State</td><td> Elapsed Time(s)</td><td> Session  Query</td></tr>");

        for (int i = 0; i < processList.size(); i++) {
            Object[] rowList = processList.get(i);
            String row = "";
            // The row string restarts at column 0 with the checkbox cell, and then each column
            // adds one cell; a null value prints as "null" through String.valueOf.
            for (int j = 0; j < rowList.length; j++) {
                if (j == 0) {
                    // The checkbox value joins the host and the first column, so host "dbhost" and
                    // session 4321 give "dbhost-4321".
                    String checkboxValue = VWIP + "-" + rowList[j];
                    row = "<td><input type='checkbox' name='SESSION_TO_DELETE' value='" + IAMEncoder.encodeHTML(checkboxValue) + "'></td>";
                }
                row = row + "<td>" + IAMEncoder.encodeHTML(String.valueOf(rowList[j])) + "</td>";
            }
            processListHtml.append("<tr>").append(row).append("</tr>");
        }
        processListHtml.append("</table>");
        return processListHtml.toString();
    }

    /**
     * Splits on commas and kills each id in order, concatenating the per-id status texts; an empty
     * string still splits into one empty id, so one kill is attempted.
     */
    public static String killSessions(String connectionIds) {
        StringBuilder status = new StringBuilder("");
        String[] connectionIdArr = connectionIds.split(",");
        if (connectionIdArr != null) {
            for (String sessionId : connectionIdArr) {
                status.append(killSession(sessionId));
            }
        }
        return status.toString();
    }

    public static String killSession(String connectionId) {
        if (ChangeDataController.isVectorwiseEngine) {
            return killVWSession(connectionId);
        }
        return killPSQLSession(connectionId);
    }

    /**
     * Opens a new Ingres connection for each id and passes the id as a string to the kill_session
     * procedure. Success text ends with a newline, while failure text does not.
     */
    public static String killVWSession(String connectionId) {
        int res = 0;
        String result = "Session ID-" + connectionId;
        Connection con = null;
        CallableStatement cs = null;
        try {
            con = DriverManager.getConnection(("jdbc:ingres://" + ChangeDataController.colDBHost + ":V97/imadb"), ChangeDataController.gridSystemUserName, ChangeDataController.gridSystemPassword);
            cs = con.prepareCall("callproc kill_session (?)");
            cs.setString(1, connectionId);
            res = cs.executeUpdate();
            result += " is closed successfully\n";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
            result += " is not closed";
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        return result;
    }

    /**
     * Takes a connection from colDBServerIpCred and calls pg_terminate_backend with the id. The id
     * is trimmed and parsed as an int, so " 4321" works, while a non-numeric id throws
     * NumberFormatException, which is caught and reported as "is not closed". Success is reported
     * once the statement runs without an exception.
     */
    public static String killPSQLSession(String connectionId) {
        int res = 0;
        String result = "Session ID-" + connectionId;
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = ChangeDataController.colDBServerIpCred.getConnection();
            ps = con.prepareStatement("select pg_terminate_backend(?)");
            ps.setInt(1, Integer.parseInt(connectionId.trim()));
            ps.executeQuery();
            result += " is closed successfully\n";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
            result += " is not closed";
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        return result;
    }

    /**
     * Characters from 0x20 through 0x7E are copied unchanged; every other char is URL-encoded on
     * its own as UTF-8, so '\n' becomes "%0A" and 'é' becomes "%C3%A9". Java always supports
     * UTF-8, so the single-space fallback is not expected to run.
     */
    private static String encodeChars(String input) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (c >= 0x0020 && c < 0x007f) {
                sb.append(c);
            } else {
                String str;
                try {
                    str = URLEncoder.encode(String.valueOf(c), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    str = " ";
                }
                sb.append(str);
            }
        }

        return sb.toString();
    }
}
