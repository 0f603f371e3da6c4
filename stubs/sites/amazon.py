"""Stand-in for the Amazon market sites (www.amazon.com, www.amazon.co.jp, ...) that AmazonCrawler drives in Chromium.

Built from stubs/data/amazon.json. Per market domain it serves:
- /dp/<asin>: the product page (#productTitle, #feature-bullets, Q&A teaser in #cf-ask-cel, reviews), in the
  language the lc-main cookie picks among the market's languages (else the market's own), 404 for a product the
  market does not sell; EU markets cover it with a cookie banner (#sp-cc, accepted with #sp-cc-accept);
- /ask/questions/asin/<asin>: every question of the product with its answer;
- /customer-preferences/edit: the language setting (radio inputs "lop", #icp-save-button), which sets lc-main.
"""
import html as h
import re
import urllib.parse

from sites.util import cookies, html, load

DATA = load("amazon.json")
HOSTS = ["www.amazon." + d for d in DATA["markets"]]
PREFIX = None


def language(req, domain):
    langs = DATA["markets"][domain]
    chosen = cookies(req).get("lc-main")
    return chosen if chosen in langs else langs[0]


def find(asin, domain):
    for p in DATA["products"]:
        if p["asin"] == asin and domain in p["markets"]:
            return p
    return None


def page(req, domain, title, body):
    banner = ""
    if domain in DATA["cookieBanner"] and cookies(req).get("sp-cc") != "accepted":
        banner = ('<div id="sp-cc" style="position:fixed;inset:0;background:rgba(0,0,0,.6)">'
                  '<div style="background:#fff;margin:20% auto;width:400px;padding:20px">We use cookies. '
                  '<button id="sp-cc-accept" onclick="document.cookie=\'sp-cc=accepted; path=/\';'
                  'document.getElementById(\'sp-cc\').remove()">Accept</button></div></div>')
    return ('<!DOCTYPE html><html lang="%s"><head><meta charset="utf-8"><title>%s</title></head><body>'
            '<div id="nav">Amazon.%s <a href="/customer-preferences/edit">%s</a></div>%s%s</body></html>'
            % (language(req, domain)[:2], h.escape(title), domain, language(req, domain), body, banner))


def qa_html(items):
    return '<div class="askTeaserQuestions">%s</div>' % "".join(
        '<div class="qa"><div class="question">%s</div><div class="answer">%s</div></div>' % (h.escape(i["q"]), h.escape(i["a"]))
        for i in items)


def product_page(req, domain, p):
    local = p.get("local", {}).get(language(req, domain), {})
    name, bullets = local.get("name", p["name"]), local.get("bullets", p["bullets"])
    reviews = "".join(
        '<div data-hook="review"><span data-hook="review-star-rating">%d.0 out of 5 stars</span> '
        '<a data-hook="review-title">%s</a><div><span data-hook="review-body">%s</span></div></div>'
        % (r["stars"], h.escape(r["title"]), h.escape(r["body"])) for r in p["reviews"])
    body = ('<h1><span id="productTitle">%s</span></h1><div id="feature-bullets"><ul>%s</ul></div>'
            '<div style="height:1500px"></div><div id="cf-ask-cel"><h2>Customer questions &amp; answers</h2>%s'
            '<a href="/ask/questions/asin/%s">See more answered questions</a></div>'
            '<div id="cm-cr-dp-review-list">%s</div>'
            % (h.escape(name), "".join("<li><span>%s</span></li>" % h.escape(b) for b in bullets),
               qa_html(p["qa"][:3]), p["asin"], reviews))
    return html(page(req, domain, name, body))


def preferences(req, domain):
    if req.method == "POST":
        chosen = req.form().get("lop", "")
        if chosen not in DATA["markets"][domain]:
            return html(page(req, domain, "Language", "<p>Unknown language</p>"), 400)
        return 302, {"Location": "/", "Set-Cookie": "lc-main=%s; Path=/" % chosen}, b""
    current = language(req, domain)
    radios = "".join('<label><input type="radio" name="lop" value="%s"%s> %s</label><br>'
                     % (l, " checked" if l == current else "", l) for l in DATA["markets"][domain])
    body = ('<form method="post" action="/customer-preferences/edit"><h2>Language Settings</h2>%s'
            '<input type="submit" id="icp-save-button" value="Save Changes"></form>' % radios)
    return html(page(req, domain, "Language Settings", body))


def not_found(req, domain):
    return html(page(req, domain, "Page Not Found", "<p>Sorry! We couldn't find that page.</p>"), 404)


def handle(req):
    domain = req.host[len("www.amazon."):]
    path = urllib.parse.unquote(req.path)
    m = re.match(r"^/(?:[^/]+/)?dp/([A-Z0-9]{10})", path)
    if m:
        p = find(m.group(1), domain)
        return product_page(req, domain, p) if p else not_found(req, domain)
    m = re.match(r"^/ask/questions/asin/([A-Z0-9]{10})", path)
    if m:
        p = find(m.group(1), domain)
        if not p:
            return not_found(req, domain)
        return html(page(req, domain, "Questions", "<h1>Questions about %s</h1>%s" % (h.escape(p["name"]), qa_html(p["qa"]))))
    if path.startswith("/customer-preferences/edit"):
        return preferences(req, domain)
    if path == "/":
        items = "".join('<li><a href="/dp/%s">%s</a></li>' % (p["asin"], h.escape(p["name"]))
                        for p in DATA["products"] if domain in p["markets"])
        return html(page(req, domain, "Amazon." + domain, "<ul>%s</ul>" % items))
    return not_found(req, domain)
