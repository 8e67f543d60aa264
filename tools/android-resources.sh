#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path,
# so this unpacks each AAR that maven-dependency-plugin copied to target/aars/{main,test}, puts its
# classes into target/classes (test AARs into target/test-classes), and runs Debian's aapt over the
# app's res/ and the AARs' res/ to make R (app and library packages) and the resource apk that
# Robolectric loads.
set -euo pipefail
base="$1"
target="$2"
aars="$target/aars"
gen="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$target/classes" "$target/test-classes" "$gen"

unpack_classes() { # aar, destination folder
    local work="$aars/unpacked/$(basename "$1" .aar)"
    rm -rf "$work"; mkdir -p "$work"
    unzip -q -o "$1" -d "$work"
    for jar in "$work/classes.jar" "$work"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"; rm -f "$2"/module-info.class
    done
    return 0
}

res_args=()
packages=()
for aar in "$aars"/main/*.aar; do
    unpack_classes "$aar" "$target/classes"
    work="$aars/unpacked/$(basename "$aar" .aar)"
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
        res="$aars/res/$(basename "$aar" .aar)"
        rm -rf "$res"; mkdir -p "$(dirname "$res")"; cp -r "$work/res" "$res"
        # aapt v1 with the API 29 framework rejects <id name="x"/> and android:lStar.
        { grep -rl '<id name=' "$res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        { grep -rl 'android:lStar' "$res" || true; } | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g; s#android:lStar=#app:lStar=#g'
        res_args+=(-S "$res")
    fi
    if [ -s "$work/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$aars"/test/*.aar; do
    [ -f "$aar" ] && unpack_classes "$aar" "$target/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    "${assets[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
