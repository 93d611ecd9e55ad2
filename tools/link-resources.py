#!/usr/bin/env python3
"""Links the app's resources with those of its AARs through Debian's aapt (v1), for Robolectric.

Called by the Maven build (generate-sources) with the build folder. It unpacks each AAR that
maven-dependency-plugin copied to target/aar/main (classes into target/classes) and target/aar/test
(classes into target/test-classes), rewrites in a copy the forms of the AARs' aapt2 resources that
aapt v1 rejects, and writes target/resources.ap_ and an R.java for every library package into
target/generated-sources/aapt. The app's own R stays the committed one (res/values/public.xml keeps
its ids), so aapt's copy of it is dropped.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
gen = os.path.join(target, "generated-sources", "aapt")
work = os.path.join(target, "aar-res")
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)


def unpack_classes(aar, into):
    """Puts the classes of an AAR (classes.jar and libs/*.jar) in a class folder."""
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(archive.open(name)) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith("/") and not entry.startswith("META-INF/"):
                            jar.extract(entry, into)


libraries = []  # (package, res folder)
for aar in sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar"))):
    unpack_classes(aar, os.path.join(target, "classes"))
    with zipfile.ZipFile(aar) as archive:
        manifest = archive.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        names = [n for n in archive.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            libraries.append((package, None))
            continue
        folder = os.path.join(work, os.path.basename(aar)[:-4])
        for name in names:
            # Debian's framework-res.apk is Android 10: the AARs' API 31 forms (dynamic colour,
            # android:lStar) have nothing to link against there, and are left out.
            if "-v31/" not in name:
                archive.extract(name, folder)
        libraries.append((package, os.path.join(folder, "res")))
for aar in sorted(glob.glob(os.path.join(target, "aar", "test", "*.aar"))):
    unpack_classes(aar, os.path.join(target, "test-classes"))

# aapt2 forms that aapt v1 rejects, rewritten in the copies.
files = [f for _, res in libraries if res for f in glob.glob(os.path.join(res, "*", "*.xml"))]
macros = {}
for path in files:
    text = open(path, encoding="utf-8").read()
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[name] = value
for path in files:
    text = original = open(path, encoding="utf-8").read()
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    # android:lStar (API 31) is not in Android 10's framework either: ColorStateListItem keeps its
    # R field (ColorStateListInflaterCompat reads it) as a local attribute that nothing here sets.
    text = text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    if os.path.basename(os.path.dirname(path)).startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    if text != original:
        open(path, "w", encoding="utf-8").write(text)

# android:dataExtractionRules (API 31) is unknown to Android 10's framework too: aapt links a copy of
# the manifest without it, and Robolectric reads src/main/AndroidManifest.xml itself.
manifest = os.path.join(target, "AndroidManifest.xml")
with open("src/main/AndroidManifest.xml", encoding="utf-8") as source, open(manifest, "w", encoding="utf-8") as copy:
    copy.write(re.sub(r'\s*android:dataExtractionRules="[^"]*"', "", source.read()))
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", manifest, "-S", "src/main/res"]
for _, res in libraries:
    if res:
        command += ["-S", res]
command += ["--extra-packages", ":".join(sorted({p for p, _ in libraries})),
            "-A", "src/main/assets", "-I", FRAMEWORK, "-J", gen,
            "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)
os.remove(os.path.join(gen, "com", "garroza", "makeitmove", "R.java"))
