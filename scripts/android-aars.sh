#!/usr/bin/env bash
# Makes the AARs that maven-dependency-plugin copied usable by a plain JVM build:
#  - unpacks each AAR into its own folder;
#  - puts the classes (classes.jar and libs/*.jar) of main AARs into target/classes and of
#    test-only AARs into target/test-classes, so kotlinc, javac and surefire see them;
#  - compiles the library's res/ plus every main AAR's res/ with aapt into one resources APK
#    (Robolectric's binary resource mode) and writes R.java for the library's package and for
#    each AAR's package (non-final ids, as in an Android library).
#  - merges the AAR manifests into the library's (scripts/MergeManifests.java), next to the APK.
# usage: android-aars.sh BASEDIR AAR_DIR CLASSES_DIR TEST_CLASSES_DIR GEN_DIR OUT_APK JAVA
set -euo pipefail
basedir=$1 aar_dir=$2 classes=$3 test_classes=$4 gen=$5 apk=$6 java=${7:-java}
framework_res=/usr/share/android-framework-res/framework-res.apk

# tools: Debian's aapt (Android 10), its API 29 framework-res.apk, unzip; installed when missing
missing=()
command -v aapt >/dev/null 2>&1 || missing+=(aapt)
[ -f "$framework_res" ] || missing+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    echo "[android-aars] installing ${missing[*]}"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq "${missing[@]}" >/dev/null
  else
    echo "[android-aars] missing ${missing[*]}: as root run apt-get update && apt-get install -y ${missing[*]}" >&2
    exit 1
  fi
fi

# AAR res/ is written for aapt2; rewrite what aapt (v1) cannot read
fix_res() { # $1 = unpacked AAR folder
  [ -d "$1/res" ] || return 0
  # <id name="x"/> -> <item type="id" name="x"/>
  #  and no format= on a reference to a framework attr (<attr format="dimension" name="android:x"/>)
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
}

# unpack AARs (once per AAR file) and copy their classes to the class output folder
unpack() { # $1 = folder with *.aar, $2 = class output folder
  local aar d
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
      fix_res "$d"
      touch "$d/.unpacked"
    fi
    # classes, plus META-INF/*.kotlin_module so kotlinc sees top-level (extension) functions
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  done
  return 0
}
unpack "$aar_dir/main" "$classes"
unpack "$aar_dir/test" "$test_classes"

# manifest: the library's, with the AAR manifests merged in
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
own_pkg=$(pkg_of "$basedir/src/main/AndroidManifest.xml")
mkdir -p "$(dirname "$apk")"
manifest="$(dirname "$apk")/AndroidManifest.xml"
aar_manifests=()
for m in "$aar_dir"/main/*/AndroidManifest.xml; do [ -e "$m" ] && aar_manifests+=("$m"); done
"$java" "$basedir/scripts/MergeManifests.java" "$manifest" "$basedir/src/main/AndroidManifest.xml" "${aar_manifests[@]}"

# resources
res_args=()
[ -d "$basedir/src/main/res" ] && res_args+=(-S "$basedir/src/main/res")
pkgs=()
for d in "$aar_dir"/main/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(pkg_of "$d/AndroidManifest.xml")
  if [ -n "$pkg" ] && [ "$pkg" != "$own_pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" "${res_args[@]}" \
  -I "$framework_res" \
  -J "$gen" --extra-packages "$extra" \
  -F "$apk"
# aapt (v1) knows no android:lStar (API 31), so it was dropped from core's ColorStateListItem
# styleable above; androidx.core's code still reads R.styleable.ColorStateListItem_android_lStar:
# alias it to the app-namespace lStar index (same value core falls back to anyway)
{ grep -rl --include=R.java 'ColorStateListItem_lStar' "$gen" || true; } | while read -r r; do
  grep -q 'ColorStateListItem_android_lStar' "$r" && continue
  sed -i 's#^\([[:space:]]*\)public static int ColorStateListItem_lStar = \([0-9]*\);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' "$r"
done
echo "[android-aars] $apk from $(( ${#res_args[@]} / 2 )) res folders; R.java for $own_pkg and $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) AAR packages"
