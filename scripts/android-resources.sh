#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that Maven copied into
# target/aar, makes R.java for the app and each library package and the resource apk with Debian's
# aapt, puts the AARs' classes where javac and the tests find them, and writes Robolectric's
# test_config.properties. Usage: android-resources.sh <project dir>
set -euo pipefail
base=$1
target=$base/target
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=()
resdirs=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    classes=$target/classes
    case $aar in */aar/test/*) classes=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    done
    [ "$classes" = "$target/classes" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # src/main/java/androidx/cardview/R.java already holds that package's R.
    [ "$package" = androidx.cardview ] || packages+=("$package")
    if [ -d "$dir/res" ]; then
        # The AARs were built for aapt2; these three rewrites make the old aapt take them.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        resdirs+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.drasarex.breakingbelizenews
PROPERTIES
