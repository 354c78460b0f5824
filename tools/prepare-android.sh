#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' code on the class paths and builds the Android
# resources with Debian's aapt: the resource apk Robolectric loads, and the R classes the AARs'
# code reads (values from aapt's final symbol table).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/r
mkdir -p $T/aar/x $T/r/gen $T/classes $T/test-classes/com/android/tools
res=()
for aar in $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar/x/$n
  unzip -qo "$aar" -d "$d"
  # Test-only AARs go to the test class path.
  out=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && out=$T/classes
  echo "$out" > "$d/out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 knows neither aapt2's <id name=""/>, API 31+ resources nor android:lStar.
    rm -rf "$d"/res/*-v3[0-9]*
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
# The apk is only for Robolectric, so it carries the tests' assets (the config pointed at the stand-ins).
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/test/assets -I $FW --output-text-symbols $T/r -J $T/r/gen -F $T/resources.ap_
# One R class per AAR from its R.txt, each field taking its final value.
for d in $T/aar/x/*; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  src=$T/r/gen/${pkg//.//}/R.java; mkdir -p "$(dirname "$src")"
  awk -v pkg="$pkg" '
    function value(line) { sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line); return line }
    NR == FNR { final[$2 " " $3] = value($0); next }
    { k = $2 " " $3; v = (k in final) ? final[k] : value($0)
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (t in body) print "  public static final class " t " {\n" body[t] "  }"
          print "}" }' $T/r/R.txt "$d/R.txt" > "$src"
  javac -nowarn -d "$(cat "$d/out")" "$src"
done
javac -nowarn -d $T/classes $T/r/gen/org/dorrevel/wallet/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/test/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=org.dorrevel.wallet
EOT
