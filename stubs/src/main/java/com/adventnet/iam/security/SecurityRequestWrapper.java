/*
 * Stand-in for the security library's request wrapper (com.adventnet.iam.security.SecurityRequestWrapper):
 * the request as the security filter passes it on, with its URL rule, the authenticated user and
 * roles, the parts of a multipart request (its files, and its form fields as parameters) and the body that the rule's
 * input stream names.
 */
package com.adventnet.iam.security;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private final String contextName;
	private ActionRule urlActionRule;
	private String remoteUser;
	private String orgUser;
	private final List<String> roles = new ArrayList<String>();
	private List<UploadedFileItem> multipartFiles;
	private final Map<String, String[]> multipartFields = new LinkedHashMap<String, String[]>();
	private String streamContent;
	private Cookie csrfCookie;

	SecurityRequestWrapper(HttpServletRequest request, String contextName)
	{
		super(request);
		this.contextName = contextName;
	}

	/**
	 * The wrapper that the security filter made for this request, or a new one around it.
	 */
	public static SecurityRequestWrapper getInstance(HttpServletRequest request)
	{
		HttpServletRequest r = request;
		while(r instanceof HttpServletRequestWrapper)
		{
			if(r instanceof SecurityRequestWrapper)
			{
				return (SecurityRequestWrapper) r;
			}
			r = (HttpServletRequest) ((HttpServletRequestWrapper) r).getRequest();
		}
		String context = request.getContextPath();
		return new SecurityRequestWrapper(request, context == null || context.isEmpty() ? "ROOT" : context.substring(1)); // No I18N
	}

	public String getContextName()
	{
		return contextName;
	}

	void setURLActionRule(ActionRule rule)
	{
		this.urlActionRule = rule;
	}

	public ActionRule getURLActionRule()
	{
		return urlActionRule;
	}

	/** The CSRF cookie that the filter issued to this request, which carried none. */
	void setCSRFCookie(Cookie csrfCookie)
	{
		this.csrfCookie = csrfCookie;
	}

	@Override
	public Cookie[] getCookies()
	{
		Cookie[] cookies = super.getCookies();
		if(csrfCookie == null)
		{
			return cookies;
		}
		Cookie[] all = cookies == null ? new Cookie[1] : Arrays.copyOf(cookies, cookies.length + 1);
		all[all.length - 1] = csrfCookie;
		return all;
	}

	public void addRemoteUser(String remoteUser)
	{
		this.remoteUser = remoteUser;
	}

	public void addOrgUser(String orgUser)
	{
		this.orgUser = orgUser;
	}

	public void addRoles(List<String> roles)
	{
		this.roles.addAll(roles);
	}

	/** The user's roles joined by ";", null for none. */
	public String getRoles()
	{
		return roles.isEmpty() ? null : String.join(";", roles);
	}

	@Override
	public String getRemoteUser()
	{
		return remoteUser != null ? remoteUser : super.getRemoteUser();
	}

	@Override
	public Principal getUserPrincipal()
	{
		final String user = orgUser != null ? orgUser : remoteUser;
		return user == null ? super.getUserPrincipal() : () -> user;
	}

	@Override
	public boolean isUserInRole(String role)
	{
		return roles.contains(role) || super.isUserInRole(role);
	}

	public boolean isMultipartRequest()
	{
		return ServletFileUpload.isMultipartContent(this);
	}

	/**
	 * The file parts of a multipart request, each kept in a temporary file.
	 */
	public synchronized List<UploadedFileItem> getMultipartFiles() throws Exception
	{
		if(multipartFiles == null)
		{
			multipartFiles = new ArrayList<UploadedFileItem>();
			if(isMultipartRequest())
			{
				DiskFileItemFactory factory = new DiskFileItemFactory(0, new File(System.getProperty("java.io.tmpdir")));
				for(FileItem item : new ServletFileUpload(factory).parseRequest(this))
				{
					if(item.isFormField())
					{
						String[] values = multipartFields.getOrDefault(item.getFieldName(), new String[0]);
						values = Arrays.copyOf(values, values.length + 1);
						values[values.length - 1] = item.getString("UTF-8"); // No I18N
						multipartFields.put(item.getFieldName(), values);
					}
					else
					{
						File file = File.createTempFile("upload", ".tmp"); // No I18N
						item.write(file);
						multipartFiles.add(new UploadedFileItem(item.getFieldName(), item.getName(), file, item.getContentType()));
					}
				}
			}
		}
		return multipartFiles;
	}

	@Override
	public String getParameter(String name)
	{
		String[] values = multipartFields.get(name);
		return values != null ? values[0] : super.getParameter(name);
	}

	@Override
	public String[] getParameterValues(String name)
	{
		return multipartFields.containsKey(name) ? multipartFields.get(name) : super.getParameterValues(name);
	}

	@Override
	public Map<String, String[]> getParameterMap()
	{
		Map<String, String[]> map = new LinkedHashMap<String, String[]>(super.getParameterMap());
		map.putAll(multipartFields);
		return map;
	}

	@Override
	public Enumeration<String> getParameterNames()
	{
		return Collections.enumeration(getParameterMap().keySet());
	}

	/**
	 * The request body, when the URL rule takes it as an input stream.
	 */
	public synchronized String getFilteredStreamContent() throws IOException
	{
		if(streamContent == null && urlActionRule != null && urlActionRule.getInputStreamRule() != null)
		{
			streamContent = IOUtils.toString(super.getReader());
		}
		return streamContent;
	}

	/**
	 * The body that the URL rule takes as an input stream is read once and given afresh to every reader (the filter's
	 * checks, the servlet, the access log).
	 */
	@Override
	public ServletInputStream getInputStream() throws IOException
	{
		if(getFilteredStreamContent() == null)
		{
			return super.getInputStream();
		}
		final ByteArrayInputStream in = new ByteArrayInputStream(streamContent.getBytes(getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding())); // No I18N
		return new ServletInputStream()
		{
			@Override
			public int read()
			{
				return in.read();
			}

			@Override
			public boolean isFinished()
			{
				return in.available() == 0;
			}

			@Override
			public boolean isReady()
			{
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener)
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException
	{
		return getFilteredStreamContent() == null ? super.getReader() : new BufferedReader(new StringReader(streamContent));
	}

	/**
	 * The names of the request's parameters that the URL rule marks secret.
	 */
	public ArrayList<String> getSecretParams()
	{
		ArrayList<String> secret = new ArrayList<String>();
		if(urlActionRule != null)
		{
			for(Enumeration<String> names = getParameterNames(); names.hasMoreElements();)
			{
				String name = names.nextElement();
				ParameterRule rule = urlActionRule.getParameterRule(name);
				if(rule != null && rule.isSecret())
				{
					secret.add(name);
				}
			}
		}
		return secret;
	}

	/**
	 * The parameter parsed as an XML document, or null when it is missing or not XML.
	 */
	public Element getXMLParameter(String name)
	{
		String value = getParameter(name);
		if(value == null)
		{
			return null;
		}
		try
		{
			return SecurityUtil.getDocumentBuilder().parse(new InputSource(new StringReader(value))).getDocumentElement();
		}
		catch(Exception e)
		{
			return null;
		}
	}

}
