#!/usr/bin/env python3
# Stand-in for the station's site: the Carbon CMS JSON API, the live HLS stream and podcast audio.
"""Serves the app's JSON from data/, a live HLS stream of silent packed AAC and
silent MP3 podcast episodes, on http://localhost (port 80 unless --port is given).

Usage: python3 stubs/site/server.py [--port 80]
"""
import argparse
import json
import math
import os
import re
import signal
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
SEGMENT_SECONDS = 4


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


SETTINGS = load("app-settings.json")
HOMEPAGE = load("app-homepage.json")
PLAYLISTS = load("playlists.json")["playlists"]
EPISODE_IDS = {item["_id"] for pl in PLAYLISTS for item in pl["items"]}


# ---- podcast audio: MPEG-1 Layer III, 44100 Hz, 32 kbit/s, mono, CBR, silence ----

def silent_mp3(seconds=180):
    frames = math.ceil(seconds * 44100 / 1152)
    out, frac = bytearray(), 0
    for _ in range(frames):
        frac += 144 * 32000 % 44100          # 104.49 bytes per frame: pad when the remainder carries
        pad = 0
        if frac >= 44100:
            frac, pad = frac - 44100, 1
        # sync + MPEG-1 + Layer III + no CRC; bitrate index 1 (32k), 44100, padding; mono
        header = bytes([0xFF, 0xFB, 0x10 | (pad << 1), 0xC4])
        out += header + bytes(144 * 32000 // 44100 + pad - 4)
    return bytes(out)


MP3 = silent_mp3()


# ---- live stream: packed audio (ID3 PRIV timestamp + ADTS AAC-LC, 44100 Hz, mono) ----

SILENT_AAC = bytes([0x00, 0xC8, 0x00, 0x80, 0x23, 0x80])  # one mono AAC-LC raw_data_block of silence


def adts_frame(payload):
    length = 7 + len(payload)
    # MPEG-4, no CRC; profile LC (1), sampling index 4 (44100), channel config 1; buffer fullness 0x7FF
    return bytes([0xFF, 0xF1, (1 << 6) | (4 << 2), (1 << 6) | (length >> 11),
                  (length >> 3) & 0xFF, ((length & 7) << 5) | 0x1F, 0xFC]) + payload


def syncsafe(n):
    return bytes([(n >> 21) & 0x7F, (n >> 14) & 0x7F, (n >> 7) & 0x7F, n & 0x7F])


def segment(n):
    ts = (n * SEGMENT_SECONDS * 90000) & ((1 << 33) - 1)
    priv = b"com.apple.streaming.transportStreamTimestamp\x00" + struct.pack(">Q", ts)
    frame = b"PRIV" + syncsafe(len(priv)) + b"\x00\x00" + priv
    tag = b"ID3\x04\x00\x00" + syncsafe(len(frame)) + frame
    per = SEGMENT_SECONDS * 44100 / 1024               # AAC frames per segment (172.27)
    count = math.ceil((n + 1) * per) - math.ceil(n * per)
    return tag + adts_frame(SILENT_AAC) * count


def live_playlist():
    last = int(time.time() // SEGMENT_SECONDS) - 1     # the newest finished segment
    first = last - 2
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT_SECONDS,
             "#EXT-X-MEDIA-SEQUENCE:%d" % first]
    for n in range(first, last + 1):
        lines += ["#EXTINF:%.1f," % SEGMENT_SECONDS, "/live/seg-%d.aac" % n]
    return ("\n".join(lines) + "\n").encode()


# ---- images: a blank placeholder PNG for every /images/<name>.png ----

def blank_png(w=64, h=64):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\x00" + b"\xcc\xcc\xcc" * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


PNG = blank_png()


# ---- Carbon playlists ----

def playlist_view(pl, items):
    view = dict(pl)
    view["items"] = pl["items"][:items] if items is not None else []
    return view


def playlists_list(query):
    items = None
    try:
        items = max(0, int(parse_qs(query).get("items", [""])[0]))
    except ValueError:
        pass
    return {"playlists": [playlist_view(pl, items) for pl in PLAYLISTS]}


def playlist_one(pid):
    for pl in PLAYLISTS:
        if pl["_id"] == pid:
            return {"playlist": pl}
    return None


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StationSiteStub/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def send(self, status, body, ctype, extra=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj):
        self.send(200, json.dumps(obj).encode(), "application/json")

    def not_found(self):
        self.send(404, b"Not found\n", "text/plain; charset=utf-8")

    def send_ranged(self, data, ctype):
        size = len(data)
        rng = self.headers.get("Range")
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", rng.strip()) if rng else None
        if not m or (m.group(1) == "" and m.group(2) == ""):
            return self.send(200, data, ctype, {"Accept-Ranges": "bytes"})
        if m.group(1) == "":                       # suffix: the last N bytes
            start, end = max(0, size - int(m.group(2))), size - 1
        else:
            start = int(m.group(1))
            end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
        if start >= size or start > end:
            return self.send(416, b"", ctype, {"Content-Range": "bytes */%d" % size})
        self.send(206, data[start:end + 1], ctype,
                  {"Accept-Ranges": "bytes", "Content-Range": "bytes %d-%d/%d" % (start, end, size)})

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path
        try:
            if path in ("/app-settings/", "/app-settings"):
                return self.send_json(SETTINGS)
            if path in ("/app-homepage/", "/app-homepage"):
                return self.send_json(HOMEPAGE)
            if path.rstrip("/") == "/rest/carbon/api/playlists":
                return self.send_json(playlists_list(url.query))
            m = re.fullmatch(r"/rest/carbon/api/playlists/([^/]+)/?", path)
            if m:
                found = playlist_one(m.group(1))
                return self.send_json(found) if found else self.not_found()
            m = re.fullmatch(r"/podcasts/([^/]+)\.mp3", path)
            if m and m.group(1) in EPISODE_IDS:
                return self.send_ranged(MP3, "audio/mpeg")
            if path in ("/live/station-aac-hlsc3.m3u8", "/live/station-adfreeaac-hlsc3.m3u8"):
                return self.send(200, live_playlist(), "application/vnd.apple.mpegurl",
                                 {"Cache-Control": "no-cache"})
            m = re.fullmatch(r"/live/seg-(\d+)\.aac", path)
            if m:
                return self.send(200, segment(int(m.group(1))), "audio/aac")
            if re.fullmatch(r"/images/[\w.-]+\.png", path):
                return self.send(200, PNG, "image/png")
            self.not_found()
        except (BrokenPipeError, ConnectionResetError):
            pass                                   # the player closed the connection early

    do_HEAD = do_GET


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the station's site.")
    parser.add_argument("--port", type=int, default=80)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    sys.stderr.write("station site stand-in on http://localhost:%d/\n" % args.port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
