"""Stand-in for the Qingbo public-opinion platform (yuqing.gsdata.cn), not the real service.

Site (through the proxy, host yuqing.gsdata.cn): /member/login (sign-in form, sets the session cookie),
/nindex/home, and the feed detail page /nindex/publicSentiment/detail?data=<newsId>,<newsSimHash>, whose
script loads the feed's content from /nindex/publicSentiment/getNewsDetail; pages show the guest view
(.guest) without a session.
API (Java calls it at http://127.0.0.1:18080/qingbo/..., with the browser's session cookie; form posts,
answers {"code": 0, "data": ...}): /group/add|edit|delete, /topic/add|edit|delete|list, and /feed/list
(the feeds matching the topic's keywords posted in [start, end), a page at a time).
Data: stubs/data/qingbo.json (accounts, the groups and topics the platform has at start, the feeds, whose
post time is days before today at a time of day). Groups and topics made or changed live in memory.
"""
import datetime
import hashlib
import html as htmllib
import json
import threading
import urllib.parse

from sites.util import as_json, cookies, html, load

HOSTS = ("yuqing.gsdata.cn",)
PREFIX = "/qingbo"
COOKIE = "gsdata_session"
FMT = "%Y-%m-%d %H:%M:%S"

DATA = load("qingbo.json")
LOCK = threading.Lock()
GROUPS = {g["id"]: dict(g) for g in DATA["groups"]}
TOPICS = {t["id"]: dict(t) for t in DATA["topics"]}
NEXT_ID = [1000]


def token(account):
    return hashlib.sha256((account["username"] + ":" + account["password"]).encode()).hexdigest()[:32]


def signed_in(req):
    return any(cookies(req).get(COOKIE) == token(a) for a in DATA["accounts"])


def feeds():
    """The feeds with their post times; those not posted yet are left out."""
    today = datetime.datetime.combine(datetime.date.today(), datetime.time())
    now, out = datetime.datetime.now(), []
    for f in DATA["feeds"]:
        h, m, s = (int(x) for x in f["time"].split(":"))
        posted = today - datetime.timedelta(days=f["daysAgo"]) + datetime.timedelta(hours=h, minutes=m, seconds=s)
        if posted <= now:
            out.append(dict(f, newsPosttime=posted))
    return out


def page(title, body):
    return html("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s - 清博舆情</title></head>"
                "<body>%s</body></html>" % (htmllib.escape(title), body))


def guest():
    return "<div class='guest'>游客，请 <a href='/member/login'>登录</a></div>"


def site(req):
    if req.path == "/member/login" and req.method == "POST":
        form = req.form()
        for a in DATA["accounts"]:
            if a["username"] == form.get("username") and a["password"] == form.get("password"):
                return 302, {"Location": "/nindex/home", "Set-Cookie": "%s=%s; Path=/" % (COOKIE, token(a))}, b""
        return page("登录", "<p class='error'>用户名或密码错误</p>" + login_form())
    if req.path == "/member/login":
        return page("登录", login_form())
    if req.path in ("/", "/nindex/home"):
        return page("首页", "<span class='user-name'>已登录</span>" if signed_in(req) else guest())
    if req.path == "/nindex/publicSentiment/detail":
        if not signed_in(req):
            return page("详情", guest())
        api = "/nindex/publicSentiment/getNewsDetail?data=" + urllib.parse.quote(req.query.get("data", ""))
        script = ("var x = new XMLHttpRequest(); x.open('GET', %s, false); x.send();"
                  "var r = JSON.parse(x.responseText);"
                  "document.querySelector('.content').textContent = r.data ? r.data.newsContent : r.msg;") % json.dumps(api)
        return page("详情", "<span class='user-name'>已登录</span><div class='content'></div><script>%s</script>" % script)
    if req.path == "/nindex/publicSentiment/getNewsDetail":
        if not signed_in(req):
            return as_json({"code": 401, "msg": "请登录"})
        news_id, _, sim_hash = req.query.get("data", "").partition(",")
        for f in DATA["feeds"]:
            if f["newsId"] == news_id and f["newsSimHash"] == sim_hash:
                return as_json({"code": 0, "data": {k: f.get(k) for k in ("newsContent", "newsVideoConetnt", "news_ocr")}})
        return as_json({"code": 404, "msg": "内容不存在"})
    return page("404", "<p>页面不存在</p>")


def login_form():
    return ("<form method='post' action='/member/login'><input id='username' name='username'>"
            "<input id='password' name='password' type='password'><button id='login-btn' type='submit'>登录</button></form>")


def fail(msg, code=400):
    return as_json({"code": code, "msg": msg})


def api(req):
    if not signed_in(req):
        return fail("请登录", 401)
    form = req.form()
    action = req.path.strip("/")
    with LOCK:
        if action in ("group/add", "topic/add"):
            if not form.get("name"):
                return fail("名称不能为空")
            NEXT_ID[0] += 1
            item = {"id": NEXT_ID[0], "name": form["name"]}
            if action == "topic/add":
                item.update(groupId=int(form.get("groupId") or 0), keywords=form.get("keywords") or "")
            (GROUPS if action == "group/add" else TOPICS)[item["id"]] = item
            return as_json({"code": 0, "data": {"id": item["id"]}})
        if action in ("group/edit", "group/delete", "topic/edit", "topic/delete"):
            store = GROUPS if action.startswith("group") else TOPICS
            item_id = int(form.get("id") or 0)
            if item_id not in store:
                return fail("不存在: %d" % item_id, 404)
            if action.endswith("delete"):
                del store[item_id]
            else:
                store[item_id].update({k: form[k] for k in ("name", "keywords") if k in form})
                if "groupId" in form and action.startswith("topic"):
                    store[item_id]["groupId"] = int(form["groupId"])
            return as_json({"code": 0, "data": {"id": item_id}})
        if action == "topic/list":
            items = [dict(t, groupName=GROUPS.get(t["groupId"], {}).get("name")) for t in TOPICS.values()]
            return as_json({"code": 0, "data": {"total": len(items), "list": items}})
        if action == "feed/list":
            topic = TOPICS.get(int(form.get("topicId") or 0))
            if topic is None:
                return fail("话题不存在", 404)
            words = topic["keywords"].split()
            start = datetime.datetime.strptime(form["start"], FMT)
            end = datetime.datetime.strptime(form["end"], FMT)
            found = [f for f in feeds() if start <= f["newsPosttime"] < end
                     and any(w in f["newsTitle"] + f["newsDigest"] + f["newsContent"] for w in words)]
            found.sort(key=lambda f: f["newsPosttime"], reverse=True)
            num, size = int(form.get("page") or 1), int(form.get("size") or 20)
            rows = [{k: (v.strftime(FMT) if k == "newsPosttime" else v) for k, v in f.items()
                     if k not in ("daysAgo", "time", "newsContent", "newsVideoConetnt")}
                    for f in found[(num - 1) * size:num * size]]
            pages = (len(found) + size - 1) // size
            return as_json({"code": 0, "data": {"total": len(found), "list": rows, "paginate": pages,
                                                 "prevPage": max(num - 1, 0), "nextPage": num + 1 if num < pages else 0}})
    return fail("未知接口", 404)


def handle(req):
    return site(req) if req.host in HOSTS else api(req)
