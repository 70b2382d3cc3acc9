#!/usr/bin/env bash
# Usage: build-res.sh <basedir> <target-dir> <framework-res.apk>
# Unpacks every AAR listed in <target>/aars.txt, copies their classes into
# <target>/classes, compiles+links all resources with aapt2, generates R.java
# for the app and every library package, writes the Robolectric test config.
set -euo pipefail
BASE=$1; T=$2; FW=$3
APP_PKG=com.syrizo.tms
AARS=$T/aars; GEN=$T/generated-sources/r; CLS=$T/classes; FLAT=$T/res-flat
rm -rf "$AARS" "$GEN" "$FLAT"
mkdir -p "$AARS" "$GEN" "$CLS" "$FLAT" "$T/assets" "$T/test-classes/com/android/tools"

IFS=: read -r -a files < "$T/aars.txt" || true
pkgs=(); overlays=()
for aar in "${files[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d=$AARS/$name
  unzip -q -o "$aar" -d "$d"
  # library classes -> target/classes (javac and surefire both see that dir)
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$CLS"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$CLS"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$FLAT/$name.zip"
    overlays=(-R "$FLAT/$name.zip" "${overlays[@]}")   # reverse: direct deps override transitive ones
  fi
done

# test-scope-only AARs pulled in by Robolectric (androidx.test:monitor, espresso-idling-resource):
# Maven never puts .aar files on a classpath, so their classes go into target/test-classes
IFS=: read -r -a tfiles < "$T/aars-test.txt" || true
for aar in "${tfiles[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$T/aars.txt"):" in *":$aar:"*) continue;; esac
  d=$AARS/test/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/test-classes"
done

aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt2 link -o "$T/resources.ap_" -I "$FW" \
  --manifest "$BASE/src/main/AndroidManifest.xml" \
  --java "$GEN" --extra-packages "$extra" \
  --auto-add-overlay --no-compress \
  "${overlays[@]}" -R "$FLAT/app.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "build-res: ${#files[@]} aars, R packages: $APP_PKG:$extra"
