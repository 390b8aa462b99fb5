#!/usr/bin/env bash
# Called by Maven in generate-sources, with Capacitor's src/main as $1. Unpacks each AAR that Maven
# copied to target/aar (classes into target/classes, test AARs into target/test-classes), packages the
# app's resources with Capacitor's and the AARs' through Debian's aapt, writes the libraries' R classes
# and Robolectric's test_config.properties.
set -eu
cap=$1
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $aar == */test/* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  [ -d "$d/res" ] || continue
  # aapt1 rejects <id name="x"/>, and android:lStar is newer than Debian's framework-res
  grep -rlE '<id name=|android:lStar' "$d/res" | xargs -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#android:lStar#android_lStar#g'
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml"); fi
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  --non-constant-id -m -J "$t/generated-sources/r" -F "$t/app.ap_"
# The committed R.java is the app's R; res/values/public.xml pins its ids
rm "$t/generated-sources/r/com/velvinex/viewerpro/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.velvinex.viewerpro
END
