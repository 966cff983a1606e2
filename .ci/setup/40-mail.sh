#!/usr/bin/env bash
# Starts the mail host stand-in for the accounts server's sign-up, confirmation, invitation and password mails:
# GreenMail standalone (com.icegreen:greenmail-standalone from Maven Central), all on 127.0.0.1:
#   SMTP 3025 (conf/onpremise_configurations.yml points mail.smtp.host/mail.smtp.port at it), IMAP 3143,
#   and its REST API on 3080, which lists a recipient's mails:
#     curl http://127.0.0.1:3080/api/user/<recipient address>/messages/INBOX
# Every recipient gets a mailbox on delivery; any user and password are taken. Safe to run more than once.
set -euo pipefail
GH=${GREENMAIL_HOME:-/var/tmp/security-greenmail}
V=2.1.13
JAR=$GH/greenmail-standalone-$V.jar
up() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }
mkdir -p "$GH"
[ -f "$JAR" ] || mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$V -DoutputDirectory="$GH" >/dev/null
if ! up 3025; then
  nohup java -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.smtp.port=3025 -Dgreenmail.imap.port=3143 -Dgreenmail.auth.disabled \
    -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=3080 -jar "$JAR" >"$GH/greenmail.log" 2>&1 &
  for i in $(seq 60); do up 3025 && up 3080 && break; sleep 1; done
fi
up 3025 || { echo "GreenMail did not start, see $GH/greenmail.log" >&2; tail -20 "$GH/greenmail.log" >&2; exit 1; }
echo "GreenMail on 127.0.0.1: SMTP 3025, IMAP 3143, API 3080"
