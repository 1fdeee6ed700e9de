#!/bin/sh
# Stand-in for the card platform's API files: compiles stubs/api (java.lang and
# javacard.framework) and converts each package with the project's converter into
# api_export_files/<pkg>/javacard/<last>.exp; the classes go to lib/api_connected.jar.
# Run from anywhere after "mvn -B -DskipTests package".
set -e
cd "$(dirname "$0")/.."
out=target/api-classes
rm -rf "$out" api_export_files
mkdir -p "$out" lib
javac -Xlint:-options -source 8 -target 8 -bootclasspath "$out" -d "$out" $(find stubs/api -name "*.java")
jar cf lib/api_connected.jar -C "$out" .
conv() {
  java -Djc.home=. -cp "target/classes:target/lib/*" com.sun.javacard.converter.ConverterHarness \
    -nobanner -noverify -out EXP -classdir "$out" -exportpath api_export_files -d api_export_files "$@"
}
conv java.lang 0xA0:0x00:0x00:0x00:0x62:0x00:0x01 1.0
conv javacard.framework 0xA0:0x00:0x00:0x00:0x62:0x01:0x01 1.0
