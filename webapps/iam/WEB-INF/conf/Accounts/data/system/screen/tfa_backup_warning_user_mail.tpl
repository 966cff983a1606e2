<#-- Mail: tells the user that the backup verification codes were mailed to another address (Util.sendTFABackupWarnMail; /tfapref/savetext, savepref=3). -->
<html><body><p>Hi ${ztpl.FIRST_NAME}, your backup verification codes were sent to ${ztpl.email}.</p><p>If you did not ask for them, check your two-factor settings: <a href="${ztpl.tfaurl}">${ztpl.tfaurl}</a></p></body></html>
