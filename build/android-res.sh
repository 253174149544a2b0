#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path, and runs aapt over the app's and the
# libraries' resources: R.java for every package, target/resources.ap_ and Robolectric's test_config.properties.
# Arguments: basedir target app-package asm-classpath
set -euo pipefail
base=$1; target=$2; pkg=$3; asm=$4
aar_dir=$target/aar; rm -rf "$aar_dir" "$target/test-aar" "$target/generated-sources/r"
mkdir -p "$aar_dir" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar-file classes-dir
    local name; name=$(basename "$1" .aar); local dir=$aar_dir/$name
    mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
    if [ "$name" = com.thoughtbot.expandablerecyclerview ]; then
        java -cp "$asm" "$base/build/Jetify.java" "$dir/classes.jar" "$dir/classes-androidx.jar"
        mv "$dir/classes-androidx.jar" "$dir/classes.jar"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    true
}
for f in "$target"/aars/*.aar; do unpack "$f" "$target/classes"; done
for f in "$target"/test-aars/*.aar; do [ -f "$f" ] && aar_dir=$target/test-aar unpack "$f" "$target/test-classes"; done

# Forms of the library resources that aapt 1 does not read, rewritten with the same meaning.
find "$aar_dir" -path '*/res/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr format="[^"]*" (name="android:)}{<attr $1}g; s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g;
    s{<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;'
find "$aar_dir" -path '*/res/*' -name '*.xml' -not -path '*/res/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'

res_args=(); extra=()
for dir in "$aar_dir"/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        extra+=("$(perl -ne 'print $1 if /<manifest[^>]*package="([^"]+)"/s' < <(tr '\n' ' ' < "$dir/AndroidManifest.xml"))")
    fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${extra[*]}")" --min-sdk-version 21 --target-sdk-version 29 \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
