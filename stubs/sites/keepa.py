"""Stand-in for keepa.com, as KeepaProductFinder and KeepaBaseService drive it in Chromium.

One page (https://keepa.com/) routed by its hash: #!finder, the product finder (country/currency popup, root
category, sales rank, package dimension/weight and buy box fields with a live result total, Submit with a listing
progress) and #!viewer, the product viewer (import of an uploaded ASIN file). Both share the column, row and export
toolbars; the export is a CSV the browser downloads (Product_Finder_... / Product_Viewer_...). A token counter
(#widget__bucket_quota) is spent by the listings and refills by the minute.
The products are made from stubs/data/keepa.json: each category lists how many products it has, its brands, names
and value ranges, and a seed, so the same catalogue comes back on every start. A product is in the JP market
(cm, g, yen); most are also in the US market (inches, pounds, dollars, own rank).
"""
import json
import random
import threading
import time

from sites.util import as_json, html, load

HOSTS = ("keepa.com", "www.keepa.com")
PREFIX = None

DATA = load("keepa.json")
DOMAINS = DATA["domains"]
LOCK = threading.Lock()
QUOTA = {"tokens": DATA["quota"]["tokens"], "at": time.time()}
_CATALOGUE = {}


def catalogue(code):
    """The products of a category, made once from its entry in the data file."""
    if code not in _CATALOGUE:
        cat = next((c for c in DATA["categories"] if c["code"] == code), None)
        products = []
        if cat:
            rng = random.Random(cat["seed"])
            n, top = cat["products"], cat["topRank"]
            for i in range(n):
                p = {"asin": "B0" + "".join(rng.choice("ABCDEFGHJKLMNPQRSTUVWXYZ0123456789") for _ in range(8)),
                     "title": "%s %s %s" % (rng.choice(cat["brands"]), rng.choice(cat["nouns"]), rng.choice(cat["variants"])),
                     "cat": cat["name"], "rank": max(1, int((i + rng.random()) * top / n)),
                     "l": round(rng.uniform(*cat["length"]), 1), "w": round(rng.uniform(*cat["width"]), 1),
                     "h": round(rng.uniform(*cat["height"]), 1), "g": int(rng.uniform(*cat["weight"])),
                     "price": int(rng.uniform(*cat["price"]) / 10) * 10}
                p["brand"] = p["title"].split(" ")[0]
                if rng.random() < cat["usShare"]:
                    p["usRank"] = max(1, int(p["rank"] * rng.uniform(0.5, 3)))
                    p["usPrice"] = round(p["price"] * DATA["jpyToUsd"] * rng.uniform(0.8, 1.6), 2)
                products.append(p)
        _CATALOGUE[code] = products
    return _CATALOGUE[code]


for _cat in DATA["categories"]:
    catalogue(_cat["code"])


def market(p, domain):
    """The product's values in the market: rank, price, sides, volume and weight in its units; None if absent."""
    if domain == "5":
        return p["rank"], p["price"], (p["l"], p["w"], p["h"]), round(p["l"] * p["w"] * p["h"]), p["g"]
    if "usRank" not in p:
        return None
    sides = tuple(round(v / 2.54, 2) for v in (p["l"], p["w"], p["h"]))
    return p["usRank"], p["usPrice"], sides, round(sides[0] * sides[1] * sides[2], 1), round(p["g"] / 453.59237, 2)


def headers(domain):
    length, volume, weight = ("cm", "cm³", "g") if DOMAINS[domain]["metric"] else ("in", "in³", "lb")
    return ["Locale", "Image", "Title", "ASIN", "Brand", "Sales Rank: Current", "Sales Rank: 90 days avg.",
            "Buy Box: Current", "Buy Box: 90 days avg.", "Categories: Root", "URL: Amazon",
            "Package: Length (%s)" % length, "Package: Width (%s)" % length, "Package: Height (%s)" % length,
            "Package: Dimension (%s)" % volume, "Package: Weight (%s)" % weight]


def row(p, domain, currency):
    """The product as a report row of the market; an inaccessible one has its ASIN and locale only."""
    d = DOMAINS[domain]
    values = market(p, domain) if "title" in p else None
    r = {h: "" for h in headers(domain)}
    r["Locale"], r["ASIN"] = d["name"].lower(), p["asin"]
    if values is None:
        return r
    rank, price, sides, volume, weight = values
    if currency == "1" and d["currency"] == "JPY":
        price = round(price * DATA["jpyToUsd"], 2)
    h = headers(domain)
    r.update({"Image": "https://images.keepa.com/%s.jpg" % p["asin"], "Title": p["title"], "Brand": p["brand"],
              h[5]: str(rank), h[6]: str(int(rank * 1.1)), h[7]: str(price), h[8]: str(price),
              h[9]: p["cat"], h[10]: "https://www.%s/dp/%s" % (d["site"], p["asin"]),
              h[11]: str(sides[0]), h[12]: str(sides[1]), h[13]: str(sides[2]), h[14]: str(volume), h[15]: str(weight)})
    return r


def spend(rows):
    """Takes the tokens of so many rows; False when the quota has not enough left."""
    q = DATA["quota"]
    with LOCK:
        minutes = int((time.time() - QUOTA["at"]) / 60)
        QUOTA["tokens"] = min(q["tokens"], QUOTA["tokens"] + minutes * q["refillPerMinute"])
        QUOTA["at"] += minutes * 60
        cost = -(-rows // q["rowsPerToken"])
        if cost > QUOTA["tokens"]:
            return False
        QUOTA["tokens"] -= cost
        return True


def number(query, name):
    try:
        return float(query.get(name, ""))
    except ValueError:
        return None


def finder(q):
    """Products of the category in the market whose values are within the filled fields."""
    domain = q.get("domain", "1")
    bounds = [(number(q, "salesFrom"), number(q, "salesTo"), 0), (None, number(q, "buyBoxTo"), 1),
              (None, number(q, "dimensionTo"), 3), (None, number(q, "weightTo"), 4)]
    found = []
    for p in catalogue(q.get("category", "")):
        values = market(p, domain)
        if values is None:
            continue
        if all((lo is None or values[i] >= lo) and (hi is None or values[i] <= hi) for lo, hi, i in bounds):
            found.append(p)
    found.sort(key=lambda p: market(p, domain)[0])
    return found


def viewer(domain, asins, inaccessible):
    by_asin = {p["asin"]: p for c in DATA["categories"] for p in catalogue(c["code"])}
    found = []
    for asin in asins:
        p = by_asin.get(asin)
        if p is not None and market(p, domain) is not None:
            found.append(p)
        elif inaccessible:
            found.append({"asin": asin})
    return found


def page_rows(products, q, domain):
    offset, limit = int(q.get("offset") or 0), int(q.get("limit") or 0)
    part = products[offset:offset + limit]
    if part and not spend(len(part)):
        return as_json({"error": "Quota exceeded", "tokens": QUOTA["tokens"]}, 429)
    return as_json({"total": len(products), "rows": [row(p, domain, q.get("currency", "0")) for p in part],
                    "tokens": QUOTA["tokens"]})


def handle(req):
    if req.path == "/api/state":
        spend(0)
        return as_json({"tokens": QUOTA["tokens"]})
    if req.path == "/api/finder":
        return page_rows(finder(req.query), req.query, req.query.get("domain", "1"))
    if req.path == "/api/viewer" and req.method == "POST":
        body = req.json()
        q = {k: str(v) for k, v in body.items() if k != "asins"}
        return page_rows(viewer(q.get("domain", "1"), body.get("asins", []), body.get("inaccessible")), q,
                         q.get("domain", "1"))
    if req.path in ("/", "/index.html"):
        return html(PAGE.replace("__CONFIG__", json.dumps({
            "domains": DOMAINS, "currencies": DATA["currencies"],
            "categories": [{"code": c["code"], "name": c["name"]} for c in DATA["categories"]],
            "headers": {d: headers(d) for d in DOMAINS}})))
    return 404, {"Content-Type": "text/plain"}, b"not found"


PAGE = r"""<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Keepa - Amazon Price Tracker</title>
<style>
body { font-family: sans-serif; margin: 0; } header { background: #2c3e50; color: #fff; padding: 8px 16px; }
header span { margin-right: 16px; cursor: pointer; } section { padding: 12px 16px; display: none; }
label { margin-right: 12px; } input[type=number] { width: 90px; }
.popup, #languagePopup, #exportDialog, #shareChartOverlay { position: fixed; top: 80px; left: 30%; background: #fff;
  border: 1px solid #888; padding: 16px; z-index: 10; display: none; }
.menu { display: none; position: absolute; background: #fff; border: 1px solid #999; z-index: 5; list-style: none;
  padding: 4px; margin: 0; } .open > .menu { display: block; }
.toolbar > div { display: inline-block; position: relative; margin-right: 16px; } .trigger { cursor: pointer; }
table { border-collapse: collapse; font-size: 12px; } td, th { border: 1px solid #ccc; padding: 2px 4px; }
</style></head>
<body>
<header>
  <span class="languageMenuImg" id="domainLabel">🌐</span>
  <a href="#!finder" style="color:#fff">Product Finder</a> | <a href="#!viewer" style="color:#fff">Product Viewer</a>
  <span style="float:right">Tokens: <b id="widget__bucket_quota">-</b></span>
</header>
<div id="keepaBoxLogin" style="display:none">Log in</div>
<div id="languagePopup">
  <div><span class="switch__domain">Amazon locale</span> | <span class="switch__currency">Currency</span></div>
  <div id="language_domains"></div>
  <div id="currencies" style="display:none"><div id="currencyList"></div><button id="submitCurrency">Save</button></div>
</div>
<section id="finder">
  <h3>Product Finder</h3>
  <label>Root category <select id="singleChoice-rootCategory"><option value="">All</option></select></label><br><br>
  <label>Sales Rank from <input type="number" id="numberFrom-SALES_current"> to <input type="number" id="numberTo-SALES_current"></label>
  <label>Package dimension max <input type="number" id="numberTo-packageDimension"> <i class="unit-volume"></i></label>
  <label>Package weight max <input type="number" id="numberTo-packageWeight"> <i class="unit-weight"></i></label>
  <label>Buy Box max <input type="number" id="numberTo-BUY_BOX_SHIPPING_current"></label><br><br>
  <button id="totalResultsQuery">0 products</button> <button id="filterSubmit">FIND PRODUCTS</button>
</section>
<section id="viewer">
  <h3>Product Viewer</h3>
  <label><input type="radio" name="importType" id="asinCh-radio"> Import ASINs from file</label>
  <input type="file" id="importInputFile" style="display:none">
  <label><input type="checkbox" id="includeInaccessibleAsins-checkbox"> Include inaccessible ASINs</label>
  <button id="importSubmit">IMPORT</button>
</section>
<section id="grid">
  <div class="toolbar">
    <div class="tool__row"><span class="trigger">Rows</span><ul class="menu" id="rowMenu"></ul></div>
    <div class="tool__column"><span class="trigger">Columns</span><div class="menu" id="columnMenu"></div></div>
    <div class="tool__export"><span class="trigger">Export</span></div>
  </div>
  <div id="gridInfo"></div><table id="gridTable"></table>
</section>
<div id="exportDialog">
  <label><input type="radio" name="exportColumns" id="curCh-radio" checked> Visible columns</label>
  <label><input type="radio" name="exportColumns" id="allCh-radio"> All columns</label><br>
  <label><input type="radio" name="exportFormat" id="csv-radio"> CSV</label><br>
  <button id="exportSubmit">EXPORT</button>
</div>
<div id="shareChartOverlay"><div id="overlayText"></div><button id="shareChartOverlay-close4">Close</button></div>
<script>
const CONFIG = __CONFIG__;
const ROWS = [20, 100, 500, 1000, 5000];
const CHUNK = 1000;
let state = {domain: "1", currency: "0", rows: [], view: "", visible: null, perPage: 20, seq: 0};
const $ = id => document.getElementById(id);

function defaults() { const h = CONFIG.headers[state.domain]; return [h[2], h[3], h[5], h[7]]; }
function setTokens(n) { if (n !== undefined) $("widget__bucket_quota").textContent = n; }
function popup(title, message) {
  closePopup();
  const d = document.createElement("div"); d.className = "popup"; d.id = "popup"; d.style.display = "block";
  d.innerHTML = '<div id="popupTitle"></div><div id="popupMessage"></div><button id="popupClose">OK</button>';
  d.querySelector("#popupTitle").textContent = title; d.querySelector("#popupMessage").textContent = message;
  d.querySelector("#popupClose").onclick = closePopup; document.body.appendChild(d);
}
function closePopup() { const p = $("popup"); if (p) p.remove(); }
function progress(text) {
  let p = document.querySelector(".loadingProgress");
  if (text === null) { if (p) p.remove(); return; }
  if (!p) { p = document.createElement("div"); p.className = "loadingProgress"; $("gridInfo").before(p); }
  p.textContent = "Loading products " + text;
}

function route() {
  state.view = location.hash.replace("#!", "");
  $("finder").style.display = state.view === "finder" ? "block" : "none";
  $("viewer").style.display = state.view === "viewer" ? "block" : "none";
  $("grid").style.display = state.view === "finder" || state.view === "viewer" ? "block" : "none";
  closePopup(); progress(null); $("shareChartOverlay").style.display = "none";
  state.rows = []; render();
  // The viewer opens with an empty import form each time.
  ["asinCh-radio", "includeInaccessibleAsins-checkbox"].forEach(id => $(id).checked = false);
  $("importInputFile").value = ""; $("importInputFile").style.display = "none";
}

function setDomain(domain) {
  state.domain = domain; state.visible = null;
  const d = CONFIG.domains[domain];
  $("domainLabel").textContent = "🌐 " + d.site;
  document.querySelector(".unit-volume").textContent = d.metric ? "cm³" : "in³";
  document.querySelector(".unit-weight").textContent = d.metric ? "g" : "lb";
  $("languagePopup").style.display = "none"; state.rows = []; render(); count();
}

function filters() {
  const v = id => $(id).value;
  return {domain: state.domain, currency: state.currency, category: v("singleChoice-rootCategory"),
          salesFrom: v("numberFrom-SALES_current"), salesTo: v("numberTo-SALES_current"),
          dimensionTo: v("numberTo-packageDimension"), weightTo: v("numberTo-packageWeight"),
          buyBoxTo: v("numberTo-BUY_BOX_SHIPPING_current")};
}

async function finderPage(offset, limit) {
  const r = await fetch("/api/finder?" + new URLSearchParams(Object.assign(filters(), {offset, limit})));
  const body = await r.json(); setTokens(body.tokens);
  if (r.status === 429) throw new Error("quota");
  return body;
}

async function count() {
  const seq = ++state.seq;
  const body = await finderPage(0, 0);
  if (seq === state.seq) $("totalResultsQuery").textContent = body.total.toLocaleString("en-US") + " products";
}

/** Loads the listing page by page; fetchPage(done) answers {rows, count}, count being how far it got. */
async function loadAll(fetchPage, total) {
  const rows = [];
  let done = 0;
  progress("0 / " + total);
  try {
    while (done < total) {
      const page = await fetchPage(done);
      if (!page.count) break;
      rows.push(...page.rows);
      done += page.count;
      progress(done + " / " + total);
    }
  } catch (e) {
    progress(null); popup("Quota exceeded", "Not enough tokens left, please wait for the refill."); return null;
  }
  progress(null);
  return rows;
}

async function submitFinder() {
  closePopup(); state.rows = []; render();
  progress("0 / ?");
  let total;
  try { total = (await finderPage(0, 0)).total; } catch (e) { progress(null); popup("Quota exceeded", "Not enough tokens left."); return; }
  if (total === 0) { progress(null); popup("No results found", "Change the filters and try again."); return; }
  const rows = await loadAll(async done => { const b = await finderPage(done, CHUNK); return {rows: b.rows, count: b.rows.length}; }, total);
  if (rows) { state.rows = rows; render(); }
}

async function submitViewer() {
  closePopup(); state.rows = []; render();
  const file = $("importInputFile").files[0];
  const text = file ? await file.text() : "";
  const asins = [...new Set(text.toUpperCase().split(/[\s,;]+/).filter(a => /^[A-Z0-9]{10}$/.test(a)))];
  const inaccessible = $("includeInaccessibleAsins-checkbox").checked;
  if (!$("asinCh-radio").checked || !asins.length) { popup("Import", "No products found for the given input"); return; }
  const rows = await loadAll(async done => {
    const part = asins.slice(done, done + CHUNK);
    const r = await fetch("/api/viewer", {method: "POST", headers: {"Content-Type": "application/json"},
      body: JSON.stringify({domain: state.domain, currency: state.currency, inaccessible, asins: part, offset: 0, limit: CHUNK})});
    const body = await r.json(); setTokens(body.tokens);
    if (r.status === 429) throw new Error("quota");
    return {rows: body.rows, count: part.length};
  }, asins.length);
  if (rows === null) return;
  if (!rows.length) { popup("Import", "No products found for the given input"); return; }
  state.rows = rows; render();
  const missing = asins.length - rows.filter(r => r.Title).length;
  $("overlayText").textContent = asins.length + " ASINs imported, " + missing + " without data on " + CONFIG.domains[state.domain].site;
  $("shareChartOverlay").style.display = "block";
}

function render() {
  const cols = state.visible || defaults();
  $("columnMenu").innerHTML = CONFIG.headers[state.domain].map(h =>
    '<label><input type="checkbox" class="col-toggle" value="' + h + '"' + (cols.includes(h) ? " checked" : "") + "> " + h + "</label><br>").join("")
    + '<button class="reset-all">Reset all</button>';
  $("rowMenu").innerHTML = ROWS.map(n => '<li class="mdc-list-item" data-rows="' + n + '">' + n + " rows</li>").join("");
  $("gridInfo").textContent = state.rows.length ? state.rows.length + " products" : "";
  const shown = state.rows.slice(0, state.perPage);
  $("gridTable").innerHTML = "<tr>" + cols.map(c => "<th>" + c + "</th>").join("") + "</tr>" + shown.map(r =>
    "<tr>" + cols.map(c => "<td>" + (r[c] || "") + "</td>").join("") + "</tr>").join("");
}

function csvCell(v) { v = v === undefined ? "" : String(v); return /[",\n]/.test(v) ? '"' + v.replace(/"/g, '""') + '"' : v; }

function exportRows() {
  $("exportDialog").style.display = "none";
  if (!state.rows.length) { popup("Export", "No products to export"); return; }
  const cols = $("allCh-radio").checked ? CONFIG.headers[state.domain] : (state.visible || defaults());
  const lines = [cols.map(csvCell).join(",")].concat(state.rows.map(r => cols.map(c => csvCell(r[c])).join(",")));
  const stamp = new Date().toISOString().replace(/[:T]/g, "-").slice(0, 19);
  const name = (state.view === "finder" ? "Product_Finder_" : "Product_Viewer_") + CONFIG.domains[state.domain].name + "_" + stamp + ".csv";
  const a = document.createElement("a");
  a.href = URL.createObjectURL(new Blob([lines.join("\n") + "\n"], {type: "text/csv"}));
  a.download = name; document.body.appendChild(a); a.click(); a.remove();
}

document.addEventListener("click", e => {
  const t = e.target;
  if (t.classList.contains("languageMenuImg")) {
    $("language_domains").style.display = "block"; $("currencies").style.display = "none";
    $("languagePopup").style.display = "block";
  } else if (t.matches("#language_domains span")) { setDomain(t.getAttribute("setting")); }
  else if (t.classList.contains("switch__domain")) { $("language_domains").style.display = "block"; $("currencies").style.display = "none"; }
  else if (t.classList.contains("switch__currency")) { $("language_domains").style.display = "none"; $("currencies").style.display = "block"; }
  else if (t.id === "submitCurrency") {
    const c = document.querySelector("input[name=currency]:checked"); if (c) state.currency = c.value;
    $("languagePopup").style.display = "none"; count();
  }
  else if (t.classList.contains("trigger")) {
    const tool = t.parentElement;
    document.querySelectorAll(".toolbar > div").forEach(d => { if (d !== tool) d.classList.remove("open"); });
    if (tool.classList.contains("tool__export")) { $("exportDialog").style.display = "block"; }
    else tool.classList.toggle("open");
  }
  else if (t.classList.contains("reset-all")) { state.visible = null; t.closest(".open").classList.remove("open"); render(); }
  else if (t.classList.contains("col-toggle")) {
    state.visible = [...document.querySelectorAll(".col-toggle:checked")].map(i => i.value); render();
    document.querySelector(".tool__column").classList.add("open");
  }
  else if (t.classList.contains("mdc-list-item")) { state.perPage = +t.dataset.rows; t.closest(".open").classList.remove("open"); render(); }
  else if (t.id === "exportSubmit") exportRows();
  else if (t.id === "totalResultsQuery") count();
  else if (t.id === "filterSubmit") submitFinder();
  else if (t.id === "importSubmit") submitViewer();
  else if (t.id === "shareChartOverlay-close4") $("shareChartOverlay").style.display = "none";
});
document.addEventListener("input", e => { if (e.target.closest("#finder")) count(); });
document.addEventListener("change", e => { if (e.target.id === "singleChoice-rootCategory") count(); });

$("language_domains").innerHTML = Object.entries(CONFIG.domains).map(([no, d]) =>
  '<span setting="' + no + '">' + d.site + "</span> ").join("");
$("currencyList").innerHTML = CONFIG.currencies.map((c, i) =>
  '<label><input type="radio" name="currency" id="' + i + 'currency-radio" value="' + i + '"' + (i ? "" : " checked") + "> " + c + "</label><br>").join("");
$("singleChoice-rootCategory").innerHTML += CONFIG.categories.map(c => '<option value="' + c.code + '">' + c.name + "</option>").join("");
fetch("/api/state").then(r => r.json()).then(b => setTokens(b.tokens));
window.addEventListener("hashchange", route);
setDomain("1"); route();
</script>
</body></html>
"""
