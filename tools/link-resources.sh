#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks each AAR that Maven collected into target/aars,
# puts its classes on the class path (target/classes), and links the app's resources with the AARs' resources
# through Debian's aapt, which writes R for the app and for every package that reads its R at run time.
# It also tells Robolectric where the linked resources are (test_config.properties on the test class path).
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"; work="$target/aar"; classes="$target/classes"; rdir="$target/generated-sources/r"
mkdir -p "$work" "$classes" "$rdir" "$target/test-config/com/android/tools"

# packages of the project whose code reads an R that aapt must write beside the app's own
extra=(com.volcengine.VolcApiEngine com.minolin.tapresearchkotlinsdk)
res_args=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"; out="$work/$name"
  if [ ! -d "$out" ] || [ "$aar" -nt "$out" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$classes"
    for jar in "$out"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
    # Debian's aapt links against API 29's framework-res, which lacks android:lStar (API 31): drop what names it
    # (no job here uses it)
    if [ -d "$out/res" ]; then
      { grep -rl 'android:lStar' "$out/res" || true; } | xargs -r sed -i '/android:lStar/d'
      # and the newer <id name=".."/> form is written as aapt reads it
      find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && extra+=("$pkg")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") -I "$framework" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$rdir" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.renbenix
PROPS
