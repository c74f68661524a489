#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test},
# puts their classes on the class paths (target/classes, target/test-classes) and
# compiles app + library resources with Debian's aapt into R.java sources and a
# resource APK (target/resources.ap_) for Robolectric.
# Usage: android-res.sh <project basedir> <build directory>
set -euo pipefail
shopt -s nullglob
export LC_ALL=C
BASE=$1
OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: needs aapt and $FRAMEWORK: run src/build/install-tools.sh as root" >&2
  exit 1
fi

UNPACKED=$OUT/aar/unpacked
rm -rf "$UNPACKED" "$OUT/generated-sources/r"
mkdir -p "$UNPACKED" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/r"

# unzip_classes <jar> <dest>: the jar's entries except META-INF/
unzip_classes() {
  local excl=()
  if unzip -Z1 "$1" | grep -q '^META-INF/'; then excl=(-x 'META-INF/*'); fi
  unzip -qo "$1" -d "$2" "${excl[@]}"
}

# unpack_aar <aar> <dir for its classes>: sets $dir to the unpacked AAR
unpack_aar() {
  local j
  dir=$UNPACKED/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip_classes "$dir/classes.jar" "$2"; fi
  for j in "$dir"/libs/*.jar; do unzip_classes "$j" "$2"; done
}

# app resources first: with several -S the leftmost definition wins
res_args=(-S "$BASE/src/main/res")
pkgs=()
for aar in "$OUT"/aar/main/*.aar; do
  unpack_aar "$aar" "$OUT/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
# test-scope AARs (androidx.test:monitor, espresso-idling-resource from Robolectric): classes only
for aar in "$OUT"/aar/test/*.aar; do
  unpack_aar "$aar" "$OUT/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi

# -m: one directory per package under -J (without it every R.java lands in -J and overwrites the last)
# -0 webp: aapt deflates .webp (not .png) by default, and AssetManager.openFd() (also under
# Robolectric) refuses compressed entries: "can not be opened as a file descriptor; it is probably compressed"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -0 png -0 webp \
  --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"
echo "android-res.sh: $(( ${#res_args[@]} / 2 )) res dirs; R for com.ralnodor.foodstickers:$extra"
