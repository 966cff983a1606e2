/*
 * Health-check servlet. A GET prints "ControllerStatus:1" when the column store returns a
 * parseable instance ID and "ControllerStatus:0" otherwise. It also stores 200 or 500 as
 * _c_node_status in the request's _custom_fields attribute.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ControllerStatusChecker extends HttpServlet{
    private static final Logger LOGGER = Logger.getLogger(ControllerStatusChecker.class.getName());
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        PrintWriter out = response.getWriter();
        boolean status = getStatus();       
        int requestStatus = status?1:0;     //Response 200 for Grid Controller
        Map<String,Object> customFields = new HashMap<String,Object>();
	// Only the custom-fields map carries 200 or 500; the response's own HTTP status is not set
	// here.
	customFields.put("_c_node_status", requestStatus==1?200:500);
	request.setAttribute("_custom_fields", customFields);
        out.print("ControllerStatus:"+requestStatus);
        out.close();
    }
    
    /**
     * Any exception counts as down: a failed query, a null result (whose toString throws) or a
     * non-numeric value. Each is logged, and the method returns false.
     */
    private boolean getStatus(){
        boolean status = false;
        try{
             Long.parseLong(SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetColDBInstanceID"),new RptSlaveAdapter(ChangeDataController.colDBServerIpCred)).toString());
             status = true;
        }
        catch(Exception e){
            log(e);
        }
        return status;
    }
    
    public static void log(Exception e){
        LOGGER.log(Level.SEVERE, "Exception Caught on ControllerStatusChecker", e);
    }
}
