#!/usr/bin/env bash
# Link the app's resources together with every AAR's res/ (Debian's aapt + framework-res.apk):
#  - target/android/resources.ap_       resource APK (resources.arsc + compiled XML + manifest) for Robolectric
#  - target/generated-sources/r/**/R.java   R for the app package and for every AAR package (--extra-packages)
#  - target/generated-test-resources/robolectric/com/android/tools/test_config.properties
# If the app has a checked-in R.java (CHECKED_IN_R=path), the generated app R.java is compared with it
# (every field must exist with the same value) and then deleted, so only the checked-in one is compiled.
#  - target/generated-sources/r/<package>/BuildConfig.java with API_BASE_URL (from the environment)
# Usage: aapt-link.sh <app-package> <AndroidManifest.xml> <res-dir> <aar-unpack-dir> <target-dir>
set -euo pipefail
pkg=$1; manifest=$2; res=$3; aars=$4; target=$5
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
gen=$target/generated-sources/r; out=$target/android; cfgdir=$target/generated-test-resources/robolectric/com/android/tools
rm -rf "$gen" "$out/libres"; mkdir -p "$gen" "$out/libres" "$cfgdir"

# Library res dirs (copied so they can be patched), and their packages
sargs=(-S "$res"); extra=()
for d in "$aars"/*/; do
  n=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$p" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$out/libres/$n"
    sargs+=(-S "$out/libres/$n")
  fi
  # R class for every AAR that has resources or an R.txt (libraries refer to their own R at run time)
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then extra+=("$p"); fi
done
# framework-res.apk from Debian is older than the attributes newer AARs use: drop those (see build-recipe.md)
"${PATCH_LIBRES:-true}" && bash "$(dirname "$0")/patch-libres.sh" "$out/libres"
extra_csv=$(printf '%s\n' "${extra[@]}" | grep -vx "$pkg" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$FRAMEWORK" "${sargs[@]}" \
  -J "$gen" --extra-packages "$extra_csv" \
  -F "$out/resources.ap_"

if [ -n "${CHECKED_IN_R:-}" ]; then
  genR="$gen/${pkg//.//}/R.java"
  python3 "$(dirname "$0")/check-r.py" "$CHECKED_IN_R" "$genR" || [ "${CHECK_R_STRICT:-1}" = 0 ]
  rm -f "$genR"
fi

# BuildConfig with the fields the code reads (AGP would generate it)
mkdir -p "$gen/${pkg//.//}"
cat > "$gen/${pkg//.//}/BuildConfig.java" <<JAVA
package $pkg;

public final class BuildConfig {
    public static final String API_BASE_URL = "${API_BASE_URL}";
}
JAVA

cat > "$cfgdir/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
mkdir -p "$out/assets"
echo "aapt-link: $(printf '%s\n' "${sargs[@]}" | grep -vc -- -S) res dirs, $(echo "$extra_csv" | tr ':' '\n' | wc -l) extra R packages -> $out/resources.ap_"
