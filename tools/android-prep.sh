#!/usr/bin/env bash
# 1. unzips each target/aar-files/*.aar to target/aar/<name>/ and its classes.jar (+ libs/*.jar)
#    into target/classes, so kotlinc, javac and surefire see them with no extra class path entry;
# 2. generates R.java (app + every AAR package that has resources) and a resources apk with
#    Debian's aapt; 3. writes Robolectric's com/android/tools/test_config.properties.
# usage: android-prep.sh BASEDIR BUILDDIR
set -euo pipefail
base=$1; build=$2
aars=$build/aar
classes=$build/classes
# a changed set of AARs (a version bump) invalidates everything unpacked before
set_id=$(ls "$build/aar-files" | sort | sha1sum)
if [ "$(cat "$aars/.set" 2>/dev/null)" != "$set_id" ]; then rm -rf "$aars" "$classes"; fi
mkdir -p "$aars" "$classes"
for f in "$build"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  [ -f "$d/.done" ] && continue   # same file name = same version, already unpacked
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$f" -d "$d"; rm -rf "$d/jni"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$classes"
  done
  # aapt1 predates the <id name=".."/> shorthand that aapt2-built AARs use, and Debian's
  # framework-res (API 29) lacks android:lStar (API 31), which androidx.core styleables name
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
  fi
  touch "$d/.done"
done
echo "$set_id" > "$aars/.set"
rm -rf "$build/aar-files"   # copied afresh by the next build, so no stale version lingers
gen=$build/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }
app_pkg=$(grep -o 'package="[^"]*"' "$base/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)

res_args=(); pkgs=()
for d in "$aars"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$gen"; mkdir -p "$gen"
# Debian's framework-res (API 29) has no foregroundServiceType "remoteMessaging" (API 34): aapt reads
# a copy without that attribute; Robolectric reads the real manifest
mkdir -p "$build/aapt"; sed -E 's# android:foregroundServiceType="[^"]*"##' "$base/src/main/AndroidManifest.xml" > "$build/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$build/aapt/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  -J "$gen" --extra-packages "$extra" \
  -F "$build/resources.ap_"

cfg=$build/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$app_pkg
PROPS
