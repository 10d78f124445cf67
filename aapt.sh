#!/usr/bin/env bash
# Run by the build: puts the libraries' classes on the classpath, makes R for the app and its AARs,
# and the resource package (target/app.apk) that Robolectric reads.
set -e
cd target
unpack() { unzip -qo "$1" -d "${1%.aar}" && unzip -qo "${1%.aar}/classes.jar" -d "$2"; }
for aar in test-aar/*.aar; do unpack "$aar" test-classes; done
for jar in aar/*.jar; do unzip -qo "$jar" -d classes; done
res=() packages=
for aar in aar/*.aar; do
  unpack "$aar" classes
  [ -d "${aar%.aar}/res" ] && res+=(-S "${aar%.aar}/res")
  packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar%.aar}/AndroidManifest.xml"):
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages%:}" -J r -F app.apk
javac -d classes $(find r -name R.java)
