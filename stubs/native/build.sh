#!/usr/bin/env bash
# Builds each native stand-in here (NAME.c) into lib NAME.so in the folder $1, with the JNI headers of the
# JDK at $2; Robolectric runs load them through java.library.path.
set -euo pipefail
mkdir -p "$1"
for source in "$(dirname "$0")"/*.c; do
    [ -e "$source" ] || continue
    gcc -shared -fPIC -O2 -I"$2/include" -I"$2/include/linux" -o "$1/lib$(basename "$source" .c).so" "$source" -lm
done
