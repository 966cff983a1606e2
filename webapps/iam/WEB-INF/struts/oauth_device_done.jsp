<%-- The page that device approve and reject end on. --%><%@ page contentType="text/html;charset=UTF-8" %>
<html><body><p>Done. You can go back to your device.</p></body></html>
