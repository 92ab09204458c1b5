#!/usr/bin/env bash
# Links the app's resources with the AARs' under Debian's aapt (v1), for javac and Robolectric:
# unpacks each AAR (its classes go to target/classes), rewrites what aapt v1 can't read, builds
# target/resources.apk and the libraries' R classes, and writes Robolectric's test_config.properties.
# Called by Maven (generate-sources) with the project's base directory.
set -euo pipefail
cd "$1"
T=target; A=$T/aars; GEN=$T/generated-r
rm -rf "$A"/unpacked "$GEN" && mkdir -p "$A"/unpacked "$GEN" $T/classes $T/test-classes/com/android/tools "$A"/ids/values
res_args=(); pkgs=()
for aar in "$A"/*.aar; do
  d="$A/unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# material refers to ids that no AAR defines: declare every id that the AARs' R.txt lists
{ echo '<resources>'
  cat "$A"/unpacked/*/R.txt 2>/dev/null | awk '$2=="id"{print "<item type=\"id\" name=\"" $3 "\"/>"}' | sort -u
  echo '</resources>'; } > "$A"/ids/values/aar_ids.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -S "$A"/ids \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.apk -J "$GEN"
# the app keeps its committed R.java; aapt's own is kept aside to compare with it
mv "$GEN"/ir/melmerel/budgeting/R.java $T/aapt-app-R.java
javac -nowarn -d $T/classes $(find "$GEN" -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=ir.melmerel.budgeting
PROPS
