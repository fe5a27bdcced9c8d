#!/bin/sh
# Starts the local stand-in server (stubs/server/StubServer.java) in the background and waits until it
# answers. Compiles it and makes the key/trust stores (target/stubs) when needed. If one is already
# running, it is left as it is and its certificate is trusted too. Needs root (ports 80 and 443).
set -e
cd "$(dirname "$0")/../.."
T=target/stubs
mkdir -p "$T/classes"
exec 9>"$T/start.lock"
flock 9
if [ ! -f "$T/classes/StubServer.class" ] || [ stubs/server/StubServer.java -nt "$T/classes/StubServer.class" ]; then
  javac -d "$T/classes" stubs/server/StubServer.java
fi
if [ ! -f "$T/keystore.p12" ] || [ stubs/hosts -nt "$T/keystore.p12" ]; then
  rm -f "$T/keystore.p12" "$T/server.crt" "$T/truststore.jks"
  SAN=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server -ext "SAN=$SAN" \
    -keystore "$T/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias stub -keystore "$T/keystore.p12" -storepass changeit -file "$T/server.crt"
  keytool -importcert -noprompt -alias stub -file "$T/server.crt" -keystore "$T/truststore.jks" -storetype JKS -storepass changeit
fi
probe() { curl -sf -m 2 http://127.0.0.1/health; }
if probe >/dev/null; then
  # Already running (maybe from another checkout or with older stores): trust the certificate it serves.
  keytool -printcert -rfc -sslserver 127.0.0.1:443 >"$T/running.crt" 2>/dev/null || true
  if [ -s "$T/running.crt" ] && ! cmp -s "$T/running.crt" "$T/server.crt"; then
    keytool -delete -alias running -keystore "$T/truststore.jks" -storepass changeit >/dev/null 2>&1 || true
    keytool -importcert -noprompt -alias running -file "$T/running.crt" -keystore "$T/truststore.jks" -storepass changeit
  fi
  echo "stub server already running"
  exit 0
fi
setsid nohup java -Djdk.net.hosts.file=stubs/hosts -cp "$T/classes" StubServer stubs/server/data "$T" >"$T/server.log" 2>&1 9>&- &
echo $! >"$T/server.pid"
for i in $(seq 1 100); do
  if probe >/dev/null; then echo "stub server started (pid $(cat "$T/server.pid"))"; exit 0; fi
  sleep 0.2
done
echo "stub server did not start, see $T/server.log" >&2
exit 1
