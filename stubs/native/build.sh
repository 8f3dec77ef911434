#!/usr/bin/env bash
# Builds stubs/native/empty.c (with the JDK's jni.h) into target/native/lib<name>.so for every System.loadLibrary("<name>") in the app.
set -euo pipefail
BASE=${1:-.}; OUT=$BASE/target/native
mkdir -p "$OUT"
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "$OUT/libempty.so" "$BASE/stubs/native/empty.c"
grep -rhoE 'System\.loadLibrary\("[^"]+"\)' "$BASE/src/main/java" | sed -E 's/.*\("([^"]+)"\)/\1/' | sort -u |
  while read -r name; do cp "$OUT/libempty.so" "$OUT/lib$name.so"; done
