"""Stand-in for the BT site's API and admin, reached by Java at http://127.0.0.1:18080/btimes (config/m.btimes.json).

Accounts, API key and stock tables come from stubs/data/btimes.json; what is uploaded is kept in data/btimes-site.json
(stock items, articles) and data/btimes-uploads/ (images), so it outlasts a restart.
- POST /stock/upload-item?table=T (header X-Api-Key, JSON body): keeps the item under table T.
- GET /stock/items?table=T: the items kept for T.
- POST /admin/login (form username, password): signs in, the session is the BTADMIN cookie.
- POST /admin/upload (signed in, multipart "file"): keeps the image; data is its URL under /uploads/.
- POST /admin/article/save (signed in, form title, content, status, category, source, url, date): keeps the article.
- GET /admin/articles (signed in): the articles kept.
Answers are {"code": 0 for success, "message", "data"}.
"""
import json
import os
import re
import secrets
import threading
from email.parser import BytesParser
from email.policy import default

from sites.util import as_json, cookies, load

HOSTS = ()
PREFIX = "/btimes"
ROOT = os.path.join(os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__)))), "data")
STATE = os.path.join(ROOT, "btimes-site.json")
UPLOADS = os.path.join(ROOT, "btimes-uploads")
LOCK = threading.Lock()
SESSIONS = set()


def state():
    if os.path.exists(STATE):
        with open(STATE, encoding="utf-8") as f:
            return json.load(f)
    return {"items": {}, "articles": []}


def save(st):
    os.makedirs(ROOT, exist_ok=True)
    with open(STATE, "w", encoding="utf-8") as f:
        json.dump(st, f, ensure_ascii=False, indent=1)


def fail(code, message):
    return as_json({"code": code, "message": message}, 200 if code < 400 else code)


def signed_in(req):
    return cookies(req).get("BTADMIN") in SESSIONS


def handle(req):
    conf = load("btimes.json")
    if req.path == "/stock/upload-item" and req.method == "POST":
        if req.headers.get("X-Api-Key") != conf["apiKey"]:
            return fail(401, "invalid api key")
        table = req.query.get("table")
        if table not in conf["tables"]:
            return fail(400, "unknown table: %s" % table)
        with LOCK:
            st = state()
            st["items"].setdefault(table, []).append(req.json())
            save(st)
        return as_json({"code": 0, "message": "saved"})
    if req.path == "/stock/items":
        return as_json({"code": 0, "data": state()["items"].get(req.query.get("table"), [])})
    if req.path == "/admin/login" and req.method == "POST":
        form = req.form()
        if conf["admins"].get(form.get("username")) != form.get("password") or not form.get("password"):
            return fail(401, "wrong user name or password")
        token = secrets.token_hex(16)
        SESSIONS.add(token)
        status, headers, body = as_json({"code": 0, "message": "signed in"})
        headers["Set-Cookie"] = "BTADMIN=%s; Path=/btimes" % token
        return status, headers, body
    m = re.fullmatch(r"/uploads/([\w.-]+)", req.path)
    if m and os.path.exists(os.path.join(UPLOADS, m.group(1))):
        with open(os.path.join(UPLOADS, m.group(1)), "rb") as f:
            return 200, {"Content-Type": "application/octet-stream"}, f.read()
    if not req.path.startswith("/admin/"):
        return fail(404, "not found")
    if not signed_in(req):
        return fail(403, "not signed in")
    if req.path == "/admin/upload" and req.method == "POST":
        msg = BytesParser(policy=default).parsebytes(
            b"Content-Type: " + req.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + req.body)
        for part in msg.iter_parts() if msg.is_multipart() else ():
            if part.get_param("name", header="content-disposition") == "file" and part.get_filename():
                os.makedirs(UPLOADS, exist_ok=True)
                with LOCK:
                    name = "%d-%s" % (len(os.listdir(UPLOADS)) + 1, re.sub(r"[^\w.-]", "_", part.get_filename()))
                    with open(os.path.join(UPLOADS, name), "wb") as f:
                        f.write(part.get_payload(decode=True))
                return as_json({"code": 0, "message": "uploaded",
                                "data": "http://%s/btimes/uploads/%s" % (req.headers.get("Host"), name)})
        return fail(400, "no file")
    if req.path == "/admin/article/save" and req.method == "POST":
        form = req.form()
        if not form.get("title") or not form.get("content"):
            return fail(400, "title and content are required")
        with LOCK:
            st = state()
            article = dict(form, id=len(st["articles"]) + 1)
            st["articles"].append(article)
            save(st)
        return as_json({"code": 0, "message": "saved", "data": {"id": article["id"]}})
    if req.path == "/admin/articles":
        return as_json({"code": 0, "data": state()["articles"]})
    return fail(404, "not found")
