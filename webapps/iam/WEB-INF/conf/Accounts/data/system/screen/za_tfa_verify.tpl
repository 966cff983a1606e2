<#-- The second sign-in step (TFAAction at /una/tfaauth): the code of the authenticator app or the SMS. -->
<html><body>
<form method="post" action="${za.iam_contextpath}/una/verifyCode">
  <input name="vcode" placeholder="<@i18n key="IAM.TFA.ENTER.VERIFICATION.CODE"/>"> <input type="submit" value="<@i18n key="IAM.VERIFY"/>">
</form>
<#if tfa.phoneNo??><p>${tfa.displayMobile!tfa.phoneNo}</p></#if>
</body></html>
