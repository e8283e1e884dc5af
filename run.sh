#!/usr/bin/env bash
# Builds the program, starts the OCI stand-in (stubs/oci/start.sh) and starts the command runner
# with the stand-in's hosts file, trust store and OCI config.
# Arguments: [<jdbc url> [<user> [<password>]]], e.g. jdbc:oracle:thin:@mydb admin secret
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
bash stubs/oci/start.sh
exec java -Djdk.net.hosts.file=stubs/oci/gen/hosts -Djavax.net.ssl.trustStore=stubs/oci/gen/truststore.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit -DOCI_SQLCL_CONFIG_FILE=stubs/oci/config \
    -cp "target/classes:$(cat target/classpath.txt)" oracle.dbtools.raptor.newscriptrunner.ScriptExecutor "$@"
