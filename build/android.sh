#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the classes of the AARs on the class path
# and has aapt make R (for the app, com.valvodex.generic and each AAR) and the resources APK.
# Usage: android.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$out/aar
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

# Unzips an AAR's jars into a class folder; service files are joined, not overwritten.
unpack() {
    local aar=$1 dest=$2 dir=$work/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        rm -rf "$dir/jar" && mkdir "$dir/jar"
        unzip -qo "$jar" -d "$dir/jar"
        # The project's own ToastConfigurationBuilder replaces acra-toast's.
        rm -f "$dir/jar/org/acra/config/ToastConfigurationBuilder"*.class
        if [ -d "$dir/jar/META-INF/services" ]; then
            mkdir -p "$dest/META-INF/services"
            for f in "$dir/jar/META-INF/services"/*; do
                cat "$f" >> "$dest/META-INF/services/$(basename "$f")"
            done
            rm -rf "$dir/jar/META-INF/services"
        fi
        cp -r "$dir/jar/." "$dest/"
    done
}

rm -rf "$out/classes/META-INF/services" "$out/test-classes/META-INF/services"
main_aars=$(tr ':' '\n' < "$out/aars.txt")
for aar in $main_aars; do unpack "$aar" "$out/classes"; done
for aar in $(tr ':' '\n' < "$out/aars-test.txt"); do
    grep -qxF "$aar" <<< "$main_aars" || unpack "$aar" "$out/test-classes"
done

# The AARs' resources, in class-path order, with what aapt v1 rejects rewritten.
res_args=() packages=()
for aar in $main_aars; do
    dir=$work/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="lStarCompat"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "com.valvodex.generic${packages[*]:+:${packages[*]}}")

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -J "$out/generated-sources/r" --extra-packages "$extra" \
    -F "$out/app.ap_"
