#!/usr/bin/env bash
# Makes the HTTPS files for the Maestro stand-in (stubs/maestro/MaestroStandIn.java) in a folder (default
# target/https), none of them committed:
#   keystore.p12   self-signed certificate for github.com, server.example and localhost (--keystore)
#   truststore.p12 that certificate, for -Djavax.net.ssl.trustStore (readable without a password)
#   hosts          those names on 127.0.0.1, for -Djdk.net.hosts.file
# Password of the keystore (--storepass): changeit (or $STOREPASS). Usage: bash stubs/https-setup.sh [folder]
set -euo pipefail
dir=${1:-target/https}
pass=${STOREPASS:-changeit}
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/standin.crt"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore "$dir/keystore.p12" -storepass "$pass" -dname "CN=localhost, O=Maestro stand-in" \
  -ext "SAN=DNS:github.com,DNS:server.example,DNS:localhost" >/dev/null 2>&1
keytool -exportcert -alias standin -keystore "$dir/keystore.p12" -storepass "$pass" -rfc -file "$dir/standin.crt" >/dev/null 2>&1
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
  -importcert -noprompt -alias standin -file "$dir/standin.crt" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass "$pass" >/dev/null 2>&1
printf '127.0.0.1 github.com\n127.0.0.1 server.example\n127.0.0.1 localhost\n' > "$dir/hosts"
echo "$dir: keystore.p12 truststore.p12 hosts (store password $pass)"
