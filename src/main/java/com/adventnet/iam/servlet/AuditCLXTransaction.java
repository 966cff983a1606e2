/*
 * Accepts a GET callback and logs its type and dr-msg parameters at INFO level. It does no
 * validation and writes nothing to the response, so callers get an empty body.
 */
package com.adventnet.iam.servlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class AuditCLXTransaction
 */
public class AuditCLXTransaction extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(AuditCLXTransaction.class.getName());
	
        /**
         * Servlet Method to audit CLX Transaction
         */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
	{
		// Either parameter may be absent, in which case the log line shows the text null.
		String type = request.getParameter("type");
		String clxResponse = request.getParameter("dr-msg");
		logger.log(Level.INFO, "CLX response status is " + type + "for transaction "+clxResponse );
	}
}
