<%-- The cross-organisation invitation that cannot be shown. --%><%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="s" uri="/struts-tags" %>
<html><body><h1>Error</h1><p id="error"><s:property value="#error"/> <s:property value="#oauthExp.errorCode"/></p></body></html>
