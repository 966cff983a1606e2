<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- SignIn and Response send the browser here when the service URL is not a trusted domain (session thirdparty.serviceurl). --%>
<html><head><title>Authorize</title></head><body>
<p>You are signed in. Continue to <a href="${IAMEncoder.encodeHTML(sessionScope['thirdparty.serviceurl'])}">${IAMEncoder.encodeHTML(sessionScope['thirdparty.serviceurl'])}</a>?</p>
</body></html>
