<!-- Mail: the link that confirms an added (non-primary) email address of the user (Confirmation.SEND, sendSecondaryWelcomeEmail). -->
<html><body>
<p>$DEAR_USER $FULL_NAME, $SECONDARY_CONFIRM_ACCOUNT_TEXT ($EMAIL_ID)</p>
<p><a href="$URL">$URL</a> (valid for $EXPIRY_DAYS days)</p>
<p>$BOTTOM_NOTE ($IP) <span id="noreplydiv">$CONFIRM_REPLY_EMAIL</span></p>
</body></html>
