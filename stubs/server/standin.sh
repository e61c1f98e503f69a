#!/usr/bin/env bash
# Starts or stops the stand-in HTTPS server (Server.java) on port 443 for the app's tests.
#   standin.sh start   make the certificate and trust store in work/ if missing, then (re)start
#   standin.sh stop    stop the server started here
#   standin.sh run CMD start it, run CMD, stop it, and exit with CMD's status
# The certificate names every host in the hosts file; work/ also gets cert.pem for curl.
set -euo pipefail
D="$(cd "$(dirname "$0")" && pwd)"
W="$D/work"
PASS=changeit

stop() {
  if [ -f "$W/pid" ]; then
    pid="$(cat "$W/pid")"
    if ps -p "$pid" -o args= 2>/dev/null | grep -q Server.java; then
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$W/pid"
  fi
}

start() {
  stop
  mkdir -p "$W"
  if [ ! -f "$W/keystore.p12" ]; then
    san="$(awk '!/^#/ && NF > 1 && $2 != "localhost" { printf ",dns:%s", $2 }' "$D/hosts")"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
      -ext "SAN=dns:localhost,ip:127.0.0.1$san" -storetype PKCS12 \
      -keystore "$W/keystore.p12" -storepass "$PASS" -keypass "$PASS" -noprompt
    rm -f "$W/cert.pem" "$W/truststore.p12"
  fi
  [ -f "$W/cert.pem" ] || keytool -exportcert -rfc -alias standin -keystore "$W/keystore.p12" -storepass "$PASS" -file "$W/cert.pem"
  [ -f "$W/truststore.p12" ] || keytool -importcert -noprompt -alias standin -file "$W/cert.pem" \
    -storetype PKCS12 -keystore "$W/truststore.p12" -storepass "$PASS"
  nohup java --add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED "$D/Server.java" \
    443 "$D/data.txt" "$W/keystore.p12" "$PASS" > "$W/server.log" 2>&1 &
  echo $! > "$W/pid"
  for _ in $(seq 150); do
    if ! kill -0 "$(cat "$W/pid")" 2>/dev/null; then cat "$W/server.log"; echo "stand-in server failed to start" >&2; exit 1; fi
    if grep -q listening "$W/server.log" && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "stand-in server up (pid $(cat "$W/pid"))"; return; fi
    sleep 0.2
  done
  echo "stand-in server did not answer on port 443 within 30 s" >&2; stop; exit 1
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run) shift; start; trap stop EXIT; "$@" ;;
  *) echo "usage: $0 start|stop|run CMD..." >&2; exit 2 ;;
esac
