"""Stand-in for the Google Apps Script web app of the sheets (AppScriptUtils, URL in config/appscript.json).

GET /appscript/exec?action=sellers&country=..&sellerType=.. reads the store names of that seller sheet; POST
/appscript/exec with JSON {"action": "appendSellers", country, sellerType, names} appends names to it, and
{"action": "appendProducts", country, toCountry, rows} appends rows to the new product analyze sheet. The sheets
start from stubs/data/appscript.json and live in memory while the stand-in runs.
"""
import threading

from sites.util import as_json, load

HOSTS = ()
PREFIX = "/appscript"
LOCK = threading.Lock()
SHEETS = load("appscript.json")


def handle(req):
    if req.path != "/exec":
        return as_json({"error": "no such script"}, 404)
    if req.method == "GET" and req.query.get("action") == "sellers":
        key = "%s-%s" % (req.query.get("country"), req.query.get("sellerType"))
        return as_json({"names": SHEETS["sellers"].get(key, [])})
    body = req.json() if req.method == "POST" else {}
    with LOCK:
        if body.get("action") == "appendSellers":
            names = SHEETS["sellers"].setdefault("%s-%s" % (body.get("country"), body.get("sellerType")), [])
            names.extend(n for n in body.get("names", []) if n not in names)
            return as_json({"success": True, "total": len(names)})
        if body.get("action") == "appendProducts":
            rows = SHEETS["products"].setdefault(body.get("country"), [])
            rows.extend(dict(r, toCountry=body.get("toCountry")) for r in body.get("rows", []))
            return as_json({"success": True, "appended": len(body.get("rows", [])), "total": len(rows)})
    return as_json({"success": False, "error": "unknown action"}, 400)
