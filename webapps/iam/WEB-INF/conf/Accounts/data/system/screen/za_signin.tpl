<#-- Sign-in page (SignIn.handleGetRequest): its script posts the form to the sign-in action with the page's script parameters
     as an AJAX request, then goes to the answer's url or shows the refusal's message in #signinmsg. -->
<html><head><title><@i18n key="IAM.SIGN_IN"/></title></head><body>
<h1>${signin.accountName}</h1>
<form method="post" action="${za.contextpath}/handlePostRequest?${signin.scriptParams}">
  <input name="username" placeholder="<@i18n key="IAM.EMAIL.ADDRESS"/>">
  <input name="password" type="password" placeholder="<@i18n key="IAM.PASSWORD"/>">
  <input type="submit" value="<@i18n key="IAM.SIGN_IN"/>">
</form>
<p id="signinmsg"></p>
<script>
var signInForm = document.forms[0];
signInForm.onsubmit = function (e) {
    e.preventDefault();
    var body = new URLSearchParams(new FormData(signInForm));
    body.set("is_ajax", "true");
    var show = function (error) { document.getElementById("signinmsg").textContent = error ? Object.values(error).join(" ") : "<@i18n key="IAM.ERROR.GENERAL"/>"; };
    fetch(signInForm.action, {method: "POST", body: body})
        .then(function (r) { return r.json(); })
        .then(function (a) { if (a.data && a.data.url) { location.href = a.data.url; } else { show(a.error); } }, function () { show(); });
};
</script>
<a href="${zidp.frtpassurl}"><@i18n key="IAM.FORGOT.PASSWORD"/></a> <a href="${zidp.signupurl}"><@i18n key="IAM.SIGN_UP"/></a>
</body></html>
