<%-- An OAuth request that cannot go on: its error code. --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body><h1>Error</h1><p id="error"><s:property value="#OAuthException.errorCode"/></p><p><s:property value="#OAuthException.message"/></p></body></html>
