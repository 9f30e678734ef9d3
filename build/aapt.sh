#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes, or target/test-aar-classes for test-only ones), and links the app's
# resources with theirs through Debian's aapt: R classes for the app and each library
# package, a resources .ap_ and the config that points Robolectric at it. A second argument
# names a build's resource overlay (the watch build's src/watch/res), taken before src/main/res.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
overlay=()
[ -n "${2:-}" ] && overlay=(-S "$top/$2")
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-aar-classes" "$gen" "$target/generated-test-resources/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  case $(basename "$aar") in
    androidx.test.*) classes=$target/test-aar-classes ;;
    *) classes=$target/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  case $(basename "$aar") in
    androidx.test.*) ;;
    *) packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
  esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/AndroidManifest.xml" "${overlay[@]}" -S "$top/src/main/res" "${res_args[@]}" -A "$top/src/main/assets" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=ru.oblerex.asteriumapp.fresh
PROPS
