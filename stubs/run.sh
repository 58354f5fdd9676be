#!/usr/bin/env bash
# Starts the program with the stand-ins of stubs/: the emulated PC/SC reader (a device these
# machines lack) and the stand-in of the vendor's server, which it stops afterwards.
# The tag on the emulated reader is target/run/tag.txt, a copy of TAG (default stubs/tags/ntag215.txt):
# delete the file to take the tag off the reader, copy an image there to place one.
# READER=direct chooses the reader that hands tag commands through as they are, READER=springcard,
# omnikey or utrust one that passes them in its own frame (default acr122).
# The stand-in listens on port 443, so this runs as root.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
deps=$(cat target/classpath.txt)
javafx=$(tr ':' '\n' <<<"$deps" | grep '/org/openjfx/' | paste -sd: -)
others=$(tr ':' '\n' <<<"$deps" | grep -v '/org/openjfx/' | paste -sd: -)
classpath="target/classes:target/test-classes:$others"

mkdir -p target/run
cp "${TAG:-stubs/tags/ntag215.txt}" target/run/tag.txt

java -cp "$classpath" stubs.server.VendorServer target/standin stubs/version.txt &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
    [ -f target/standin/truststore.p12 ] && break
    sleep 0.2
done

java --module-path "$javafx" --add-modules javafx.controls -cp "$classpath" \
    -Djava.security.properties=stubs/emulated-reader.security \
    -Djavax.smartcardio.TerminalFactory.DefaultType=Emulated \
    -Demulated.reader.kind="${READER:-acr122}" -Demulated.reader.tag=target/run/tag.txt \
    -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    com.wakdev.nfctools.NFCToolsGUI "$@"
