#!/usr/bin/env python3
"""Puts the Android libraries of pom.xml's android-libs profile on Maven's class paths.

Android POMs do not resolve with plain Maven (AARs named as jars, exact ranges that conflict), so this
collects the whole graph with `dependency:tree -Dverbose`, pinning each conflicting range to its
highest version, takes every artifact at the highest version asked for (an artifact and its -android
twin as one), downloads each with its real packaging and installs into the local repository:
  family.mesh.build:main-libs:1 / test-libs:1 (pom)  plain jars at exact versions + the merged AAR jar
  family.mesh.build:main-aar:1 / test-aar:1 (jar)    classes.jar and libs/*.jar of every AAR
  family/mesh/build/aars.txt                          the AARs, for build-tools/android_res.py
Skipped when pom.xml's profile and pins are unchanged. Run it before the first `mvn` (needs network).
"""
import hashlib, os, pwd, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = (re.findall(r"-Dmaven\.repo\.local=(\S+)", os.environ.get("MAVEN_OPTS", "")) or
        [os.path.join(pwd.getpwuid(os.getuid()).pw_dir, ".m2", "repository")])[-1]
OUT = os.path.join(REPO, "family", "mesh", "build")
WORK = os.path.join(ROOT, "target", "android-libs")
DEP = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1"
NS = "{http://maven.apache.org/POM/4.0.0}"
MAIN_SCOPES = ("compile", "runtime", "provided")


def vkey(v):
    parts = []
    for t in re.findall(r"\d+|[A-Za-z]+", v):
        parts.append((1, int(t), "") if t.isdigit() else (0, 0, t.lower()))
    # a release (no qualifier) sorts after its alpha/beta/rc
    return parts + [(0.5, 0, "")] if not re.search(r"[A-Za-z]", v) else parts


def mvn(*args, pom):
    r = subprocess.run(["mvn", "-B", "-q", "-f", pom, *args], capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr


def profile_xml():
    text = open(os.path.join(ROOT, "pom.xml")).read()
    deps = re.search(r"<id>android-libs</id>\s*<dependencies>(.*?)</dependencies>", text, re.S).group(1)
    props = dict(re.findall(r"<([\w.]+)>([^<]*)</\1>", re.search(r"<properties>(.*?)</properties>", text, re.S).group(1)))
    deps = re.sub(r"\$\{([\w.]+)\}", lambda m: props[m.group(1)], deps)
    pins = dict(((g, a), v) for g, a, v in re.findall(
        r"<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>\s*<version>([^<]+)</version>",
        re.search(r"<dependencyManagement>(.*?)</dependencyManagement>", text, re.S).group(1)))
    return deps, pins


def write_pom(path, deps_xml, pins):
    managed = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>"
                      for (g, a), v in sorted(pins.items()) for t in ("jar", "aar"))
    with open(path, "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>family.mesh.build</groupId><artifactId>collect</artifactId><version>1</version>'
                f'<dependencyManagement><dependencies>{managed}</dependencies></dependencyManagement>'
                f'<dependencies>{deps_xml}</dependencies></project>')


def collect(deps_xml, pins):
    """Returns {(g, a): (version, main?)} for the whole graph."""
    pom = os.path.join(WORK, "collect.xml")
    tree = os.path.join(WORK, "tree.txt")
    for _ in range(200):
        write_pom(pom, deps_xml, pins)
        rc, out = mvn(f"{DEP}:tree", "-Dverbose", f"-DoutputFile={tree}", pom=pom)
        if rc:
            ranges = re.findall(r"([\w.\-]+):([\w.\-]+):\w+:\[([^,\]]*),([^\]]*)\]", out)
            if not ranges:
                sys.exit(out)
            best = {}
            for g, a, lo, hi in ranges:
                best[(g, a)] = max((v for v in (lo, hi, pins.get((g, a), ""), best.get((g, a), "")) if v), key=vkey)
            if all(pins.get(k) == v for k, v in best.items()):
                sys.exit(out)
            pins.update(best)
            continue
        seen = {}
        for line in open(tree).read().splitlines()[1:]:
            m = re.search(r"([\w.\-]+):([\w.\-]+):([\w\-]+):(?:[\w.\-]+:)?([^:\s()]+):(compile|runtime|test|provided|system)", line)
            if not m:
                continue
            g, a, _, v, scope = m.groups()
            versions = [v] + re.findall(r"(?:managed from|conflict with) ([^;)\s]+)", line)
            old = seen.get((g, a), ("0", False))
            seen[(g, a)] = (max([old[0]] + versions, key=vkey), old[1] or scope in MAIN_SCOPES)
        # an artifact and its -android / -jvm twin count as one
        for (g, a), (v, main) in list(seen.items()):
            for twin in (a + "-android", a + "-jvm"):
                if (g, twin) in seen:
                    best = max(v, seen[(g, twin)][0], key=vkey)
                    seen[(g, a)] = (best, main)
                    seen[(g, twin)] = (best, seen[(g, twin)][1] or main)
        raised = {k: v for k, (v, _) in seen.items() if vkey(v) > vkey(pins.get(k, "0"))}
        if not raised or all(pins.get(k) == v for k, v in raised.items()):
            return seen
        pins.update(raised)
    sys.exit("android_libs: the graph did not settle")


def packaging(g, a, v):
    path = os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")
    p = ET.parse(path).getroot().find(NS + "packaging")
    return "jar" if p is None or p.text in ("bundle", "jar") else p.text


def art(g, a, v, ext):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.{ext}")


def merge(aars, target):
    names, services = set(), {}
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with zipfile.ZipFile(target + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        for aar in aars:
            with zipfile.ZipFile(aar) as z:
                for inner in [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
                    with z.open(inner) as f, zipfile.ZipFile(f) as j:
                        for n in j.namelist():
                            if n.endswith("/") or n in ("META-INF/MANIFEST.MF",) or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA)$", n):
                                continue
                            if n.startswith("META-INF/services/"):
                                services.setdefault(n, []).append(j.read(n))
                            elif n not in names:
                                names.add(n)
                                out.writestr(n, j.read(n))
        for n, parts in services.items():
            out.writestr(n, b"\n".join(parts))
    os.replace(target + ".tmp", target)


def bundle(name, jars, aar_jar):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v in jars)
    deps += f"<dependency><groupId>family.mesh.build</groupId><artifactId>{aar_jar}</artifactId><version>1</version></dependency>"
    for artifact, packaging_, body in ((name, "pom", deps), (aar_jar, "jar", "")):
        d = os.path.join(OUT, artifact, "1")
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, f"{artifact}-1.pom"), "w") as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    f'<groupId>family.mesh.build</groupId><artifactId>{artifact}</artifactId><version>1</version>'
                    f'<packaging>{packaging_}</packaging><dependencies>{body}</dependencies></project>')


def main():
    deps_xml, pins = profile_xml()
    stamp = hashlib.sha256((deps_xml + repr(sorted(pins.items())) + open(__file__).read()).encode()).hexdigest()
    stamp_file = os.path.join(OUT, "stamp")
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp:
        return
    os.makedirs(WORK, exist_ok=True)
    graph = collect(deps_xml, dict(pins))
    arts = {k: (pins.get(k, v), main) for k, (v, main) in graph.items()}  # pom.xml's pins stand
    # read each artifact's own packaging, then fetch them all with their real types
    pom = os.path.join(WORK, "fetch.xml")
    entries = ""
    for (g, a), (v, _) in sorted(arts.items()):
        entries += f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>" \
                   "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    write_pom(pom, entries, {})
    rc, out = mvn(f"{DEP}:resolve", pom=pom)
    if rc:
        sys.exit(out)
    typed = {k: packaging(k[0], k[1], v) for k, (v, _) in arts.items()}
    entries = ""
    for (g, a), (v, _) in sorted(arts.items()):
        if typed[(g, a)] in ("jar", "aar"):
            entries += f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{typed[(g, a)]}</type>" \
                       "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    write_pom(pom, entries, {})
    rc, out = mvn(f"{DEP}:resolve", pom=pom)
    if rc:
        sys.exit(out)
    lists = []
    for scope, want in (("main", True), ("test", False)):
        chosen = sorted((g, a, v) for (g, a), (v, main) in arts.items() if main == want)
        aars = [art(g, a, v, "aar") for g, a, v in chosen if typed[(g, a)] == "aar"]
        jars = [(g, a, v) for g, a, v in chosen if typed[(g, a)] == "jar"]
        merge(aars, os.path.join(OUT, f"{scope}-aar", "1", f"{scope}-aar-1.jar"))
        bundle(f"{scope}-libs", jars, f"{scope}-aar")
        lists += aars
        print(f"android_libs: {scope}: {len(aars)} AARs, {len(jars)} jars")
    with open(os.path.join(OUT, "aars.txt"), "w") as f:
        f.write("\n".join(lists) + "\n")
    with open(stamp_file, "w") as f:
        f.write(stamp)


if __name__ == "__main__":
    main()
