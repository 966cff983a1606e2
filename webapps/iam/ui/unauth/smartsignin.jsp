<%@ page contentType="text/html;charset=UTF-8" import="java.awt.image.BufferedImage,java.io.ByteArrayOutputStream,java.util.Base64,javax.imageio.ImageIO" %>
<%-- SmartSignin's page: the QR code (qrimage) of the smart sign-in token that the mobile app scans. --%>
<html><head><title>Smart sign in</title></head><body>
<% BufferedImage qr = (BufferedImage) request.getAttribute("qrimage"); if(qr != null) { ByteArrayOutputStream png = new ByteArrayOutputStream(); ImageIO.write(qr, "png", png); %>
<img src="data:image/png;base64,<%= Base64.getEncoder().encodeToString(png.toByteArray()) %>">
<% } %>
<form method="post" action="${pageContext.request.contextPath}/signin/smart/verify"><input type="submit" value="Signed in on the phone"></form>
</body></html>
