#!/usr/bin/env bash
# Puts the classes of the AARs onto the class path and builds the resources with Debian's aapt:
# R for the app and for each AAR's package, and the resource apk Robolectric reads.
# Usage: tools/resources.sh <aar dir> <classes dir> <R source dir> <resource apk>
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
res=$(dirname "$apk")/aar-res
rm -rf "$res" "$gen"
mkdir -p "$classes" "$gen" "$res"
sources=() packages=
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    if unzip -qo -d "$classes" "$aar" classes.jar; then
        (cd "$classes" && unzip -qo classes.jar -x 'META-INF/*' && rm classes.jar)
    fi
    unzip -qo -d "$res/$name" "$aar" 'res/*' AndroidManifest.xml 2>/dev/null || true
    [[ -d $res/$name/res ]] || continue
    # aapt 1 knows neither the <id> tag nor android:lStar (API 31)
    find "$res/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    sources+=(-S "$res/$name/res")
    packages+=:$(grep -o 'package="[^"]*"' "$res/$name/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${sources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" --extra-packages "${packages#:}"
