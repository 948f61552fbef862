#!/usr/bin/env python3
"""Stand-in for the device sign-in service (a plain stand-in, not the real service).

It issues device codes, answers polls as pending until a tester approves the code, then hands out
an access token; codes expire after their lifetime. Run: python3 stubs/signin.py PORT [LIFETIME_S].
  POST /device/code                   -> {device_code, user_code, expires_in, interval}
  POST /device/token {device_code}    -> 200 {access_token} | 400 {error: authorization_pending|expired_token|invalid_grant}
  GET  /approve?code=USER_CODE        the tester approves the code (open it in a browser or with curl)
  GET  /expire?code=USER_CODE         the tester lets the code run out at once
"""
import json, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

LIFETIME = int(sys.argv[2]) if len(sys.argv) > 2 else 300
codes = {}  # device_code -> {"user": code, "expires": time, "approved": bool}
lock = threading.Lock()

class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status); self.send_header("Content-Type", "application/json"); self.send_header("Content-Length", str(len(data))); self.end_headers(); self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}")
        with lock:
            if self.path == "/device/code":
                device, user = secrets.token_hex(16), secrets.token_hex(3).upper()
                codes[device] = {"user": user, "expires": time.time() + LIFETIME, "approved": False}
                return self.answer(200, {"device_code": device, "user_code": user, "expires_in": LIFETIME, "interval": 2})
            if self.path == "/device/token":
                entry = codes.get(body.get("device_code"))
                if entry is None: return self.answer(400, {"error": "invalid_grant"})
                if time.time() >= entry["expires"]: return self.answer(400, {"error": "expired_token"})
                if not entry["approved"]: return self.answer(400, {"error": "authorization_pending"})
                del codes[body["device_code"]]
                return self.answer(200, {"access_token": secrets.token_hex(20)})
        self.answer(404, {"error": "not_found"})

    def do_GET(self):
        url = urlparse(self.path); user = parse_qs(url.query).get("code", [""])[0]
        with lock:
            for entry in codes.values():
                if entry["user"] == user and url.path in ("/approve", "/expire"):
                    if url.path == "/approve": entry["approved"] = True
                    else: entry["expires"] = 0
                    return self.answer(200, {"ok": True})
        self.answer(404, {"error": "unknown code"})

    def log_message(self, *args): pass

ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
