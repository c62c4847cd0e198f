#!/bin/bash
# Run by the pom: fetches the libraries of android-*.deps without their dependencies (Maven can't
# resolve their POMs), unpacks their classes, and makes their R classes and resources.ap_ with aapt.
set -e
cd "$(dirname "$0")"
T=target/android
[ -f $T/done ] && exit 0
rm -rf $T
mkdir -p $T/aar $T/r target/classes target/test-classes
res=() pkgs=()
for set in main test; do
  out=target/classes; [ $set = test ] && out=target/test-classes
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done < android-$set.deps
    echo '</dependencies></project>'
  } > $T/$set.xml
  mvn -q -f $T/$set.xml dependency:copy-dependencies -DoutputDirectory=$set
  for f in $T/$set/*; do
    case $f in
      *.jar) unzip -qo $f -d $out ;;
      *.aar)
        d=$T/aar/$(basename $f .aar)
        unzip -qo $f -d $d
        for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
        if [ -d $d/res ]; then
          find $d/res -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
          res+=(-S $d/res)
        fi
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)) ;;
    esac
  done
done
find target/classes target/test-classes -name module-info.class -delete
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/r -F target/resources.ap_
javac -nowarn -d target/classes $(find $T/r -name '*.java')
touch $T/done
