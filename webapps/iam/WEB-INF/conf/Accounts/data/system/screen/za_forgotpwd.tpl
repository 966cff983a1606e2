<#-- Forgot password (ForgotPassword.showForgotPasswordPage): the user's email or mobile and the captcha of the digest the page fetches. -->
<html><body>
<form method="post" action="${za.contextpath}/password/execute">
  <input name="recovery" placeholder="<@i18n key="IAM.EMAIL.ADDRESS"/>">
  <img id="captchaimg" alt="captcha"> <input name="captcha"> <input name="cdigest" type="hidden">
  <input type="submit" value="<@i18n key="IAM.NEXT"/>">
</form>
<script>fetch("${za.contextpath}/captcha?action=newcaptcha").then(r => r.text()).then(d => {document.forms[0].cdigest.value = d; document.getElementById("captchaimg").src = "${za.contextpath}/captcha?cdigest=" + d;});</script>
<p><@i18n key="IAM.CONTACT.SUPPORT" arg0="${zvars.supportemailid}"/></p>
</body></html>
