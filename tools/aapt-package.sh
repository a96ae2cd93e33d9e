#!/usr/bin/env bash
# Called by the pom's antrun step.
# Compile app + AAR resources with Debian's aapt (v1) into a resource APK and R.java,
# and make a self-signed TLS keystore/truststore for the local HTTPS test server.
# usage: aapt-package.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1
T=$2
AAR=$T/aar/main
OUT=$T/aapt
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=net.torsalor.ghreport

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$OUT" "$GEN"; mkdir -p "$OUT" "$GEN"

# Library roots = dirs holding an AndroidManifest.xml. com.android.support first, so that
# support-28 resources win over their androidx duplicates (aapt: leftmost -S wins).
# (dirs are named <groupId>.<artifactId>-<version>, from copy-dependencies -DprependGroupId)
mapfile -t roots < <(ls -d "$AAR"/com.android.support.* 2>/dev/null; ls -d "$AAR"/* | grep -v "^$AAR/com\.android\.support\.")

args=(-S "$BASE/src/main/res")
pkgs=()
for r in "${roots[@]}"; do
  if [ -d "$r/res" ] && [ -n "$(ls -A "$r/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$r/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    # androidx.{appcompat,core,coordinatorlayout} 1.0.x carry the very same resources as their
    # support-28 twins; feeding both makes aapt v1 fail with
    # 'Attribute "fontStyle" already defined with incompatible format'. Keep only the support
    # copy, but still generate androidx.*.R (same names) via --extra-packages.
    case "$(basename "$r")" in androidx.*) continue;; esac
    args+=(-S "$r/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${args[@]}" \
  --custom-package "$APP_PKG" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"

# TLS material for tests (self-signed, SAN = the hard-coded host names)
TLS=$T/tls
if [ ! -f "$TLS/truststore.p12" ]; then
  mkdir -p "$TLS"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=service.example \
    -ext SAN=dns:service.example,dns:api.example,dns:ghreport.example,dns:reports.example,dns:media.example,dns:flights.example,ip:127.0.0.1 \
    -keystore "$TLS/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias server -keystore "$TLS/server.p12" -storepass changeit -rfc -file "$TLS/server.crt"
  keytool -importcert -alias server -file "$TLS/server.crt" -keystore "$TLS/truststore.p12" \
    -storetype PKCS12 -storepass changeit -noprompt
fi
