#!/bin/sh
# Run by the pom (exec-maven-plugin, phase generate-sources) from ${basedir}.
# dependency:build-classpath has written the paths of all AARs to target/aar-main.txt
# (compile scope) and target/aar-test.txt (test scope, e.g. androidx.test:monitor).
#  1. classes.jar of each AAR -> target/classes (main) or target/test-classes (test)
#  2. aapt -> R.java for the app and for each AAR's package, plus the resource apk
#  3. com/android/tools/test_config.properties for Robolectric (binary resources)
set -eu
T=$PWD/target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res="" pkgs="" i=0
for scope in main test; do
  out="$T/classes"; [ $scope = test ] && out="$T/test-classes"
  for aar in $(tr ':' ' ' < "$T/aar-$scope.txt"); do
    i=$((i + 1)); d="$T/aar/$i"
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    (cd "$out" && jar xf "$d/classes.jar")
    [ $scope = main ] || continue
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  done
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res -A src/main/assets $res -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${pkgs#:}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.myapplication
PROPS
