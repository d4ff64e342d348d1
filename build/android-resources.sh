#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that target/aar holds, puts their classes on the
# class path (target/classes, test AARs into target/test-classes), links the app's resources with
# theirs through Debian's aapt into R.java and target/resources.ap_, and writes the config that
# Robolectric reads to find the manifest and the resource apk.
# Arguments: the project folder, the build folder, framework-res.apk.
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aar
unpacked=$aars/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, folder for its classes
    local name dir
    name=$(basename "$1" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        # aapt 10 does not read three forms that aapt2 writes.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
                -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    fi
}

resources=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$unpacked/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -0 json \
    -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" -A "$base/src/main/assets" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.velvedex.android.jsonconverter
EOF
