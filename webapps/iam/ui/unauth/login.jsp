<%-- The sign-in page of /login (SignIn), the same as /signin. --%>
<%@ include file="signin.jsp" %>
