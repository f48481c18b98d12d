#!/usr/bin/env python3
"""Builds an apk of the platform resources newer than framework-res.apk (API 29), with their ids
from android-all's android.R, so that aapt2 can link library res that name them.
Usage: platform_symbols.py ANDROID_ALL_JAR FRAMEWORK_RES_APK OUT_DIR"""
import os, re, subprocess, sys

jar, fw, out = sys.argv[1:4]
apk = os.path.join(out, "platform-symbols.apk")
if os.path.exists(apk):
    sys.exit(0)
os.makedirs(os.path.join(out, "res", "values"), exist_ok=True)

highest = {}
for line in subprocess.run(["aapt", "dump", "resources", fw], capture_output=True, text=True).stdout.splitlines():
    m = re.search(r"spec resource 0x([0-9a-f]{8}) android:(\w+)/\S+: flags=0x40000000", line)
    if m:
        rid, kind = int(m.group(1), 16), m.group(2)
        highest[kind] = max(highest.get(kind, 0), rid)

DEFAULTS = {"attr": '<attr name="%s"/>', "color": '<color name="%s">#000000</color>',
            "dimen": '<dimen name="%s">0dp</dimen>', "string": '<string name="%s"></string>',
            "integer": '<integer name="%s">0</integer>', "bool": '<bool name="%s">false</bool>',
            "id": '<item type="id" name="%s"/>', "style": '<style name="%s" parent=""/>',
            "drawable": '<drawable name="%s">#00000000</drawable>', "array": '<array name="%s"/>',
            "fraction": '<item type="fraction" name="%s">0%%</item>'}
defs, public, seen = [], [], set()
for kind, template in DEFAULTS.items():
    javap = subprocess.run(["javap", "-constants", "-cp", jar, "android.R$" + kind], capture_output=True, text=True).stdout
    for name, value in re.findall(r"public static final int (\w+) = (-?\d+);", javap):
        rid = int(value) & 0xffffffff
        if rid <= highest.get(kind, 0) or (kind, name) in seen:
            continue
        seen.add((kind, name))
        res_name = name.replace("_", ".") if kind == "style" else name
        defs.append(template % res_name)
        public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, res_name, rid))
with open(os.path.join(out, "res", "values", "values.xml"), "w") as f:
    f.write("<resources>\n" + "\n".join(defs) + "\n</resources>\n")
with open(os.path.join(out, "res", "values", "public.xml"), "w") as f:
    f.write("<resources>\n" + "\n".join(public) + "\n</resources>\n")
with open(os.path.join(out, "AndroidManifest.xml"), "w") as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
subprocess.run(["aapt", "package", "-x", "-f", "-M", os.path.join(out, "AndroidManifest.xml"),
                "-S", os.path.join(out, "res"), "-F", apk], check=True)
