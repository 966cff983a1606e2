<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<%-- Error page of a federated sign-in: ERROR_MESSAGE, and ACCOUNT_LOCKED when the account is locked. --%>
<html><head><title>Sign in failed</title></head><body><p>${IAMEncoder.encodeHTML(ERROR_MESSAGE)}</p>
<p>Account locked: ${ACCOUNT_LOCKED == true}</p></body></html>
