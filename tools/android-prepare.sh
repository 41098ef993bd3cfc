#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the Android libraries (AARs) that Maven copied to
# target/aars, puts their classes on the class path (target/classes), and runs aapt once to make
# the app's R, every library package's R and the resource package (.ap_) Robolectric loads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
T=${1:-$root/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
out=$T/aar
rm -rf "$out"
mkdir -p "$out" "$T/classes" "$T/src-build" "$T/test-classes/com/android/tools"
pkgs=()
res=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$out/$n
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$T/classes"
  fi
  if [ -d "$d/res" ]; then
    # aapt (v1) wants <item type="id"> for ids; Debian's framework (API 29) lacks android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -f "$T/classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J "$T/src-build" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" \
  -I "$FRAMEWORK" -F "$T/daymark.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/daymark.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=plan.jiyiho.cn.daymark
PROPS
