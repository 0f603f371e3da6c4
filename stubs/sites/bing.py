"""Stand-in for Bing search (cn.bing.com), as LegalSearchService and SearchUtils drive it in Chromium.

"/" is the search page: form #sb_form (GET /search) with the input q and the button #search_icon.
"/search?q=...&first=N" shows the items of stubs/data/bing.json holding every word of q in their title, caption or
source, PAGE_SIZE a page from item N (1-based): each a .b_algo with the source in .tptt, the link in .tpmeta cite,
the title in h2 and the text in .b_caption; .b_pag lists the pages, the current one's anchor marked sb_pagS.
"""
import html as h
import urllib.parse

from sites.util import html, load

HOSTS = ("cn.bing.com", "www.bing.com", "bing.com")
PREFIX = None
PAGE_SIZE = 4


def form(q=""):
    return ('<form id="sb_form" action="/search" method="get">'
            '<input id="sb_form_q" name="q" type="search" value="%s">'
            '<input id="search_icon" type="submit" value="搜索"></form>' % h.escape(q))


def item(row):
    e = {k: h.escape(v) for k, v in row.items()}
    return ('<li class="b_algo"><div class="b_tpcn"><a class="tilk" href="{url}"><div class="tptxt">'
            '<div class="tptt">{source}</div><div class="tpmeta"><cite>{url}</cite></div></div></a></div>'
            '<h2><a href="{url}">{title}</a></h2><div class="b_caption"><p>{caption}</p></div></li>').format(**e)


def pager(q, first, total):
    links = []
    for page, start in enumerate(range(1, total + 1, PAGE_SIZE), 1):
        url = "/search?" + urllib.parse.urlencode({"q": q, "first": start})
        mark = ' class="sb_pagS"' if start == first else ""
        links.append('<li><a%s href="%s">%d</a></li>' % (mark, url, page))
    if first + PAGE_SIZE <= total:
        url = "/search?" + urllib.parse.urlencode({"q": q, "first": first + PAGE_SIZE})
        links.append('<li><a class="sb_pagN" href="%s">下一页</a></li>' % url)
    return '<div class="b_pag"><ul>%s</ul></div>' % "".join(links) if links else ""


def handle(req):
    if req.path == "/":
        return html("<html><head><title>必应</title></head><body>%s</body></html>" % form())
    if req.path != "/search":
        return html("<html><body>Not found</body></html>", 404)
    q = req.query.get("q", "").strip()
    words = q.split()
    rows = [r for r in load("bing.json") if words and all(w in r["title"] + r["caption"] + r["source"] for w in words)]
    first = max(1, int(req.query.get("first") or 1))
    items = "".join(item(r) for r in rows[first - 1:first - 1 + PAGE_SIZE])
    return html('<html><head><title>%s - 搜索</title></head><body>%s<ol id="b_results">%s</ol>%s</body></html>'
                % (h.escape(q), form(q), items, pager(q, first, len(rows))))
