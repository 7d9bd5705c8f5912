#!/bin/bash
# Puts the Android libraries (AARs) on the class path and generates R with Debian's aapt2:
# unpacks each AAR copied to target/aar-files, unzips its classes into target/classes, links its
# resources with the app's (src/main/res) and the liveness SDK's (src/main/res-sdk) into
# target/app.ap_, writes R for every package, tells Robolectric where the resources and the
# manifest are, and builds the stand-in of the SDK's native library (stubs/native) with gcc.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/aar" "$target/flat" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
packages=()
flats=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
        # The API-29 framework has no android:attr/lStar; androidx.core names it once.
        [ -f "$dir/res/values/values.xml" ] && sed -i '/<attr name="android:lStar"\/>/d' "$dir/res/values/values.xml"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        [ -f "$target/flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
        flats+=(-R "$target/flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -f "$target/flat/app.zip" "$target/flat/sdk.zip"
aapt2 compile --dir "$base/src/main/res" -o "$target/flat/app.zip"
aapt2 compile --dir "$base/src/main/res-sdk" -o "$target/flat/sdk.zip"
packages+=(com.zenmebex.liveness.sdk)
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/app.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
    --java "$target/generated-sources/r" --auto-add-overlay "${flats[@]}" -R "$target/flat/sdk.zip" -R "$target/flat/app.zip" \
    --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.mellevel.kiosk
PROPS
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/liboz_native.so" "$base/stubs/native/oz_native.c"
