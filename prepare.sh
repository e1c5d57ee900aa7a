#!/usr/bin/env bash
# The build steps that Maven can't take alone.
#   prepare.sh libs    before mvn: the androidx modules ship as aar, which no JVM classpath reads; each
#                      aar's classes.jar (with its libs/*.jar) becomes the jar of the same coordinates
#                      in the local Maven repository.
#   prepare.sh build   run by mvn (generate-sources): aapt packages the app's and the libraries'
#                      resources for Robolectric and writes the libraries' R classes; keytool makes the
#                      stand-in server's TLS key and the trust store of the tests and the start.
set -euo pipefail
cd "$(dirname "$0")"
repo=${MAVEN_REPO:-$HOME/.m2/repository}
gavs=$(sed -n 's|.*<groupId>\([^<]*\)</groupId><artifactId>\([^<]*\)</artifactId><version>\([^<$]*\)</version>.*|\1:\2:\3|p' pom.xml)
path() { local g a v; IFS=: read -r g a v <<<"$1"; echo "$repo/${g//.//}/$a/$v/$a-$v"; }

libs() {
    local missing=() aars=() gav p d j
    for gav in $gavs; do [ -f "$(path "$gav").jar" ] || missing+=("$gav"); done
    [ ${#missing[@]} -gt 0 ] || return 0
    mvn -q -B dependency:tree >/dev/null   # fetches the poms, which tell aar from jar
    for gav in "${missing[@]}"; do grep -q '<packaging>aar</packaging>' "$(path "$gav").pom" && aars+=("$gav"); done
    [ ${#aars[@]} -gt 0 ] || return 0
    mkdir -p target
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
        for gav in "${aars[@]}"; do
            IFS=: read -r g a v <<<"$gav"
            echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        done
        echo '</dependencies></project>'
    } > target/aars.xml
    mvn -q -B -f target/aars.xml dependency:resolve >/dev/null
    for gav in "${aars[@]}"; do
        p=$(path "$gav"); d=$(mktemp -d)
        unzip -q "$p.aar" classes.jar 'libs/*.jar' -d "$d" 2>/dev/null || true
        mkdir "$d/c"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$d/c"; done
        jar cfM "$p.jar" -C "$d/c" .
        rm -rf "$d"
    done
}

build() {
    local gen=target/generated-sources/aapt res=target/aars S=() P=() gav d
    rm -rf "$gen" "$res"
    mkdir -p "$gen" "$res" target/test-classes/com/android/tools target/stubs
    for gav in $gavs; do
        [ -f "$(path "$gav").aar" ] || continue
        d=$res/${gav//:/_}
        unzip -q "$(path "$gav").aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
        [ -d "$d/res" ] && S+=(-S "$d/res")
        [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    done
    # aapt 1 reads neither the short <id name=".."/> nor android:lStar (API 31, past its framework-res)
    find "$res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
        -J "$gen" -F target/resources.ap_
    # The app's R is the one in src/main/java; androidx.core still reads the index of android:lStar.
    rm "$gen/com/briberia/angelguard/R.java"
    sed -i 's|\(int ColorStateListItem_lStar = \([0-9]*\);\)|\1 public static final int ColorStateListItem_android_lStar = \2;|' \
        "$gen/androidx/core/R.java"
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.briberia.angelguard\n' \
        "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
    if [ ! -f target/stubs/trust.p12 ]; then
        keytool -genkeypair -keystore target/stubs/server.p12 -storepass angelguard -alias stubs -keyalg RSA \
            -dname CN=stubs -validity 3650 -ext SAN=dns:identity.example,dns:backend.example,dns:updates.example
        keytool -exportcert -keystore target/stubs/server.p12 -storepass angelguard -alias stubs -file target/stubs/stubs.crt
        keytool -importcert -noprompt -keystore target/stubs/trust.p12 -storepass angelguard -storetype PKCS12 \
            -alias stubs -file target/stubs/stubs.crt
    fi
}

"$@"
