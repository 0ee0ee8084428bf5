#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (after maven-dependency-plugin unpacked every AAR into target/aars).
#  1. npm: fetch @capacitor/android (package.json / package-lock.json) unless already there
#  2. AAR classes.jar (+ libs/*.jar) -> target/classes   (so they are on the compile and test class paths)
#  3. aapt (Debian, API 29 framework): app res + Capacitor res + every AAR's res -> target/android/resources.ap_
#     and R.java for every library package (+ the app's other packages); the app's own R is committed
#  0. src/main/java -> target/main-src, less the files not yet in the build ($1: the pom's sources.excluded)
#  4. merged manifest/assets + com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$PWD
T=$BASE/target
APP_PKG=uk.co.quarator.cbeebiesgoexplore
EXTRA_APP_PKGS="uk.co.quarator.authtoolkitlibrary uk.co.quarator.authtoolkitnativeauthui uk.co.quarator.authtoolkitwebui uk.co.quarator.authtoolkitshared uk.co.quarator.uap.uap_auth"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

# 0. the sources in the build
rm -rf "$T/main-src"; mkdir -p "$T"; cp -r "$BASE/src/main/java" "$T/main-src"
for f in ${1:-}; do rm -f "$T/main-src/$f"; done

# 1. npm
CAP=$BASE/node_modules/@capacitor/android
want=$(sed -n 's/.*"@capacitor\/android": *"\([^"]*\)".*/\1/p' package.json)
have=$(sed -n 's/^ *"version": *"\([^"]*\)".*/\1/p' "$CAP/package.json" 2>/dev/null | head -1 || true)
if [ "$want" != "$have" ]; then
  if [ -f package-lock.json ]; then npm ci --no-audit --no-fund --ignore-scripts; else npm install --no-audit --no-fund --ignore-scripts; fi
fi
CAP_MAIN=$CAP/capacitor/src/main

# 2. unpack the AARs Maven resolved (list written by maven-dependency-plugin build-classpath), then their classes
mkdir -p "$T/classes" "$T/android/res" "$T/aars"
tr ':' '\n' < "$T/aar-list.txt" | while read -r aar; do
  [ -n "$aar" ] || continue
  d=$T/aars/$(basename "$aar" .aar)
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fi
done
stamp=$T/android/classes.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aars" -mindepth 1 -maxdepth 1 -type d -newer "$stamp" -print -quit)" ]; then
  for j in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  touch "$stamp"
fi

# 3. resources: copy each AAR's res, dropping what API 29's aapt cannot know (android:lStar, API 31)
RES_ARGS=(-S "$BASE/src/main/res" -S "$CAP_MAIN/res")
PKGS="com.getcapacitor.android $EXTRA_APP_PKGS"
for d in "$T"/aars/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PKGS="$PKGS $pkg"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    out=$T/android/res/$n
    if [ ! -f "$out.done" ]; then
      rm -rf "$out"; cp -r "$d/res" "$out"
      # aapt1 (Android 10) vs resources written for aapt2 / newer frameworks:
      #  - android:lStar (API 31) is unknown to the API 29 framework: drop the line
      #  - <id name=".."/> is aapt2 shorthand: spell it <item type="id" name=".."/>
      #  - <attr format=".." name="android:x"/> re-declares a framework attr: drop the format
      find "$out" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
        -e '/android:lStar/d' \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
      { grep -rl 'android:lStar' "$out" || true; } | xargs -r sed -i -E '/android:lStar/d'
      touch "$out.done"
    fi
    RES_ARGS+=(-S "$out")
  fi
done
PKGS=$(echo $PKGS | tr ' ' '\n' | grep -vx "$APP_PKG" | sort -u | tr '\n' ':' | sed 's/:$//')

# assets: Capacitor's native-bridge.js + the app's own
rm -rf "$T/android/assets"; mkdir -p "$T/android/assets"
cp -r "$CAP_MAIN/assets/." "$T/android/assets/"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/android/assets/"
cp "$BASE/src/main/AndroidManifest.xml" "$T/android/AndroidManifest.xml"
# aapt's API 29 framework has no android:enableOnBackInvokedCallback (API 33): it compiles a copy without it
mkdir -p "$T/android/aapt"
sed '/android:enableOnBackInvokedCallback=/d' "$T/android/AndroidManifest.xml" > "$T/android/aapt/AndroidManifest.xml"

rm -rf "$T/android/r"; mkdir -p "$T/android/r" "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-crunch \
  --min-sdk-version 23 --target-sdk-version 34 \
  -M "$T/android/aapt/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" -A "$T/android/assets" \
  -J "$T/android/r" --extra-packages "$PKGS" --output-text-symbols "$T/android" \
  -F "$T/android/resources.ap_"

# the app's R is committed (fixed ids): every id it names must be the id aapt assigned (public.xml pins them)
COMMITTED_R=$BASE/src/main/java/${APP_PKG//.//}/R.java
if [ -f "$COMMITTED_R" ]; then
  awk 'FNR==NR { if ($1=="int") sym[$2" "$3]=$4; next }
       /static final class/ { for (i=1;i<=NF;i++) if ($i=="class") t=$(i+1) }
       /static final int [A-Za-z0-9_]+ *= *0x/ { match($0, /int [A-Za-z0-9_]+/); n=substr($0, RSTART+4, RLENGTH-4);
         match($0, /0x[0-9a-fA-F]+/); v=tolower(substr($0, RSTART, RLENGTH)); k=t" "n;
         if (!(k in sym)) { print "R.java: " k " is not in the resource apk"; bad=1 }
         else if (sym[k]!=v) { print "R.java: " k " = " v " but aapt assigned " sym[k] " (pin it in res/values/public.xml)"; bad=1 } }
       END { exit bad }' "$T/android/R.txt" "$COMMITTED_R" >&2
  rm -f "$T/android/r/${APP_PKG//.//}/R.java"
fi
rsync -a --delete "$T/android/r/" "$T/generated-sources/r/" 2>/dev/null || { rm -rf "$T/generated-sources/r"; cp -r "$T/android/r" "$T/generated-sources/r"; }

# 4. Robolectric test config (read from the test class path)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/android/AndroidManifest.xml
android_merged_assets=$T/android/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-build: $(echo "$PKGS" | tr ':' '\n' | wc -l) R packages, resource apk $(du -h "$T/android/resources.ap_" | cut -f1)"
