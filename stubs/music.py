#!/usr/bin/env python3
"""Stand-in for the music service (a small working server, not the real service).

It keeps a catalogue of generated tracks and answers the calls that the app's native library makes.
Each track's audio is a WAV tone made on request at the asked bitrate (16-bit mono PCM, so 128,
192 or 320 kbit/s are 8000, 12000 or 20000 samples a second); each cover is a one-colour PNG.
Likes and dislikes arrive as feedback events and change what it answers afterwards: liked tracks
are listed, disliked ones leave the stations. Every request but /ping and the tester's calls needs
a bearer token. Run: python3 stubs/music.py PORT.
  GET  /ping                                   -> 200
  GET  /station?name=S                         -> {tracks}: the next tracks of a station
                                                  (user:wave, or track:ID for a wave from a track)
  GET  /tracks/ID/audio?bitrate=B              -> audio/wav, 404 when the track is withheld
  GET  /tracks/ID/cover                        -> image/png
  GET  /likes                                  -> {tracks, total}
  GET  /search?text=T                          -> {tracks}: title or artist contains T
  GET  /daily                                  -> {tracks}: today's playlist
  POST /feedback {events: [{kind, station, id, position}]}  kinds start, skip, finish, like, unlike, dislike
  GET  /received                               the tester reads back the events received
  GET  /withhold?id=ID[&off=1]                 the tester makes a track's audio unavailable (or available again)
  GET  /outage?on=1|0                          the tester makes feedback and ping fail (503) or work again
"""
import json, math, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

ARTISTS = ["Ветер Севера", "Город Огней", "Тихая Гавань", "Полночный Экспресс", "Лунный Берег"]
WORDS = ["Дорога", "Рассвет", "Трасса", "Огни", "Мост", "Туман", "Берег", "Полёт"]
catalogue = [{"id": 1000 + index, "title": WORDS[index % 8] + " " + str(index // 8 + 1), "artist": ARTISTS[index // 8], "duration": 120000 + 5000 * (index % 7)} for index in range(40)]
liked, disliked, withheld, received, cursors, outage = [], set(), set(), [], {}, [False]
lock = threading.Lock()

def track(id): return next((entry for entry in catalogue if entry["id"] == id), None)

def station(name):
    """The next three tracks of a station; a wave from a track starts with that artist's tracks."""
    order = catalogue
    if name.startswith("track:") and track(int(name[6:])):
        seed = track(int(name[6:])); order = [t for t in catalogue if t["artist"] == seed["artist"] and t is not seed] + [t for t in catalogue if t["artist"] != seed["artist"]]
    order = [t for t in order if t["id"] not in disliked]
    start = cursors.get(name, 0); cursors[name] = start + 3
    return [order[(start + step) % len(order)] for step in range(3)] if order else []

def wav(entry, bitrate):
    rate = {128: 8000, 192: 12000, 320: 20000}.get(bitrate, 12000)
    period = rate // (220 + entry["id"] % 40 * 11)
    cycle = b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * step / period))) for step in range(period))
    count = rate * entry["duration"] // 1000 // period * period
    return b"RIFF" + struct.pack("<I4s4sIHHIIHH4sI", 36 + count * 2, b"WAVE", b"fmt ", 16, 1, 1, rate, rate * 2, 2, 16, b"data", count * 2) + cycle * (count // period)

def png(entry):
    colour = bytes([80 + entry["id"] * 37 % 170, 80 + entry["id"] * 61 % 170, 80 + entry["id"] * 89 % 170])
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + colour * 64 for _ in range(64))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")

class Handler(BaseHTTPRequestHandler):
    def send(self, status, data, kind="application/json"):
        data = json.dumps(data).encode() if kind == "application/json" else data
        self.send_response(status); self.send_header("Content-Type", kind); self.send_header("Content-Length", str(len(data))); self.end_headers(); self.wfile.write(data)

    def signed(self):
        if self.headers.get("Authorization", "").startswith("Bearer "): return True
        self.send(401, {"error": "unauthorized"}); return False

    def do_GET(self):
        url = urlparse(self.path); query = {key: values[0] for key, values in parse_qs(url.query).items()}; parts = url.path.strip("/").split("/")
        with lock:
            if url.path == "/ping": return self.send(503 if outage[0] else 200, {"ok": not outage[0]})
            if url.path == "/received": return self.send(200, received)
            if url.path == "/withhold": (withheld.discard if query.get("off") else withheld.add)(int(query["id"])); return self.send(200, {"ok": True})
            if url.path == "/outage": outage[0] = query.get("on") == "1"; return self.send(200, {"ok": True})
            if not self.signed(): return
            if url.path == "/station": return self.send(200, {"tracks": station(query.get("name", "user:wave"))})
            if url.path == "/likes": found = [track(id) for id in liked]; return self.send(200, {"tracks": found, "total": len(found)})
            if url.path == "/search": text = query.get("text", "").lower(); return self.send(200, {"tracks": [t for t in catalogue if text and (text in t["title"].lower() or text in t["artist"].lower())]})
            if url.path == "/daily": return self.send(200, {"tracks": catalogue[3:33:6]})
            if len(parts) == 3 and parts[0] == "tracks" and parts[1].isdigit() and track(int(parts[1])):
                entry = track(int(parts[1]))
                if parts[2] == "cover": return self.send(200, png(entry), "image/png")
                if parts[2] == "audio" and entry["id"] not in withheld: return self.send(200, wav(entry, int(query.get("bitrate", 192))), "audio/wav")
        self.send(404, {"error": "not_found"})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        with lock:
            if not self.signed(): return
            if self.path != "/feedback": return self.send(404, {"error": "not_found"})
            if outage[0]: return self.send(503, {"error": "unavailable"})
            for event in body.get("events", []):
                received.append(event); id = event.get("id")
                if event.get("kind") == "like" and id not in liked: liked.insert(0, id); disliked.discard(id)
                if event.get("kind") in ("unlike", "dislike") and id in liked: liked.remove(id)
                if event.get("kind") == "dislike": disliked.add(id)
            self.send(200, {"ok": True})

    def log_message(self, *args): pass

ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
