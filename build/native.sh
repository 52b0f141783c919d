#!/usr/bin/env bash
# Builds each stubs/jni/<Name>.c into target/native/lib<Name>.so for the machine the build runs
# on, with the JDK's JNI headers. Tests find the libraries through java.library.path.
set -euo pipefail
base=$1
target=$2
jdk=${3:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
mkdir -p "$target/native"
for src in "$base"/stubs/jni/*.c; do
  [ -e "$src" ] || continue
  name=$(basename "$src" .c)
  gcc -shared -fPIC -O2 -std=c99 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$name.so" "$src" -lm
done
