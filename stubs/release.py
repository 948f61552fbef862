#!/usr/bin/env python3
"""Stand-in for the app's release service (a small working server, not the real service).

At start it builds release APKs from the project's own manifest and resources with Debian's aapt,
zipalign and apksigner, signed with keys that it makes once with keytool in target/release
(signing.p12, password "alrenex"): "update" has the manifest's versionCode + 1 and versionName +
".1" and the "alrenex" key; "foreign" is the same release signed with the "other" key; "same" keeps
the manifest's version. It serves one of them, "same" at first, read back with aapt. Run from the
project's root: python3 stubs/release.py PORT.
  GET /latest             -> {packageName, versionCode, versionName, size} of the served APK
  GET /apk                -> the served APK's bytes
  GET /serve?apk=NAME     the tester chooses the served APK: update, foreign or same
"""
import json, os, re, subprocess, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

WORK = os.path.join("target", "release"); os.makedirs(WORK, exist_ok=True)
STORE = os.path.join(WORK, "signing.p12")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

def run(*command): subprocess.run(command, check=True, stdout=subprocess.DEVNULL)

if not os.path.exists(STORE):
    for alias in ("alrenex", "other"):
        run("keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore", STORE, "-storepass", "alrenex", "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000")

def build(name, newer, alias):
    manifest = open(os.path.join("src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
    if newer:
        manifest = re.sub(r'android:versionCode="(\d+)"', lambda found: 'android:versionCode="%d"' % (int(found.group(1)) + 1), manifest)
        manifest = re.sub(r'android:versionName="([^"]*)"', r'android:versionName="\1.1"', manifest)
    folder = os.path.join(WORK, name); os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "AndroidManifest.xml"), "w", encoding="utf-8") as out: out.write(manifest)
    plain, aligned = os.path.join(folder, "plain.apk"), os.path.join(folder, name + ".apk")
    run("aapt", "package", "-f", "-M", os.path.join(folder, "AndroidManifest.xml"), "-S", os.path.join("src", "main", "res"), "-I", FRAMEWORK, "-F", plain)
    run("zipalign", "-f", "4", plain, aligned)
    run("apksigner", "sign", "--ks", STORE, "--ks-pass", "pass:alrenex", "--ks-key-alias", alias, "--min-sdk-version", "21", "--v4-signing-enabled", "false", aligned)
    return aligned

apks = {"update": build("update", True, "alrenex"), "foreign": build("foreign", True, "other"), "same": build("same", False, "alrenex")}
served = ["same"]

def latest():
    path = apks[served[0]]; badging = subprocess.run(["aapt", "dump", "badging", path], check=True, capture_output=True, text=True).stdout
    found = re.search(r"package: name='([^']*)' versionCode='(\d+)' versionName='([^']*)'", badging)
    return {"packageName": found.group(1), "versionCode": int(found.group(2)), "versionName": found.group(3), "size": os.path.getsize(path)}

class Handler(BaseHTTPRequestHandler):
    def send(self, status, data, kind="application/json"):
        data = json.dumps(data).encode() if kind == "application/json" else data
        self.send_response(status); self.send_header("Content-Type", kind); self.send_header("Content-Length", str(len(data))); self.end_headers(); self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path); query = {key: values[0] for key, values in parse_qs(url.query).items()}
        if url.path == "/latest": return self.send(200, latest())
        if url.path == "/apk": return self.send(200, open(apks[served[0]], "rb").read(), "application/vnd.android.package-archive")
        if url.path == "/serve" and query.get("apk") in apks: served[0] = query["apk"]; return self.send(200, {"served": served[0]})
        self.send(404, {"error": "not_found"})

    def log_message(self, *args): pass

ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
