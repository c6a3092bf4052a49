#!/usr/bin/env python3
"""Runs aapt over the app's and the AARs' resources (Maven's generate-sources phase).

Writes target/generated-sources/r (an R class for every library package; the app's own R is the
committed family/mesh/R.java, whose ids res/values/public.xml pins and this script checks),
target/resources.ap_, and com/android/tools/test_config.properties on the test class path, which
tells Robolectric where the manifest and resources are.
Needs Debian's aapt and android-framework-res, and build-tools/android_libs.py run once before.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "family.mesh"


def unpack(aars, dest):
    """Each AAR's res/ under dest/<n>/res, in the form aapt v1 reads; returns [(res dir, package)]."""
    stamp = hashlib.sha256("\n".join(aars).encode() + open(__file__, "rb").read()).hexdigest()
    listing = os.path.join(dest, "list")
    if os.path.exists(listing) and open(listing).read().startswith(stamp):
        return [tuple(l.split(" ")) for l in open(listing).read().splitlines()[1:]]
    shutil.rmtree(dest, ignore_errors=True)
    out = []
    for i, aar in enumerate(aars):
        with zipfile.ZipFile(aar) as z:
            package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
            names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not names:
                continue
            res = os.path.join(dest, str(i), "res")
            for n in names:
                data = z.read(n)
                if n.endswith(".xml"):
                    # aapt v1 knows no <id name=.../> tag, and the API-29 framework has no android:lStar
                    data = re.sub(rb"<id name=(\"[^\"]+\")\s*/>", rb'<item type="id" name=\1/>', data)
                    data = re.sub(rb"<id name=(\"[^\"]+\")\s*>\s*</id>", rb'<item type="id" name=\1/>', data)
                    data = re.sub(rb'\s+android:lStar="[^"]*"', b"", data)
                    data = re.sub(rb'\s*<attr name="android:lStar"\s*/>', b"", data)
                    data = re.sub(rb'\s*<item name="android:lStar">[^<]*</item>', b"", data)
                path = os.path.join(dest, str(i), n)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
            out.append((res, package))
    with open(listing, "w") as f:
        f.write(stamp + "\n" + "\n".join(f"{r} {p}" for r, p in out))
    return out


def main():
    repo = sys.argv[1] if len(sys.argv) > 1 else os.path.expanduser("~/.m2/repository")
    aars = open(os.path.join(repo, "family", "mesh", "build", "aars.txt")).read().split()
    libs = unpack(aars, os.path.join(TARGET, "aar-res"))
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages = sorted({p for _, p in libs} - {PACKAGE})
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(TARGET, "resources.ap_")
    # the API-29 framework knows no foreground service types added later; Robolectric reads the manifest itself
    aapt_manifest = os.path.join(TARGET, "AndroidManifest.xml")
    with open(aapt_manifest, "w") as f:
        f.write(re.sub(r'\s+android:foregroundServiceType="(microphone|remoteMessaging)"', "", open(manifest).read()))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", aapt_manifest,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for res, _ in libs:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(packages), "-F", apk]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(r.stdout + r.stderr)
    # the committed R stands: its ids must be the ones aapt gave
    own = os.path.join(gen, *PACKAGE.split("."), "R.java")
    made = dict(re.findall(r"int (\w+)=(0x[0-9a-f]+);", open(own).read()))
    for name, value in re.findall(r"int (\w+) = (\d+);", open(os.path.join(ROOT, "src", "main", "java", *PACKAGE.split("."), "R.java")).read()):
        if int(made.get(name, "0"), 16) != int(value):
            sys.exit(f"android_res: R.{name} is {made.get(name)} in aapt's table, {hex(int(value))} in R.java")
    os.remove(own)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
