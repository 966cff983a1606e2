<!-- Mail: the user's account was closed (Confirmation.sendCloseAccountNotification; PUT /webclient/v1/account/self/user/self/closeaccounts). -->
<html><body>
<p>$HI_FULLNAME $FULL_NAME, $CLOSEACCOUNT_MSG ($PRIMARY_EMAIL)</p>
<p>$IAMCLOSE_THANKS $CLOSE_NOTE_BOTTOM</p>
</body></html>
