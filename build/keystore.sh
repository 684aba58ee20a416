#!/usr/bin/env bash
# Build step: makes the cloud stand-in's key (target/cloud.p12, SAN connect.homebox.example) and a
# trust store holding its certificate (target/cloud-trust.p12), once.
set -euo pipefail
cd "$(dirname "$0")/../target"
[ -f cloud-trust.p12 ] && exit 0
rm -f cloud.p12 cloud.crt
keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore cloud.p12 -storepass changeit -keypass changeit \
    -dname "CN=connect.homebox.example" -ext "SAN=dns:connect.homebox.example" 2>/dev/null
keytool -exportcert -alias cloud -keystore cloud.p12 -storepass changeit -file cloud.crt 2>/dev/null
keytool -importcert -noprompt -alias cloud -file cloud.crt -storetype PKCS12 -keystore cloud-trust.p12 \
    -storepass changeit 2>/dev/null
