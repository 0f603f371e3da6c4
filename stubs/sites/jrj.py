"""Stand-in for JRJ's Hong Kong stock analysis list (hk.jrj.com.cn), as JRJCrawler reads it.

GET /list/ggfx.shtml is page 1, /list/ggfx-N.shtml page N: a ".jrj-l1" list whose items hold the headline link
and its date right after it, from stubs/data/jrj.json, newest first. A page past the last has an empty list.
An article link shows the headline.
"""
import html as h
import re

from sites.util import html, load

HOSTS = ("hk.jrj.com.cn",)
PREFIX = None


def link(item):
    return "http://hk.jrj.com.cn/%s/%s/%s.shtml" % (item["date"][:4], item["date"][5:7], item["id"])


def handle(req):
    data = load("jrj.json")
    items = sorted(data["items"], key=lambda i: i["date"], reverse=True)
    m = re.fullmatch(r"/list/ggfx(?:-(\d+))?\.shtml", req.path)
    if m:
        size, page = data["pageSize"], int(m.group(1) or 1)
        lis = "".join('<li><a href="%s" target="_blank">%s</a><span>%s</span></li>'
                      % (link(i), h.escape(i["title"]), i["date"]) for i in items[(page - 1) * size:page * size])
        return html('<html><head><title>港股分析</title></head><body><ul class="jrj-l1">%s<li class="line"></li></ul>'
                    '</body></html>' % lis)
    for item in items:
        if link(item).endswith(req.path):
            return html("<html><body><h1>%s</h1><p>%s</p></body></html>" % (h.escape(item["title"]), item["date"]))
    return html("<html><body>404</body></html>", 404)
