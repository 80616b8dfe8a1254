#!/bin/bash
# Puts the AndroidX libraries of android-libs.txt on the class path (target/classes, or
# target/test-classes for the test ones) and packages the app's resources with theirs for
# Robolectric. Maven's own resolution fails on their POMs, so they are fetched flat: each line is
# "scope type group:artifact:version", with no transitive dependencies.
set -e
cd "$(dirname "$0")"
t=$PWD/target
l=$t/libs
mkdir -p "$l/x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    while read -r scope type gav; do
        IFS=: read -r g a v <<< "$gav"
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < android-libs.txt
    echo '</dependencies></project>'
} > "$l/pom.xml"
mvn -B -q -f "$l/pom.xml" dependency:copy-dependencies -DoutputDirectory="$l"

res=() packages=()
while read -r scope type gav; do
    IFS=: read -r g a v <<< "$gav"
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    if [ "$type" = jar ]; then
        unzip -qo "$l/$a-$v.jar" -d "$out"
        continue
    fi
    d=$l/x/$a-$v
    rm -rf "$d" && unzip -qo "$l/$a-$v.aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -n "$(ls -A "$d/res" 2> /dev/null)" ]; then
        # aapt 1 knows neither aapt2's <id name="x"/> nor android:lStar (API 31).
        sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' "$d"/res/values*/*.xml
        res+=(-S "$d/res")
    fi
    # Libraries whose code reads their own R get one from aapt.
    [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done < android-libs.txt

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -m -J "$t/r" \
    --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.tanqueblue\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
