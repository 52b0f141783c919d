#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path
# (main ones into target/classes, test-only ones into target/test-classes) and builds R and the
# resource apk with Debian's aapt, the app's res first.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  if [ "$(id -u)" = 0 ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
  else
    echo "aapt and android-framework-res are needed: apt-get install aapt android-framework-res" >&2
    exit 1
  fi
fi

unpack() { # $1 = main|test, $2 = classes folder
  local kind=$1 classes=$2 aar name dir jar
  mkdir -p "$classes"
  for aar in "$aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$aars/unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # exit 11: an umbrella AAR whose jar holds nothing but META-INF
      [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$classes" 2>/dev/null || [ $? = 11 ]; }
    done
    if [ "$kind" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
}

res_args=()
packages=()
unpack main "$target/classes"
unpack test "$target/test-classes"

mkdir -p "$target/generated-sources/r" "$target/aapt"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -J "$target/generated-sources/r" \
  -F "$target/aapt/resources.ap_" \
  --extra-packages "$extra"
