#!/usr/bin/env bash
# Build step run by the pom (generate-sources): makes the synthetic-views compiler plugin loadable, unpacks the AARs
# into the class directories, and has aapt make R.java and the compiled resources that Robolectric reads.
set -eu
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=$B/tools
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/tmp" "$B/aar"

if [ ! -f "$T/kotlin-android-extensions-remapped.jar" ]; then
  java -cp "$T/asm.jar:$T/asm-commons.jar" "$ROOT/tools/RemapPlugin.java" \
    "$T/kotlin-android-extensions.jar" "$T/kotlin-android-extensions-remapped.jar"
fi

RES_ARGS=()
PKGS=(com.dratadex.drz com.dratadex.ushare com.tencent.qcloud)
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$B/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$name" in androidx.test*) dest=$B/test-classes ;; *) dest=$B/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x "META-INF/*" || [ $? -eq 11 ]; fi
    done
  fi
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -aq "${pkg//.//}/R\\$"; then
    PKGS+=("$pkg")
  fi
done
# design's classes read appcompat's R as well as their own
PKGS+=(android.support.v7.appcompat)

extra=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" --extra-packages "$extra" -F "$B/resources.ap_"

# the project's own Manifest.java stands for the one aapt writes from the <permission>
rm -f "$B/generated-sources/r/com/elmetro/ring/Manifest.java"

# the libraries' R classes are for javac and the runtime only; kotlinc reads the project's own
rm -rf "$B/generated-sources/r-lib" && mkdir -p "$B/generated-sources/r-lib"
for d in android com/bumptech com/hannesdorfmann com/makeramen com/r0adkll in; do
  [ -d "$B/generated-sources/r/$d" ] && mv "$B/generated-sources/r/$d" "$B/generated-sources/r-lib/"
done

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.elmetro.ring
PROPS
