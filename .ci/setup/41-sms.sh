#!/usr/bin/env bash
# Starts the SMS gateway stand-in for the accounts server's verification codes: WireMock standalone
# (org.wiremock:wiremock-standalone from Maven Central) on 127.0.0.1:3090, answering every request with 200 and {}.
# conf/onpremise_configurations.yml points the SMS sender (telesignapi.resturl) at it; it keeps every request, so
# the code sent to a number is read from the posted form (phone_number=<ISD code><number>&...&verify_code=<code>):
#   curl -s http://127.0.0.1:3090/__admin/requests
# Safe to run more than once.
set -euo pipefail
WH=${WIREMOCK_HOME:-/var/tmp/security-wiremock}
V=3.13.2
JAR=$WH/wiremock-standalone-$V.jar
up() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }
mkdir -p "$WH/mappings"
[ -f "$JAR" ] || mvn -B -q dependency:copy -Dartifact=org.wiremock:wiremock-standalone:$V -DoutputDirectory="$WH" >/dev/null
echo '{"request":{"method":"ANY","urlPattern":".*"},"response":{"status":200,"body":"{}"}}' > "$WH/mappings/any.json"
if ! up 3090; then
  nohup java -jar "$JAR" --bind-address 127.0.0.1 --port 3090 --root-dir "$WH" --disable-banner >"$WH/wiremock.log" 2>&1 &
  for i in $(seq 60); do up 3090 && break; sleep 1; done
fi
up 3090 || { echo "WireMock did not start, see $WH/wiremock.log" >&2; tail -20 "$WH/wiremock.log" >&2; exit 1; }
echo "SMS gateway stand-in (WireMock) on 127.0.0.1:3090"
