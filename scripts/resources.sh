#!/usr/bin/env bash
# Unpacks the AARs that Maven copied and makes R (app and library packages) and the resource apk with Debian's aapt.
# Usage: resources.sh <project dir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1; build=$2; framework=$3
cd "$build"
for a in aar/*.aar test-aar/*.aar; do
  if [ -e "$a" ]; then unzip -qo "$a" -d "${a%.aar}"; fi
done
mkdir -p generated-sources/r
res=(); pkgs=()
for m in aar/*/AndroidManifest.xml; do
  dir=$(dirname "$m")
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m")")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
