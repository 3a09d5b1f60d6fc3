#!/usr/bin/env bash
# Throwaway test PKI (build-time, never committed):
#   $1/ca.pem        CA certificate              -> packaged as an asset (aapt -A)
#   $1/client.p12    client key + cert (+ CA)    -> packaged as an asset
#   $2/server.p12    server key + cert for 127.0.0.1/localhost -> test classpath (/tls/server.p12)
#   $2/ca.pem        copy of the CA for the test server's trust store
# All .p12 files use the password <p12-password> (literally).
set -euo pipefail
ASSETS=$1; SERVER=$2
[ -f "$ASSETS/client.p12" ] && [ -f "$SERVER/server.p12" ] && exit 0
PW='<p12-password>'
W=$(mktemp -d); trap 'rm -rf "$W"' EXIT
key() { openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out "$1" 2>/dev/null; }
key "$W/ca.key"; key "$W/server.key"; key "$W/client.key"
openssl req -x509 -new -key "$W/ca.key" -subj "/CN=Elnelor Test CA" -days 3650 -out "$W/ca.pem" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"
sign() { # $1 name, $2 subject, $3 extensions
  openssl req -new -key "$W/$1.key" -subj "$2" -out "$W/$1.csr"
  printf '%b' "$3" > "$W/$1.ext"
  openssl x509 -req -in "$W/$1.csr" -CA "$W/ca.pem" -CAkey "$W/ca.key" -CAcreateserial \
    -days 825 -extfile "$W/$1.ext" -out "$W/$1.pem" 2>/dev/null
}
sign server "/CN=127.0.0.1" "subjectAltName=IP:127.0.0.1,DNS:localhost\nextendedKeyUsage=serverAuth\nkeyUsage=critical,digitalSignature"
sign client "/CN=elnelor-device"  "extendedKeyUsage=clientAuth\nkeyUsage=critical,digitalSignature"
p12() { openssl pkcs12 -export -name "$1" -inkey "$W/$1.key" -in "$W/$1.pem" -certfile "$W/ca.pem" -passout "pass:$PW" -out "$2"; }
mkdir -p "$ASSETS" "$SERVER"
cp "$W/ca.pem" "$ASSETS/ca.pem"; cp "$W/ca.pem" "$SERVER/ca.pem"
p12 client "$ASSETS/client.p12"
p12 server "$SERVER/server.p12"
echo "gen-test-certs: CA, server (127.0.0.1, localhost) and client certificates written"
