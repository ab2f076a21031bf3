#!/usr/bin/env python3
"""The Android part of the Maven build (called by the pom in generate-sources):
unpacks the AARs (classes into target/classes, test AARs into target/test-classes), rewrites their res/ for
Debian's aapt2 (leaving out what needs a newer framework than API 29's framework-res.apk), copies the built sources (src/main/java and stubs/java, less the pom's build.excludes) to
target/src-main, makes R classes and the resources apk with aapt, and writes Robolectric's test_config.properties.
Usage: android.py BASEDIR TARGET 'EXCLUDES'"""
import fnmatch, os, re, shutil, subprocess, sys, zipfile

base, target, excludes = sys.argv[1], sys.argv[2], sys.argv[3].split()
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_aars(kind, classes_dir):
    """Unzips each AAR of target/aar/KIND; returns [(folder, manifest package)]."""
    out = []
    src = os.path.join(target, "aar", kind)
    main = os.listdir(os.path.join(target, "aar", "main")) if kind == "test" else []
    for name in sorted(set(os.listdir(src)) - set(main)) if os.path.isdir(src) else []:
        folder = os.path.join(target, "aar-x", name[:-4])
        if not os.path.isdir(folder):
            with zipfile.ZipFile(os.path.join(src, name)) as z:
                z.extractall(folder)
        stamp = os.path.join(classes_dir, ".aar2-" + name[:-4])
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else []
        refs = b""
        for jar in filter(os.path.isfile, jars):
            with zipfile.ZipFile(jar) as z:
                if not os.path.exists(stamp):
                    z.extractall(classes_dir, [n for n in z.namelist()
                                               if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
                refs += b"".join(z.read(n) for n in z.namelist() if n.endswith(".class") and "/R$" not in n)
        os.makedirs(classes_dir, exist_ok=True)
        open(stamp, "w").close()
        manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        out.append((folder, package, (package.replace(".", "/") + "/R$").encode() in refs))
    return out


def rewrite_res(folder):
    """Copies the AAR's res/ to res-aapt/ with the constructs Debian's aapt rejects rewritten."""
    res, dest = os.path.join(folder, "res"), os.path.join(folder, "res-aapt")
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    if os.path.isdir(dest):
        return dest
    macros = {}
    for d, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml") and os.path.basename(d).startswith("values"):
                text = open(os.path.join(d, f), encoding="utf-8").read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for d, _, files in os.walk(res):
        rel = os.path.relpath(d, res)
        version = re.search(r"-v(\d+)", rel.split(os.sep)[0])
        if version and int(version.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dest, rel), exist_ok=True)
        for f in files:
            path, out = os.path.join(d, f), os.path.join(dest, rel, f)
            if not f.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if rel.split(os.sep)[0].startswith("values"):
                text = re.sub(r"<id name=", '<item type="id" name=', text)
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                              lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
            else:
                text = text.replace('"@id/', '"@+id/')
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            open(out, "w", encoding="utf-8").write(text)
    return dest


def compile_res(res, flat, again=False):
    """Compiles a res/ folder to aapt2's flat files; overlays given later win at link time."""
    if again or not os.path.exists(flat):
        run = subprocess.run(["aapt2", "compile", "--dir", res, "-o", flat], capture_output=True, text=True)
        if run.returncode:
            sys.exit("aapt2 compile failed:\n" + run.stdout + run.stderr)
    return flat


def lstar_shim():
    """A one-attribute package 'android' holding android:lStar, which API 29's framework-res lacks."""
    shim = os.path.join(target, "lstar")
    apk = os.path.join(shim, "lstar.apk")
    if not os.path.exists(apk):
        os.makedirs(os.path.join(shim, "res", "values"), exist_ok=True)
        open(os.path.join(shim, "AndroidManifest.xml"), "w").write(
            '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
        open(os.path.join(shim, "res", "values", "public.xml"), "w").write(
            '<resources>\n  <attr name="lStar" format="float"/>\n'
            '  <public type="attr" name="lStar" id="0x0101064b"/>\n</resources>\n')
        subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(shim, "AndroidManifest.xml"),
                        "-S", os.path.join(shim, "res"), "-F", apk], check=True)
    return apk


def copy_sources():
    dest = os.path.join(target, "src-main")
    shutil.rmtree(dest, ignore_errors=True)
    for root in ("src/main/java", "stubs/java"):
        top = os.path.join(base, root)
        for d, _, files in os.walk(top):
            for f in files:
                rel = os.path.relpath(os.path.join(d, f), top).replace(os.sep, "/")
                if root == "src/main/java" and any(fnmatch.fnmatch(rel, p) for p in excludes):
                    continue
                os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
                shutil.copy(os.path.join(d, f), os.path.join(dest, rel))


def main():
    main_aars = unpack_aars("main", os.path.join(target, "classes"))
    test_aars = unpack_aars("test", os.path.join(target, "test-classes"))
    copy_sources()
    manifest = os.path.join(base, "src/main/AndroidManifest.xml")
    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(target, "resources.apk")
    cmd = ["aapt2", "link", "--auto-add-overlay", "--no-version-vectors", "--manifest", manifest,
           "-I", FRAMEWORK, "-I", lstar_shim(), "--java", r_dir, "-o", apk]
    for folder, package, _ in main_aars:
        res = None if package.startswith("android.support") else rewrite_res(folder)
        if res:
            cmd += ["-R", compile_res(res, res + ".flat.zip")]
    cmd += ["-R", compile_res(os.path.join(base, "src/main/res"), os.path.join(target, "app-res.flat.zip"), True)]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    packages = sorted({p for _, p, uses_r in main_aars if uses_r})
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    run = subprocess.run(cmd, capture_output=True, text=True)
    if run.returncode:
        sys.exit("aapt2 link failed:\n" + run.stdout + run.stderr)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=chat.anti\n"
                % (manifest, apk))


main()
