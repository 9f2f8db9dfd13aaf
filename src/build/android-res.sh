#!/bin/bash
# Prepares Android resources and AAR classes for a plain Maven build.
#  - target/aar/main/*.aar (compile scope): classes.jar (+ libs/*.jar) -> target/classes,
#    res/ -> aapt overlay, manifest package -> --extra-packages (so its R class is generated)
#  - target/aar/all/*.aar not in main (test scope): classes -> target/test-classes
#  - aapt: R.java -> target/generated-sources/r, resource apk -> target/resources.ap_
#  - Robolectric build-system API file -> target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=${1:?basedir}; T=${2:?builddir}; FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
X=$T/aar-x; mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

explode() { # $1 = aar file, $2 = class output dir; prints exploded dir
  local aar=$1 out=$2 name d
  name=$(basename "$aar" .aar); d=$X/$name
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    touch "$d/.done"
  fi
  echo "$d"
}

RES=(-S "$BASE/src/main/res"); PKGS=()
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
for aar in "$T"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  d=$(explode "$aar" "$T/classes")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done
for aar in "$T"/aar/all/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aar/main/$(basename "$aar")" ] && continue
  explode "$aar" "$T/test-classes" >/dev/null
done

EXTRA=()
if [ ${#PKGS[@]} -gt 0 ]; then
  EXTRA=(--extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)")
fi
"$AAPT" package -f -m --auto-add-overlay "${EXTRA[@]}" \
  -J "$T/generated-sources/r" -M "$MANIFEST" "${RES[@]}" -A "$BASE/src/main/assets" -I "$FRAMEWORK" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
