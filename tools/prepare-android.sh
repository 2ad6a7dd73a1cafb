#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class path, and makes the R classes
# and the resource package with Debian's aapt, since no Android Gradle plugin runs here; also readies the Compose
# compiler plugin for the plain Kotlin compiler (tools/Unshade.java).
# Usage: prepare-android.sh <build dir>
set -euo pipefail
build="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
manifest="$root/src/main/AndroidManifest.xml"
framework=/usr/share/android-framework-res/framework-res.apk
stamp="$build/android-prepared.stamp"
mkdir -p "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"

plugins="$build/plugins"
if [ ! -f "$plugins/compose-compiler-plugin.jar" ]; then
  java -cp "$plugins/asm-9.7.1.jar:$plugins/asm-commons-9.7.1.jar:$plugins/asm-tree-9.7.1.jar" "$root/tools/Unshade.java" \
    "$plugins/compose-compiler-plugin-embeddable.jar" "$plugins/compose-compiler-plugin.jar"
fi

newest=$(find "$manifest" "$root/src/main/res" "$build/aars" "$0" -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$newest" ]; then exit 0; fi

rm -rf "$build/aar-x" && mkdir -p "$build/aar-x"
res_args=() packages=()
for aar in "$build"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$build/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$build/classes"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$build/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt (v1) wants ids as items, and framework-res (API 29) has no lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
app_res=()
[ -d "$root/src/main/res" ] && app_res=(-S "$root/src/main/res")
rm -rf "$build/generated-sources/r" && mkdir -p "$build/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.gallavia.nativeapp' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -J "$build/generated-sources/r" -M "$manifest" \
  "${app_res[@]}" "${res_args[@]}" -I "$framework" -F "$build/resources.ap_" --extra-packages "$extra"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$build/resources.ap_
android_custom_package=com.gallavia.nativeapp
PROPS
touch "$stamp"
