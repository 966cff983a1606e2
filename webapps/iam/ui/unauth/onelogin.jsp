<%-- The sign-in page of /onelogin (SignIn), the same as /signin. --%>
<%@ include file="signin.jsp" %>
