"""Stand-in for PR Newswire Asia (www.prnasia.com) and its image host (mma.prnasia.com), as PRNAsiaCrawler reads them.

GET http://www.prnasia.com/m/mediafeed/rss?id=N is the RSS feed N of stubs/data/prnasia.json: each item has its
title, link, description (HTML in CDATA, with its images), pubDate and source. GET
http://mma.prnasia.com/media2/<item>/<name> is a small PNG whose colour comes from its path. A story link shows
the story.
"""
import hashlib
import html as h
import re
import struct
import zlib

from sites.util import html, load

HOSTS = ("www.prnasia.com", "mma.prnasia.com")
PREFIX = None


def png(seed, size=16):
    r, g, b = hashlib.md5(seed.encode()).digest()[:3]
    raw = b"".join(b"\x00" + bytes((r, g, b)) * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def story(item):
    return "http://www.prnasia.com/story/%s-1.shtml" % item["id"]


def description(item):
    parts = ["<p>%s</p>" % h.escape(p) for p in item["paragraphs"]]
    parts += ['<p><img src="http://mma.prnasia.com/media2/%s/%s" alt="%s"/></p>' % (item["id"], i, h.escape(item["title"]))
              for i in item["images"]]
    return "".join(parts)


def handle(req):
    data = load("prnasia.json")
    if req.host == "mma.prnasia.com":
        if re.fullmatch(r"/media2/\d+/[\w.-]+\.png", req.path):
            return 200, {"Content-Type": "image/png"}, png(req.path)
        return 404, {"Content-Type": "text/plain"}, "no such image"
    if req.path == "/m/mediafeed/rss" and req.query.get("id") in data["feeds"]:
        feed = req.query["id"]
        items = "".join(
            "<item><title>%s</title><link>%s</link><description><![CDATA[%s]]></description><pubDate>%s</pubDate>"
            "<source url=\"http://www.prnasia.com/\">PR Newswire</source></item>"
            % (h.escape(i["title"]), story(i), description(i), i["pubDate"])
            for i in data["items"] if i["feed"] == feed)
        body = ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>%s</title>'
                '<link>http://www.prnasia.com/</link><description>%s</description>%s</channel></rss>'
                % (h.escape(data["feeds"][feed]), h.escape(data["feeds"][feed]), items))
        return 200, {"Content-Type": "application/rss+xml; charset=utf-8"}, body
    for item in data["items"]:
        if story(item).endswith(req.path):
            return html("<html><body><h1>%s</h1>%s</body></html>" % (h.escape(item["title"]), description(item)))
    return html("<html><body>404</body></html>", 404)
