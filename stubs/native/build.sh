#!/usr/bin/env bash
# Builds stubs/native/empty.c into target/native/lib<name>.so for every System.loadLibrary("<name>") in the app.
set -euo pipefail
BASE=${1:-.}; OUT=$BASE/target/native
mkdir -p "$OUT"
gcc -shared -fPIC -o "$OUT/libempty.so" "$BASE/stubs/native/empty.c"
grep -rhoE 'System\.loadLibrary\("[^"]+"\)' "$BASE/src/main/java" | sed -E 's/.*\("([^"]+)"\)/\1/' | sort -u |
  while read -r name; do cp "$OUT/libempty.so" "$OUT/lib$name.so"; done
