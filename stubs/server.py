#!/usr/bin/env python3
"""Stand-in for the app's cloud service and its LAN hub (the PC program), for runs and tests on this machine.

It is not the real service: a sign-in stand-in that checks phone/password against the accounts given on its
command line, and a record keeper that stores what is uploaded (a record with the same SN, type and time once).

  GET  /servers  -> [{"name": ..., "url": "http://<this address>"}]   (the one server: itself)
  POST /login    {"phone", "pwd"} -> {"ok": true, "uid", "tprefix"} or 401 {"ok": false, "msg"}
  POST /upload   the app's backup JSON -> {"ok": true, "received", "added", "total"}

Usage: python3 stubs/server.py --port 8765 --account 13800000000:secret [--account ...] [--host 0.0.0.0]
Port 0 takes a free port; the first line printed is "listening on http://HOST:PORT".
"""
import argparse
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--account", action="append", default=[], help="phone:password")
    args = ap.parse_args()
    accounts = dict(a.split(":", 1) for a in args.account)
    records, lock = {}, Lock()

    class Handler(BaseHTTPRequestHandler):
        def answer(self, code, obj):
            body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            if self.path != "/servers":
                return self.answer(404, {"ok": False, "msg": "not found"})
            self.answer(200, [{"name": "本机服务器", "url": "http://" + self.headers.get("Host")}])

        def do_POST(self):
            try:
                req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            except ValueError:
                return self.answer(400, {"ok": False, "msg": "请求不是 JSON"})
            if self.path == "/login":
                phone = str(req.get("phone", ""))
                if phone not in accounts or accounts[phone] != req.get("pwd"):
                    return self.answer(401, {"ok": False, "msg": "手机号或密码错误"})
                uid = str(list(accounts).index(phone) + 1)
                return self.answer(200, {"ok": True, "uid": uid, "tprefix": "t" + uid + "_"})
            if self.path == "/upload":
                got = req.get("records", [])
                with lock:
                    before = len(records)
                    for r in got:
                        records.setdefault((r.get("sn"), r.get("type"), r.get("ts")), r)
                    added, total = len(records) - before, len(records)
                return self.answer(200, {"ok": True, "received": len(got), "added": added, "total": total})
            self.answer(404, {"ok": False, "msg": "not found"})

        def log_message(self, fmt, *a):
            print("%s %s" % (self.address_string(), fmt % a), flush=True)

    srv = ThreadingHTTPServer((args.host, args.port), Handler)
    print("listening on http://%s:%d" % srv.server_address[:2], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
