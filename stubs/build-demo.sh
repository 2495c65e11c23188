#!/bin/sh
# Stand-in build for the demo client (not part of this project): compiles stubs/demo-client with
# javac and packs it with jar into the folder the publishing server stand-in serves, as
# stubs/apps/core-1.0/demo-client.jar. Usage: sh stubs/build-demo.sh
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out="$here/apps/core-1.0/demo-client.jar"
classes=$(mktemp -d)
trap 'rm -rf "$classes"' EXIT
javac --release 17 -d "$classes" $(find "$here/demo-client/src" -name '*.java')
jar --create --file "$out" --module-version 1.0 \
    --main-class se.cyvonor.carlotta.demo.DemoClient -C "$classes" .
echo "built $out"
