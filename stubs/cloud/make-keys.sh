#!/usr/bin/env bash
# Stand-in for the keys Google would hand out: makes, when missing, the keys of the cloud stand-in under
# target/cloud/ (keytool, and openssl to write the private key as PEM):
#   googleapis.p12       TLS key and self-signed certificate of *.googleapis.com: the stand-in serves it, the
#                        host trusts it (host.trustStore)
#   service-account.p12  the service account's RSA key (alias = its private_key_id, CN = its client_email):
#                        the stand-in checks token requests against its certificate
#   service-account.pem  the same private key (PKCS#8 PEM), for the admin setting private_key_file
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=target/cloud
pass=changeit
mkdir -p "$dir"
if [ ! -f "$dir/googleapis.p12" ]; then
  keytool -genkeypair -keystore "$dir/googleapis.p12" -storetype PKCS12 -storepass "$pass" -alias googleapis \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=*.googleapis.com" -ext "SAN=dns:*.googleapis.com" 2>/dev/null
fi
if [ ! -f "$dir/service-account.pem" ]; then
  rm -f "$dir/service-account.p12"
  keytool -genkeypair -keystore "$dir/service-account.p12" -storetype PKCS12 -storepass "$pass" -alias stand-in-key-1 \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=extraction@stand-in-project.iam.gserviceaccount.com" 2>/dev/null
  openssl pkcs12 -in "$dir/service-account.p12" -passin "pass:$pass" -nocerts -nodes 2>/dev/null \
    | openssl pkcs8 -topk8 -nocrypt -out "$dir/service-account.pem"
fi
