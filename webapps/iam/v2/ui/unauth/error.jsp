<%-- The page of a short URL that is unknown or has expired (ShortenUrlAction) --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Error</title></head>
<body><h1 id="message"><%= com.adventnet.iam.internal.Util.getI18NMsg(request, "IAM.ERROR.INVALID.URL.DESC") %></h1></body></html>
