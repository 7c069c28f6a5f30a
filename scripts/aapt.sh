#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, compiles src/main/res with every library's res/ through
# Debian's aapt into R classes and a resource package, and points Robolectric at them.
# Usage: aapt.sh BUILD_DIR FRAMEWORK_RES_APK (run by Maven in generate-sources)
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$1
framework=$2
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aar" "$out/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=com.obsez.android.lib.filechooser
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    classes="$out/classes"
    case "$name" in monitor-*) classes="$out/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  case "$name" in support-compat-*|monitor-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$packages"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.video.onyvid
PROPS
