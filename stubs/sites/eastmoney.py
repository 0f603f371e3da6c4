"""Stand-in for EastMoney's Hong Kong data tables (data.eastmoney.com), as EastMoneyCrawler reads them.

GET /hk/<table>.html?page=N shows page N of the table from stubs/data/eastmoney.json, newest first: a
".card_body>table" whose thead row holds the header cells (td) and whose tbody rows hold the cells. A page past
the last shows the table with no rows.
"""
import html as h

from sites.util import html, load

HOSTS = ("data.eastmoney.com",)
PREFIX = None


def handle(req):
    data = load("eastmoney.json")
    name = req.path.rsplit("/", 1)[-1][:-len(".html")] if req.path.startswith("/hk/") and req.path.endswith(".html") else ""
    table = data["tables"].get(name)
    if table is None:
        return html("<html><body>404</body></html>", 404)
    size = data["pageSize"]
    page = max(1, int(req.query.get("page") or 1))
    date = table["columns"].index(table["date"])
    rows = sorted(table["rows"], key=lambda r: r[date], reverse=True)
    start = (page - 1) * size
    head = "".join("<td>%s</td>" % h.escape(c) for c in ["序号"] + table["columns"])
    body = "".join("<tr>%s</tr>" % "".join("<td>%s</td>" % h.escape(str(c)) for c in [start + i + 1] + row)
                   for i, row in enumerate(rows[start:start + size]))
    last = (len(rows) + size - 1) // size
    return html("<html><head><title>%s</title></head><body><div class=\"card\"><div class=\"card_body\">"
                "<table><thead><tr>%s</tr></thead><tbody>%s</tbody></table></div>"
                "<div class=\"pager\">第 %d 页，共 %d 页</div></div></body></html>"
                % (h.escape(table["title"]), head, body, page, last))
