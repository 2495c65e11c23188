#!/bin/sh
# Stand-in installer for the Carlotta runtime (not part of this project): puts a copy of
# stubs/carlotta-runtime at <folder>/Carlotta/carlotta-runtime, pointing at this checkout's
# 002_runtime build, executable and not writable by its user (the launcher refuses a runtime
# that its user may write). Usage: sh stubs/setup-runtime.sh <folder>
set -eu
if [ $# -ne 1 ]; then
    echo "usage: sh $0 <folder>" >&2
    exit 2
fi
here=$(cd "$(dirname "$0")" && pwd)
runtime_dir="$(cd "$here/.." && pwd)/002_runtime/target"
mkdir -p "$1/Carlotta"
folder=$(cd "$1" && pwd)
target="$folder/Carlotta/carlotta-runtime"
rm -f "$target"
sed "s|^runtime_dir=.*\$|runtime_dir='$runtime_dir'|" "$here/carlotta-runtime" > "$target"
chmod 555 "$target"
if ! ls "$runtime_dir"/carlotta-runtime-*.jar >/dev/null 2>&1; then
    echo "note: no runtime build in $runtime_dir yet: build it with mvn -pl 002_runtime package" >&2
fi
echo "installed $target"
echo "start the launcher with ProgramFiles=$folder in its environment, e.g.:"
echo "  export ProgramFiles='$folder'"
