#!/usr/bin/env python3
"""Stand-in for every outside site and API the program reaches (no machine here reaches the internet).

One process, Python standard library only, listening on 127.0.0.1:18080 (STANDIN_PORT):
- as an HTTP proxy for Chromium (config/webdriver.json): plain requests with an absolute URL, and CONNECT
  tunnels that it opens itself with a certificate it makes at start (Chromium runs with
  --ignore-certificate-errors); these are routed by host name;
- as a plain server for the APIs whose base URL in config/*.json points here; these are routed by the first
  part of the path.
Each site is a module in stubs/sites/ with HOSTS (host names), PREFIX (a path prefix, or None) and
handle(req) -> (status, headers, body). A request no site takes gets 404.
"""
import http.server
import importlib
import json
import os
import pkgutil
import socket
import socketserver
import ssl
import subprocess
import sys
import threading
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
PORT = int(os.environ.get("STANDIN_PORT", "18080"))
CERT_DIR = os.path.join(HERE, ".cert")


class Request:
    def __init__(self, method, host, path, headers, body):
        self.method = method
        self.host = host
        parts = urllib.parse.urlsplit(path)
        self.path = parts.path or "/"
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}
        self.headers = headers
        self.body = body

    def json(self):
        return json.loads(self.body.decode("utf-8") or "{}")

    def form(self):
        return {k: v[-1] for k, v in urllib.parse.parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items()}


def load_sites():
    import sites
    found = []
    for info in pkgutil.iter_modules(sites.__path__):
        found.append(importlib.import_module("sites." + info.name))
    return found


SITES = load_sites()


def route(req):
    for site in SITES:
        if req.host in getattr(site, "HOSTS", ()):
            return site.handle(req)
    for site in SITES:
        prefix = getattr(site, "PREFIX", None)
        if prefix and (req.path == prefix or req.path.startswith(prefix + "/")):
            req.path = req.path[len(prefix):] or "/"
            return site.handle(req)
    return 404, {"Content-Type": "text/plain"}, b"no stand-in for " + req.host.encode() + req.path.encode()


def make_cert():
    os.makedirs(CERT_DIR, exist_ok=True)
    cert, key = os.path.join(CERT_DIR, "cert.pem"), os.path.join(CERT_DIR, "key.pem")
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=standin", "-keyout", key, "-out", cert], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tls_host = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.tls_host or "", fmt % args))

    def do_CONNECT(self):
        host = self.path.split(":")[0]
        self.send_response(200, "Connection Established")
        self.end_headers()
        try:
            conn = TLS_CONTEXT.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError):
            self.close_connection = True
            return
        inner = Handler.__new__(Handler)
        inner.tls_host = host
        try:
            http.server.BaseHTTPRequestHandler.__init__(inner, conn, self.client_address, self.server)
        except (ssl.SSLError, OSError):
            pass
        self.close_connection = True

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        target = self.path
        if target.startswith("http://") or target.startswith("https://"):
            parts = urllib.parse.urlsplit(target)
            host, path = parts.hostname, urllib.parse.urlunsplit(("", "", parts.path, parts.query, ""))
        else:
            host, path = self.tls_host or (self.headers.get("Host") or "").split(":")[0], target
        req = Request(self.command, host, path, self.headers, body)
        try:
            status, headers, data = route(req)
        except Exception as e:  # a fault of a site answers 500 and is shown in the log
            import traceback
            traceback.print_exc()
            status, headers, data = 500, {"Content-Type": "text/plain"}, str(e).encode()
        if isinstance(data, str):
            data = data.encode("utf-8")
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = do_PATCH = handle_any


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True
    allow_reuse_address = True


TLS_CONTEXT = make_cert()

if __name__ == "__main__":
    Server(("127.0.0.1", PORT), Handler).serve_forever()
