<html><body>
<p>$HELLO_WELCOME $FULL_NAME. $THANKYOU_BYZOHO</p>
<p>$CONFIRM_ACCOUNT_TEXT: <a href="$URL">$URL</a> ($EXPIRY_DAYS)</p>
<p>$BOTTOM_NOTE ($IP)</p>
<div id="noreplydiv">$CONFIRM_REPLY_EMAIL</div>
<p>$EMAIL_SUBSCRIPTION</p>
<p>$CHEERS</p>
</body></html>
