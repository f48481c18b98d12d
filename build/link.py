#!/usr/bin/env python3
"""Links the app's res with every AAR's res (aapt2), writes R.java for the app and each library
package, the resource apk, the merged manifest and Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess
import xml.etree.ElementTree as ET

T = "target"
FW = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "{http://schemas.android.com/apk/res/android}"
TOOLS = "{http://schemas.android.com/tools}"
APP_ID = "com.jaldedex.mobile"
ET.register_namespace("android", ANDROID[1:-1])
ET.register_namespace("tools", TOOLS[1:-1])

def run(*args):
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode != 0:
        raise SystemExit(" ".join(args[:2]) + " failed:\n" + result.stdout + result.stderr)

libs = sorted(d for d in glob.glob(f"{T}/aar/*") if os.path.isfile(f"{d}/AndroidManifest.xml"))

# Material's res use <macro>, which this aapt2 predates: expand each @macro/x into its value.
macros = {}
for lib in libs:
    for values in glob.glob(f"{lib}/res/values*/*.xml"):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values).read()):
            macros[name] = value

zips, packages = [], []
for lib in libs:
    packages.append(ET.parse(f"{lib}/AndroidManifest.xml").getroot().get("package"))
    if not os.path.isdir(f"{lib}/res") or not os.listdir(f"{lib}/res"):
        continue
    flat = f"{T}/res/{os.path.basename(lib)}.zip"
    if not os.path.exists(flat):
        res = f"{T}/res-src/{os.path.basename(lib)}"
        shutil.rmtree(res, ignore_errors=True)
        shutil.copytree(f"{lib}/res", res)
        for path in glob.glob(f"{res}/**/*.xml", recursive=True):
            text = open(path).read()
            if "macro" in text:
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
                open(path, "w").write(text)
        run("aapt2", "compile", "--dir", res, "-o", flat)
    zips.append(flat)
run("aapt2", "compile", "--dir", "src/main/res", "-o", f"{T}/res/app.zip")
zips.append(f"{T}/res/app.zip")

# The manifest Robolectric is given: the app's, with the libraries' components merged in.
manifest = ET.parse("src/main/AndroidManifest.xml")
root = manifest.getroot()
app = root.find("application")
def key(e):
    return (e.tag, e.get(ANDROID + "name"))
present = {key(e): e for e in list(app) + list(root)}
for lib in libs:
    text = open(f"{lib}/AndroidManifest.xml").read().replace("${applicationId}", APP_ID)
    lib_root = ET.fromstring(text)
    children = [e for e in lib_root if e.tag in ("uses-permission", "permission")]
    lib_app = lib_root.find("application")
    children += list(lib_app) if lib_app is not None else []
    for e in children:
        if e.get(TOOLS + "node") == "remove":
            continue
        if key(e) in present:
            mine = present[key(e)]
            names = {key(c) for c in mine}
            mine.extend(c for c in e if key(c) not in names)
        else:
            (root if e.tag in ("uses-permission", "permission") else app).append(e)
            present[key(e)] = e
os.makedirs(f"{T}/merged", exist_ok=True)
manifest.write(f"{T}/merged/AndroidManifest.xml", xml_declaration=True, encoding="utf-8")

r = f"{T}/generated-sources/r"
shutil.rmtree(r, ignore_errors=True)
os.makedirs(r)
args = ["aapt2", "link", "-I", FW, "-I", f"{T}/platform-symbols/platform-symbols.apk",
        "--manifest", f"{T}/merged/AndroidManifest.xml", "--auto-add-overlay", "--java", r,
        "--extra-packages", ":".join(p for p in dict.fromkeys(packages) if p != APP_ID),
        "-o", f"{T}/resources.ap_"]
for z in zips:
    args += ["-R", z]
run(*args)
os.remove(f"{r}/com/jaldedex/mobile/Manifest.java")  # src/main/java holds it

os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as f:
    f.write(f"android_resource_apk={os.path.abspath(T)}/resources.ap_\n"
            f"android_merged_manifest={os.path.abspath(T)}/merged/AndroidManifest.xml\n"
            f"android_custom_package={APP_ID}\n")
