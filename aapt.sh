# Puts the AARs' classes on the class path and makes R and the resource apk with Debian's aapt (shared/BUILD.md).
set -eo pipefail
cd target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p classes test-classes/com/android/tools gen lstar/res/values
res=() packages=()
for a in aar/*.aar test-aar/*.aar; do
  x=x/$(basename $a .aar) && rm -rf $x && mkdir -p $x && unzip -qo $a -d $x
  out=classes && [[ $a == test-* ]] && out=test-classes
  for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [[ $a == aar/* && -d $x/res ]]; then
    find $x/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S $x/res)
    [ -s $x/R.txt ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml))
  fi
done
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -I $framework -F lstar.apk
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${packages[*]}") -I $framework -I lstar.apk -J gen -F app.ap_ 2>&1 | { grep -v "entryCount\|entry count" || true; }
javac -nowarn -d classes $(find gen -name R.java)
echo "android_resource_apk=$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
