#!/usr/bin/env python3
# Stand-in for the station's site: the Carbon CMS JSON API, the live HLS stream and podcast audio.
"""Serves the app's JSON from data/, a live HLS stream (MPEG-TS of silent AAC with ID3 timed
metadata: songs and ad breaks), silent MP3 podcast episodes and a companion ad page,
on http://localhost (port 80 unless --port is given).

Site pages (data/articles/*.json, listings.json, pages.json) answer their Carbon JSON to requests with
"Accept: application/json" and a small HTML page otherwise (or with ?external=yes): articles (get_single),
category and tag listings (get_category, get_tag), option-only pages (get_external, get_page) and
HTML-only pages. Also the gallery API (data/galleries.json) and media-poll voting, counted in memory.
A POST to /app-settings/ sets the settings served next (JSON null: answer 503); an empty one restores the file's.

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
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from html import escape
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
ARTICLES = {urlsplit(a["post"]["url"]).path: a for a in
            (load(os.path.join("articles", n)) for n in sorted(os.listdir(os.path.join(DATA, "articles"))))}
LISTINGS = load("listings.json")            # path -> {method, title, posts: [article paths]}
PAGES = load("pages.json")                  # path -> {title, text, method (none: HTML to everyone)}
GALLERIES = load("galleries.json")          # id -> {"gallery": [{"photo": [...]}]}
GIT_HASH = next(iter(ARTICLES.values()))["options"].get("gitHash", "") if ARTICLES else ""
VOTES, VOTES_LOCK = {}, threading.Lock()    # poll_id -> {answer_id: count}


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


# ---- live stream: MPEG-TS of ADTS AAC-LC (44100 Hz, mono) with ID3 timed metadata ----

SILENT_AAC = bytes([0x00, 0xC8, 0x00, 0x80, 0x23, 0x80])  # one mono AAC-LC raw_data_block of silence
PMT_PID, AUDIO_PID, ID3_PID = 0x1000, 0x101, 0x102
PTS_OFFSET, PTS_MASK = 10 * 90000, (1 << 33) - 1
FRAMES_PER_PES = 4                                     # ~93 ms of audio per PES, each opening with a PCR
SONGS = [("Luke Combs", "Fast Car"), ("Walker Hayes", "Fancy Like"), ("Dustin Lynch", "Cowboys &amp; Angels"),
         ("Chris Stapleton", "Tennessee Whiskey"), ("Lainey Wilson", "Watermelon Moonshine"),
         ("Zac Brown Band", "Chicken Fried")]          # each lasts 3 segments; every 4th slot is an ad break
AD_BREAK = json.dumps({"in_break": True, "companion_url": "http://localhost/ads/companion.html"}).encode()
COMPANION = (b"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Country Diner</title></head>"
             b"<body><h1>Sponsored by Country Diner</h1></body></html>\n")


def adts_frame(payload):
    length = 7 + len(payload)
    # MPEG-4, no CRC; profile LC (1), sampling index 4 (44100), channel config 1; buffer fullness 0x7FF
    return bytes([0xFF, 0xF1, (1 << 6) | (4 << 2), (1 << 6) | (length >> 11),
                  (length >> 3) & 0xFF, ((length & 7) << 5) | 0x1F, 0xFC]) + payload


def syncsafe(n):
    return bytes([(n >> 21) & 0x7F, (n >> 14) & 0x7F, (n >> 7) & 0x7F, n & 0x7F])


def id3_tag(*frames):                                  # ID3v2.4; each frame is (id, body)
    body = b"".join(fid + syncsafe(len(data)) + b"\x00\x00" + data for fid, data in frames)
    return b"ID3\x04\x00\x00" + syncsafe(len(body)) + body


def crc32_mpeg(data):                                  # CRC-32/MPEG-2: poly 0x04C11DB7, init ~0, no reflection
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = (crc << 1) ^ 0x104C11DB7 if crc & 0x80000000 else crc << 1
    return crc


def psi(table_id, ext, body):                          # pointer_field + one section (version 0, current)
    sec = bytes([table_id]) + struct.pack(">HHBBB", 0xB000 | (len(body) + 9), ext, 0xC1, 0, 0) + body
    return b"\x00" + sec + struct.pack(">I", crc32_mpeg(sec))


def pmt_stream(stream_type, pid, desc=b""):
    return struct.pack(">BHH", stream_type, 0xE000 | pid, 0xF000 | len(desc)) + desc


ID3_FORMAT = b"\xff\xffID3 \xffID3 \x00"               # metadata application format/format: ID3, service 0
PAT = psi(0x00, 1, struct.pack(">HH", 1, 0xE000 | PMT_PID))
PMT_INFO = b"\x25\x0f" + ID3_FORMAT + b"\x1f\x00\x01"  # metadata_pointer_descriptor -> program 1
PMT = psi(0x02, 1, struct.pack(">HH", 0xE000 | AUDIO_PID, 0xF000 | len(PMT_INFO)) + PMT_INFO
          + pmt_stream(0x0F, AUDIO_PID) + pmt_stream(0x15, ID3_PID, b"\x26\x0d" + ID3_FORMAT + b"\x0f"))


def pes(stream_id, pts, data):                         # data-aligned, PTS only
    return (b"\x00\x00\x01" + struct.pack(">BHBBB", stream_id, len(data) + 8, 0x84, 0x80, 5)
            + bytes([0x21 | (pts >> 29) & 0x0E, (pts >> 22) & 0xFF, (pts >> 14) & 0xFE | 1,
                     (pts >> 7) & 0xFF, (pts << 1) & 0xFE | 1]) + data)


def ts_packets(pid, data, cc, pcr=None):
    """Splits one PES or section into 188-byte packets, stuffing the last via its adaptation field."""
    out, first = bytearray(), True
    while data:
        flags = b"\x50" + struct.pack(">Q", pcr << 15 | 0x7E00)[2:] if first and pcr is not None else b""
        room = 184 - (1 + len(flags) if flags else 0)
        chunk, data = data[:room], data[room:]
        pad, af = room - len(chunk), b""
        if flags or pad:
            if not flags:
                pad -= 1                               # the adaptation field's length byte
                flags = b"\x00" if pad else b""
                pad -= len(flags)
            af = bytes([len(flags) + pad]) + flags + b"\xff" * pad
        out += bytes([0x47, (0x40 if first else 0) | pid >> 8, pid & 0xFF, (0x30 if af else 0x10) | cc.get(pid, 0)])
        out += af + chunk
        cc[pid], first = (cc.get(pid, 0) + 1) & 15, False
    return bytes(out)


def on_air(n):
    slot = n // 3
    if slot % 4 == 3:
        return id3_tag((b"PRIV", b"com.station.adbreak\x00" + AD_BREAK))
    artist, title = SONGS[slot % len(SONGS)]
    return id3_tag((b"TPE1", b"\x03" + artist.encode()), (b"TIT2", b"\x03" + title.encode()))


def segment(n):
    start = n * SEGMENT_SECONDS * 90000 + PTS_OFFSET
    per = SEGMENT_SECONDS * 44100 / 1024               # AAC frames per segment (172.27)
    count = math.ceil((n + 1) * per) - math.ceil(n * per)
    cc = {}
    out = ts_packets(0, PAT, cc) + ts_packets(PMT_PID, PMT, cc)
    out += ts_packets(ID3_PID, pes(0xBD, start & PTS_MASK, on_air(n)), cc)    # what is on air, at the first PTS
    for i in range(0, count, FRAMES_PER_PES):
        pts = (start + i * 1024 * 90000 // 44100) & PTS_MASK
        frames = adts_frame(SILENT_AAC) * min(FRAMES_PER_PES, count - i)
        out += ts_packets(AUDIO_PID, pes(0xC0, pts, frames), cc, pcr=(pts - 9000) & PTS_MASK)
    return out


def live_playlist():
    last = int(time.time() // SEGMENT_SECONDS) - 1     # the newest finished segment
    first = last - 2
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT_SECONDS,
             "#EXT-X-MEDIA-SEQUENCE:%d" % first]
    for n in range(first, last + 1):
        lines += ["#EXTINF:%.1f," % SEGMENT_SECONDS, "/live/seg-%d.ts" % n]
    return ("\n".join(lines) + "\n").encode()


# ---- images: a blank placeholder PNG for every /images/<name>.png ----

def blank_png(w=64, h=64):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\x00" + b"\xcc\xcc\xcc" * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


PNG = blank_png()


# ---- the stream's PLS playlist, the pre-roll video and its tracking ----

PLS = ("[playlist]\nNumberOfEntries=2\n"
       "File1=http://localhost/live/station-aac-hlsc3.m3u8?source=TS-brandedApp\nTitle1=My Country 95.5\nLength1=-1\n"
       "File2=http://localhost/live/station-adfreeaac-hlsc3.m3u8?source=TS-brandedApp\nTitle2=My Country 95.5\nLength2=-1\n"
       "Version=2\n").encode()


def box(kind, body):
    return struct.pack(">I", 8 + len(body)) + kind + body


# an MP4 of one second with no tracks: ftyp + moov/mvhd (timescale 1000, duration 1000)
VIDEO = box(b"ftyp", b"isom\x00\x00\x02\x00isomiso2mp41") + box(b"moov", box(b"mvhd", bytes(12) + struct.pack(
    ">IIIH", 1000, 1000, 0x10000, 0x100) + bytes(10) + struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    + bytes(24) + struct.pack(">I", 1)))
TRACKING = {"impression": 0, "confirmation": 0}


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


# ---- site pages: Carbon JSON for the app, HTML for browsers ----

def html_page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1>%s"
            "</body></html>\n" % (escape(title), escape(title), body)).encode()


def article_html(article):
    post = article["post"]
    parts = ["<p>%s | %s</p>" % (escape(post.get("date", "")),
                                 ", ".join(escape(a["name"]) for a in post.get("authors") or []))]
    for pod in post.get("podContent", []):
        data = pod.get("data", {})
        if pod["type"] == "singlePostText":
            parts.append(data.get("text", ""))
        elif pod["type"] == "singlePostImage":
            parts.append('<p><img src="%s" alt=""></p>' % escape(data["url"]))
        elif pod["type"] == "singlePostPullquote":
            parts.append("<blockquote>%s</blockquote>" % escape(data["contents"]))
    return html_page(post["title"], "".join(parts))


def listing_json(listing):
    posts = [ARTICLES[p]["post"] for p in listing["posts"] if p in ARTICLES]
    return {"options": {"method": listing["method"], "gitHash": GIT_HASH}, "title": listing["title"],
            "posts": [{k: p[k] for k in ("title", "url", "thumbnail", "date")} for p in posts]}


def listing_html(listing):
    items = "".join('<li><a href="%s">%s</a></li>' % (escape(p["url"]), escape(p["title"]))
                    for p in listing_json(listing)["posts"])
    return html_page(listing["title"], "<ul>%s</ul>" % items)


def site_page(path, wants_json):
    """(json object or None, html bytes or None) of a site page; (None, None) when there is none."""
    key = path if path.endswith("/") else path + "/"
    if key in ARTICLES:
        return (ARTICLES[key], None) if wants_json else (None, article_html(ARTICLES[key]))
    if key in LISTINGS:
        return (listing_json(LISTINGS[key]), None) if wants_json else (None, listing_html(LISTINGS[key]))
    if key in PAGES:
        page = PAGES[key]
        if wants_json and "method" in page:
            return {"options": {"method": page["method"]}}, None
        return None, html_page(page["title"], "<p>%s</p>" % escape(page["text"]))
    return None, None


def vote(body):
    """A media-poll vote {"action": "media_poll_vote", "poll_id", "post_id", "answer_id"}."""
    try:
        req = json.loads(body or b"{}")
    except ValueError:
        req = None
    if not isinstance(req, dict) or not req.get("poll_id") or not req.get("answer_id"):
        return {"message": "Sorry, your vote could not be counted.", "failed": 1}
    with VOTES_LOCK:
        poll = VOTES.setdefault(str(req["poll_id"]), {})
        poll[str(req["answer_id"])] = poll.get(str(req["answer_id"]), 0) + 1
    return {"message": "Thanks for voting!"}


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
                if SETTINGS is None:
                    return self.send(503, b"", "text/plain")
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
            m = re.fullmatch(r"/live/seg-(\d+)\.ts", path)
            if m:
                return self.send(200, segment(int(m.group(1))), "video/mp2t")
            if path == "/ads/companion.html":
                return self.send(200, COMPANION, "text/html; charset=utf-8")
            if path == "/live/station.pls":
                return self.send(200, PLS, "audio/x-scpls")
            if path == "/preroll/video.mp4":
                return self.send_ranged(VIDEO, "video/mp4")
            if path in ("/preroll/impression", "/preroll/confirmation"):
                TRACKING[path.rsplit("/", 1)[1]] += 1
                return self.send(200, b"", "text/plain")
            if path == "/preroll/tracking":
                return self.send_json(TRACKING)
            if re.fullmatch(r"/images/[\w.-]+\.png", path):
                return self.send(200, PNG, "image/png")
            m = re.fullmatch(r"/rest/carbon/api/gallery/([\w-]+)/?(?:&.*)?", path)   # the app appends &galleryindex=N
            if m:
                return self.send_json(GALLERIES[m.group(1)]) if m.group(1) in GALLERIES else self.not_found()
            if path.rstrip("/") == "/rest/carbon/api/poll/votes":
                with VOTES_LOCK:
                    counts = {poll: dict(answers) for poll, answers in VOTES.items()}
                return self.send_json(counts)
            wants_json = ("application/json" in self.headers.get("Accept", "")
                          and parse_qs(url.query).get("external", [""])[0] != "yes")
            obj, page = site_page(path, wants_json)
            if obj is not None:
                return self.send_json(obj)
            if page is not None:
                return self.send(200, page, "text/html; charset=utf-8")
            self.not_found()
        except (BrokenPipeError, ConnectionResetError):
            pass                                   # the player closed the connection early

    do_HEAD = do_GET

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if urlsplit(self.path).path.rstrip("/") == "/app-settings":
            # a test's own call: the settings served from now on (null: the site is down), or with no body the file's
            global SETTINGS
            SETTINGS = json.loads(body) if body else load("app-settings.json")
            return self.send_json({})
        if urlsplit(self.path).path.rstrip("/") == "/rest/carbon/api/poll/votenow":
            return self.send_json(vote(body))
        self.not_found()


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
