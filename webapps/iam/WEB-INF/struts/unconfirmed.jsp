<%-- The page of a user whose email is not confirmed yet (/una/unconfirmed). --%><%@ page contentType="text/html;charset=UTF-8" %>
<html><body><p>Your account is not confirmed yet. Open the link in the confirmation mail we sent you.</p></body></html>
