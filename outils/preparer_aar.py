#!/usr/bin/env python3
"""Étape de build Android sous Maven (appelée par exec-maven-plugin, pas à la main).

main : décompresse les classes des AAR de compile dans target/classes, réécrit leurs res/ dans
       les formes qu'aapt v1 lit, lance aapt (R des bibliothèques + target/resources.ap_) et écrit
       la configuration de Robolectric.
test : décompresse les classes des AAR propres aux tests dans target/test-classes.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

racine = os.path.abspath(os.path.dirname(os.path.dirname(__file__)))
cible = os.path.join(racine, "target")


def extraire_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for nom in jars:
            tmp = os.path.join(cible, "tmp.jar")
            with open(tmp, "wb") as f:
                f.write(z.read(nom))
            with zipfile.ZipFile(tmp) as j:
                for e in j.namelist():
                    if e.endswith("/") or e.upper().startswith("META-INF/MANIFEST") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", e):
                        continue
                    j.extract(e, dest)
            os.remove(tmp)


def reecrire_res(dossier):
    """Les cinq formes propres à aapt2, réécrites avec le même sens pour aapt v1."""
    macros = {}
    valeurs = glob.glob(os.path.join(dossier, "values*/*.xml"))
    for f in valeurs:
        for nom, val in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[nom] = val.strip()
    for f in glob.glob(os.path.join(dossier, "*/*.xml")):
        texte = open(f, encoding="utf-8").read()
        avant = texte
        if macros:
            texte = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", texte)
            for _ in range(3):
                texte = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], texte)
        if "/values" in f:
            texte = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', texte)
            texte = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', texte)
            texte = re.sub(r'<attr (format="[^"]*" )?name="(android:[^"]+)"( format="[^"]*")?', r'<attr name="\2"', texte)
            texte = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', texte)
        else:
            texte = texte.replace('"@id/', '"@+id/')
        if texte != avant:
            open(f, "w", encoding="utf-8").write(texte)


def principal():
    classes = os.path.join(cible, "classes")
    res_libs = os.path.join(cible, "aar-res")
    shutil.rmtree(res_libs, ignore_errors=True)
    dossiers, paquets = [], []
    for aar in sorted(glob.glob(os.path.join(cible, "aar", "main", "*.aar"))):
        extraire_classes(aar, classes)
        nom = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            if not any(n.startswith("res/") and not n.endswith("/") for n in z.namelist()):
                continue
            z.extractall(os.path.join(res_libs, nom), [n for n in z.namelist() if n.startswith("res/") or n == "AndroidManifest.xml"])
        paquets.append(re.search(r'package="([^"]+)"', open(os.path.join(res_libs, nom, "AndroidManifest.xml"), encoding="utf-8").read()).group(1))
        dossiers.append(os.path.join(res_libs, nom, "res"))
        reecrire_res(dossiers[-1])
    gen = os.path.join(cible, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifeste = os.path.join(racine, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(cible, "resources.ap_")
    commande = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifeste, "-S", os.path.join(racine, "src", "main", "res")]
    for d in dossiers:
        commande += ["-S", d]
    commande += ["-I", os.path.join(cible, "aapt", "android-all.jar"),
                 "--extra-packages", ":".join(paquets), "-J", gen, "-F", apk]
    subprocess.run(commande, check=True)
    # L'app garde le R.java donné ; seul celui des bibliothèques vient d'aapt.
    os.remove(os.path.join(gen, "ci", "sotaci", "scanner", "R.java"))
    actifs = os.path.join(cible, "assets")
    os.makedirs(actifs, exist_ok=True)
    config = os.path.join(cible, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifeste}\nandroid_merged_assets={actifs}\n"
                f"android_resource_apk={apk}\nandroid_custom_package=ci.sotaci.scanner\n")


def tests():
    deja = {os.path.basename(a) for a in glob.glob(os.path.join(cible, "aar", "main", "*.aar"))}
    for aar in sorted(glob.glob(os.path.join(cible, "aar", "test", "*.aar"))):
        if os.path.basename(aar) not in deja:
            extraire_classes(aar, os.path.join(cible, "test-classes"))


if __name__ == "__main__":
    principal() if sys.argv[1] == "main" else tests()
