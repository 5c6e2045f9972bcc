#!/usr/bin/env bash
# Paso de pom.xml (generate-sources): saca las clases de las AAR al class path, enlaza sus recursos y
# los de la app con el aapt de Debian (R de cada paquete) y apunta Robolectric al .ap_ resultante.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(); pkgs=()
for aar in $t/aar/test/*.aar; do
  n=$(basename "$aar" .aar); d=$t/aar/x/$n
  unzip -qo "$aar" -d "$d"
  # Las AAR solo de test van a test-classes.
  if [ -f "$t/aar/main/$n.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    # aapt v1 no acepta <id name=".."/> ni conoce android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' -e 's/ *android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# El R.java escrito a mano es el que se compila.
rm -f $t/generated-sources/r/com/lanromex/nonet/R.java
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
