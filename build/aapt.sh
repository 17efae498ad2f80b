#!/usr/bin/env bash
# Puts each unpacked AAR's classes into target/classes, which is on every class path,
# and makes R, the resource apk and Robolectric's test_config.properties with Debian's aapt.
set -euo pipefail
target=$1
aars=$target/aar
classes=$target/classes
for aar in "$aars"/*.aar; do
  [ -d "${aar%.aar}" ] && continue
  unzip -qo "$aar" -d "${aar%.aar}"
  # Debian's aapt knows ids in values only as <item type="id">, takes no format on android's own
  # attributes and knows none that Android 10 lacks (lStar)
  [ -d "${aar%.aar}/res" ] && find "${aar%.aar}/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<attr name="android:lStar"\/>//g' {} +
  # and wants an id made (@+id) where a layout names it before it is declared
  [ -d "${aar%.aar}/res" ] && find "${aar%.aar}/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
done
mkdir -p "$classes"
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
done

# The packages whose R the code names, then each AAR's own package.
packages=com.gallavio.android:analytics:aq:com.altarel.styletransfer:res:resources:scanner:zalleria:app.email:app.scanner:ly.img.android.pesdk.ui.panels:ly.img.android.pesdk.ui.video_composition:ly.img.android.pesdk.ui.audio_composition
resdirs=(-S src/main/res)
for aar in "$aars"/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages=$packages:$pkg
  [ -d "$aar/res" ] && resdirs+=(-S "$aar/res")
done

mkdir -p "$target/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${resdirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath -m src/main/assets)
android_custom_package=com.ethiotelecom.androidsync
PROPS
