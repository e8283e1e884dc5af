#!/usr/bin/env bash
# Starts the stand-in for the OCI cloud (OciStandIn.java) on 127.0.0.1:443, unless it already listens.
# Makes under gen/ (not in git) a certificate for the stand-in's host names, a trust store holding it
# and a hosts file mapping those names to 127.0.0.1, for the JVM's -Djdk.net.hosts.file and
# -Djavax.net.ssl.trustStore; copies the shipped data/ to gen/data, where the server keeps its files.
set -e
cd "$(dirname "$0")"
(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
REGION=us-ashburn-1
HOSTS="identity.$REGION.oraclecloud.com identity.us-phoenix-1.oraclecloud.com objectstorage.$REGION.oraclecloud.com
 dbtools.$REGION.oci.oraclecloud.com secrets.vaults.$REGION.oci.oraclecloud.com database.$REGION.oraclecloud.com"
mkdir -p gen
if [ ! -f gen/truststore.p12 ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=oci-standin \
        -ext "SAN=$(echo $HOSTS | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')" \
        -keystore gen/server.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
    keytool -exportcert -alias standin -keystore gen/server.p12 -storepass changeit -file gen/server.cer 2>/dev/null
    keytool -importcert -noprompt -alias standin -file gen/server.cer -keystore gen/truststore.p12 \
        -storetype PKCS12 -storepass changeit 2>/dev/null
fi
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > gen/hosts
rm -rf gen/data && cp -r data gen/data
nohup java OciStandIn.java gen/server.p12 public.pem gen/data > gen/server.log 2>&1 &
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
    sleep 0.2
done
echo "The OCI stand-in did not start: see stubs/oci/gen/server.log" >&2
exit 1
