#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied every AAR of the build
# into target/aar and android-all 14 to target/android-all-14.jar.
#  1. classes.jar (and libs/*.jar) of each AAR -> target/classes (Maven puts no AAR on a class path).
#  2. Debian's aapt: the app's res + every AAR's res, linked against android-all 14's framework
#     resources (aapt can't read android-all 15's table) -> target/resources.ap_, and R.java for
#     each AAR package -> target/generated-sources/r. The app's own R.java is committed: its ids are
#     pinned by res/values/public.xml, and the copy aapt writes is dropped.
#  3. target/test-classes/com/android/tools/test_config.properties, which Robolectric reads.
set -euo pipefail
base=$1   # ${project.basedir}
out=$2    # ${project.build.directory}
pkg=$3    # app package
fw=$4     # framework resources: a jar/apk holding resources.arsc

aar=$out/aar
classes=$out/classes
gen=$out/generated-sources/r
mkdir -p "$classes"

res_args=()
extra=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  rm -rf "$d"
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d "$classes"
  fi
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    # aapt 2's shorthand <id name="x"/> -> aapt 1's <item type="id" name="x"/>
    find "$d/res" -name '*.xml' -path '*/values*' \
      -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$classes/META-INF/MANIFEST.MF"

# the assets: the app's own, and the firmware image that the start and the tests send (input made
# for them, reached through the plugin's asset path; the app's own assets hold no firmware)
assets=$out/assets
rm -rf "$assets"
cp -r "$base/src/main/assets" "$assets"
perl -e 'print map { chr(($_ * 37 + 11) % 256) } 0 .. 4095' > "$assets/www/assets/data/image.bin"

rm -rf "$gen"
mkdir -p "$gen"
# -S order = precedence: the app's res first, then the AARs'
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$assets" \
  -I "$fw" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F "$out/resources.ap_"
rm -f "$gen/${pkg//.//}/R.java"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$assets
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOT
