/*
 * Runs the Struts prepare-and-execute filter except on request URIs that match the "exclude" init
 * parameter. Those requests go straight down the filter chain and skip Struts entirely.
 */
package com.zoho.accounts.filter;

import com.adventnet.iam.IAMUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;

public class StructsFilter extends StrutsPrepareAndExecuteFilter
{
	private String exclude = "";
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc)
			throws IOException, ServletException 
	{
		HttpServletRequest  request = ( HttpServletRequest  ) req;
		String uri = request.getRequestURI();
		// Excluded URIs are passed on unchanged, and Struts never sees them.
		if((IAMUtil.isMatches(exclude,uri)))
		{
			fc.doFilter(req, res);
		}
		else
		{
			super.doFilter(req, res, fc);
		}

	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException 
	{
		super.init(filterConfig);
		// Read after the parent init; until init runs, exclude holds the empty string.
		exclude = filterConfig.getInitParameter("exclude");
	}
}
