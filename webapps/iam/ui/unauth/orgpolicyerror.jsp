<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- SignUp shows this when registration is not allowed: session ERROR_MESSAGE and backto_url. --%>
<html><head><title>Not allowed</title></head><body><p>${IAMEncoder.encodeHTML(ERROR_MESSAGE)}</p>
<p><a href="${IAMEncoder.encodeHTML(backto_url)}">Back</a></p></body></html>
