#!/usr/bin/env bash
# Stand-in for the release pipeline, for UpdateServer: makes the keys, a signed APK of the app with
# versionCode 22 and the manifest that names its SHA-256, in the folder given (target/release).
# The keystore release.p12 signs the release; server.p12 is UpdateServer's HTTPS certificate.
set -euo pipefail
out=$1 base=${2:-https://localhost:8443}
mkdir -p "$out"
key() {
  [ -f "$out/$1.p12" ] || keytool -genkeypair -storetype PKCS12 -keystore "$out/$1.p12" -storepass belriren \
    -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "$2" ${3:+-ext "$3"} >/dev/null 2>&1
}
key release "CN=BelriRen Release"
key server "CN=localhost" "SAN=dns:localhost,ip:127.0.0.1"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --rename-manifest-package de.belriren.app.test \
  --version-code 22 --version-name 0.3.19 --replace-version -F "$out/belriren-22.apk"
jarsigner -keystore "$out/release.p12" -storepass belriren -digestalg SHA-256 -sigalg SHA256withRSA \
  "$out/belriren-22.apk" release >/dev/null
sha=$(sha256sum "$out/belriren-22.apk" | cut -d' ' -f1)
cat > "$out/manifest.json" <<JSON
{"packageName":"de.belriren.app.test","versionCode":22,"versionName":"0.3.19","notes":"Ruhigere Musiksteuerung und kleine Verbesserungen.","apkUrl":"$base/belriren-22.apk","sha256":"$sha","active":true}
JSON
