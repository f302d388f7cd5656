#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin's
# copy-dependencies has copied every AAR file to $AAR_DIR/main/*.aar (runtime+compile scope) and
# $AAR_DIR/all/*.aar (all scopes). Each is unzipped to $AAR_DIR/unpacked/<file name without .aar>/.
#
#  1. AAR code onto the class paths: each main AAR's classes.jar (and libs/*.jar) is extracted into
#     target/classes (so kotlinc, javac and surefire all see it: the output directory is on the compile
#     and test class paths); AARs that are test-scope only (androidx.test:monitor ...) go to target/test-classes.
#  2. aapt (Debian's aapt 1, framework-res.apk of API 29) compiles app + AAR resources into one resource
#     apk and writes R.java for the app package and, via --extra-packages, for every AAR package.
#  3. Writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
#
# Inputs (environment, set in pom.xml): APP_PACKAGE MANIFEST RES_DIR AAR_DIR R_JAVA_DIR CLASSES_DIR
#   TEST_CLASSES_DIR BUILD_DIR ROBO_CONFIG_DIR JAR; optional AAPT (default: aapt on PATH),
#   FRAMEWORK_RES (default: /usr/share/android-framework-res/framework-res.apk).
set -euo pipefail

AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAR=${JAR:-jar}
OUT="$BUILD_DIR/android"
mkdir -p "$OUT" "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$R_JAVA_DIR" "$ROBO_CONFIG_DIR/com/android/tools"

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

extract_jars() { # <aar dir> <destination>
  local aar=$1 dest=$2 j
  for j in "$aar/classes.jar" "$aar"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$dest" && "$JAR" xf "$j")
  done
}

# ---- 0. unzip the AARs (only when the .aar is newer than its folder) ----------------------------
shopt -s nullglob
U="$AAR_DIR/unpacked"
mkdir -p "$U"
for f in "$AAR_DIR"/all/*.aar; do
  d="$U/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && "$JAR" xf "$f")
    # aapt 1 compatibility: AAPT2-built AARs may re-declare framework attributes with a format inside
    # a declare-styleable (<attr format="float" name="android:alpha"/>); aapt 1 reads that as a second
    # definition ("Attribute android:alpha has already been defined"). Drop the format on android: attrs.
    # Also: the AAPT2 shorthand <id name="x"/> is <item type="id" name="x"/> for aapt 1.
    for v in "$d"/res/values*/*.xml; do
      sed -i -E -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
                -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
                -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' "$v"
    done
    touch "$d"
  fi
done
main_aars=()
for f in "$AAR_DIR"/main/*.aar; do main_aars+=("$U/$(basename "$f" .aar)"); done

# ---- 1. classes -------------------------------------------------------------------------------
for aar in "${main_aars[@]}"; do extract_jars "$aar" "$CLASSES_DIR"; done
for f in "$AAR_DIR"/all/*.aar; do
  [ -f "$AAR_DIR/main/$(basename "$f")" ] || extract_jars "$U/$(basename "$f" .aar)" "$TEST_CLASSES_DIR"
done
rm -f "$CLASSES_DIR/META-INF/MANIFEST.MF" "$TEST_CLASSES_DIR/META-INF/MANIFEST.MF"

# ---- 2. aapt ----------------------------------------------------------------------------------
res_args=(-S "$RES_DIR")          # the app's own res first: the first -S wins on duplicates
packages=()
# stand-ins (stubs/) for libraries that no registry serves: their resources, and R for their packages
[ -n "${STUB_RES_DIR:-}" ] && [ -d "$STUB_RES_DIR" ] && res_args+=(-S "$STUB_RES_DIR")
[ -n "${STUB_PACKAGES:-}" ] && packages+=(${STUB_PACKAGES//:/ })
for aar in "${main_aars[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && packages+=("$pkg")
  elif [ -s "$aar/R.txt" ] && [ -n "$pkg" ]; then
    packages+=("$pkg")             # no res of its own, but its code reads R of resources it depends on
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

rm -rf "$R_JAVA_DIR"; mkdir -p "$R_JAVA_DIR"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  -J "$R_JAVA_DIR" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

# ---- 3. Robolectric binary-resource config ----------------------------------------------------
cat > "$ROBO_CONFIG_DIR/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
