<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- SignOut's page after signing out: serviceurl to go back to, zidp of a federated sign-in. --%>
<html><head><title>Signed out</title></head><body><p>You are signed out.</p>
<p><a href="${IAMEncoder.encodeHTML(serviceurl)}">Continue</a> ${IAMEncoder.encodeHTML(zidp)}</p></body></html>
