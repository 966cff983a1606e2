<#-- Mail client autoconfiguration (ThunderbirdResponder at /accounts/mozth) of the user the digest names: the mail servers of the
     user's domain, signed in with the user's address and password. --><#assign domain = USER_EMAIL?keep_after("@")>
<clientConfig version="1.1">
  <emailProvider id="${domain}">
    <domain>${domain}</domain>
    <incomingServer type="imap">
      <hostname>imap.${domain}</hostname><port>993</port><socketType>SSL</socketType>
      <username>${USER_EMAIL}</username><password>${PASSWORD}</password><authentication>password-cleartext</authentication>
    </incomingServer>
    <outgoingServer type="smtp">
      <hostname>smtp.${domain}</hostname><port>465</port><socketType>SSL</socketType>
      <username>${USER_EMAIL}</username><password>${PASSWORD}</password><authentication>password-cleartext</authentication>
    </outgoingServer>
  </emailProvider>
</clientConfig>
