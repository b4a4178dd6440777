#!/bin/bash
# Unpacks the AAR dependencies and compiles src/main/res with their res/ through aapt into the R
# classes and the resources apk that Robolectric loads. Usage: resources.sh <build directory>
set -e
target=$1
unpack() { # <folder of .aar files> <folder to unpack into>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$2/$(basename "$aar" .aar)"
        [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$aar")
    done
}
unpack "$target/aar-files" "$target/aar"
unpack "$target/test-aar-files" "$target/test-aar"
args=() packages=()
for dir in "$target"/aar/*/; do
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --min-sdk-version 15 --target-sdk-version 25 -J "$target/generated-sources/r" \
    -F "$target/resources.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own com.obletec.howler.Manifest (permission names), so aapt's is dropped.
rm -f "$target/generated-sources/r/com/obletec/howler/Manifest.java"
