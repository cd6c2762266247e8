#!/usr/bin/env python3
"""Stand-in for the app's backend server, which can't be had here.

Usage: python3 stubs/backend.py PORT DATA.json

Every answer is computed from the data file: the config, the home and category lists (paged,
filtered by cid, year, area and lang), a title's detail by id, the danmu of a danmu id, the
users' coins for task events, and the files beside the data file under /files/ (with Range).
Any string in an answer that starts with /files/ becomes a URL on this server. Each ad event,
task event and file request is printed as one line.
"""
import json
import math
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SUMMARY = ("id", "cid", "name", "pic", "remarks", "type", "year", "area")
FILTERS = ("year", "area", "lang")

data, folder = {}, ""
paid = set()
lock = threading.RLock()


def say(line):
    with lock:  # one write per line, so that lines from requests served together never mix
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


def expand(value, base):
    if isinstance(value, str):
        return base + value if value.startswith("/files/") else value
    if isinstance(value, list):
        return [expand(v, base) for v in value]
    if isinstance(value, dict):
        return {k: expand(v, base) for k, v in value.items()}
    return value


def paged(vods, q):
    size = int(data.get("pageSize", 8))
    page = max(1, int(q.get("page", "1") or 1))
    rows = [{k: v[k] for k in SUMMARY if k in v} for v in vods[(page - 1) * size:page * size]]
    return {"list": rows, "page": page, "pagecount": math.ceil(len(vods) / size)}


def detail(q):
    for v in data["vods"]:
        if v["id"] == q.get("id"):
            v = dict(v)
            groups = v.get("playGroups", [])
            v["playGroups"] = data.get("lines", {}).get(groups, []) if isinstance(groups, str) else groups
            return 200, v
    return 404, {"code": 0, "msg": "影片不存在：" + q.get("id", "")}


def task_event(q):
    sig, event = q.get("signature", ""), q.get("event", "")
    with lock:
        user = data.get("users", {}).get(sig)
        if user is None:
            say("task_event signature=%s event=%s refused: unknown user" % (sig, event))
            return 200, {"code": 0, "msg": "请先登录"}
        reward = 0
        if event in data.get("newbieTasks", {}) and (sig, event) not in paid:
            paid.add((sig, event))
            reward = int(data["newbieTasks"][event])
        user["coins"] = int(user.get("coins", 0)) + reward
        say("task_event signature=%s event=%s reward=%d coins=%d" % (sig, event, reward, user["coins"]))
        info = dict(user, user_signature=sig)
        return 200, {"code": 1, "reward_coin": reward, "userinfo": info}


def answer(path, q):
    vods = data["vods"]
    if path == "/api/config":
        return 200, data["config"]
    if path == "/api/home":
        return 200, paged(vods, q)
    if path == "/api/list":
        picked = [v for v in vods if v.get("cid") == q.get("cid", "")
                  and all(not q.get(f) or v.get(f) == q.get(f) for f in FILTERS)]
        return 200, paged(picked, q)
    if path == "/api/detail":
        return detail(q)
    if path == "/api/danmu":
        return 200, {"danmuku": data.get("danmu", {}).get(q.get("id", ""), [])}
    if path == "/api/ad_event":
        say("ad_event " + " ".join("%s=%s" % (k, q.get(k, "")) for k in
            ("key", "event", "type", "img", "data", "position", "extra", "uuid", "user_name")))
        return 200, {"code": 1}
    if path == "/api/task_event":
        return task_event(q)
    return 404, {"code": 0, "msg": "没有这个接口：" + path}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/files/"):
            return self.send_file(os.path.basename(url.path))
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            code, body = answer(url.path, q)
        except (KeyError, ValueError) as e:
            code, body = 400, {"code": 0, "msg": "请求有误：%s" % e}
        self.send_body(code, json.dumps(expand(body, "http://" + self.headers.get("Host", "")), ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def send_file(self, name):
        headers = {k: v for k, v in self.headers.items() if k.lower() not in ("host", "user-agent", "connection", "range", "accept-encoding")}
        say("file /files/%s User-Agent=%s headers=%s" % (name, self.headers.get("User-Agent", ""), json.dumps(headers, sort_keys=True)))
        path = os.path.join(folder, name)
        if not name or not os.path.isfile(path):
            return self.send_body(404, b"not found", "text/plain")
        with open(path, "rb") as f:
            body = f.read()
        kind = {".mp3": "audio/mpeg", ".png": "image/png", ".apk": "application/vnd.android.package-archive"}.get(os.path.splitext(name)[1], "application/octet-stream")
        rng = self.headers.get("Range", "")
        if not rng.startswith("bytes="):
            return self.send_body(200, body, kind)
        start, _, end = rng[6:].partition("-")
        start = int(start or 0)
        end = min(int(end) if end else len(body) - 1, len(body) - 1)
        if start >= len(body):
            return self.send_body(416, b"", kind, {"Content-Range": "bytes */%d" % len(body)})
        self.send_body(206, body[start:end + 1], kind, {"Content-Range": "bytes %d-%d/%d" % (start, end, len(body))})

    def send_body(self, code, body, kind, extra=None):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Accept-Ranges", "bytes")
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    with open(sys.argv[2], encoding="utf-8") as f:
        data = json.load(f)
    folder = os.path.dirname(os.path.abspath(sys.argv[2]))
    ThreadingHTTPServer.request_queue_size = 64  # a screen opens many requests at once
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    say("backend listening on 127.0.0.1:%s" % sys.argv[1])
    server.serve_forever()
