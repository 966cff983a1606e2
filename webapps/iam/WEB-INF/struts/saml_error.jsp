<%-- A SAML request that cannot go on. --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body><h1>Error</h1><p id="error"><s:property value="#SAMLException.message"/><s:property value="#ERROR_MESSAGE"/> <%= request.getAttribute("ERROR_MESSAGE") == null ? "" : request.getAttribute("ERROR_MESSAGE") %></p></body></html>
