"""Stand-in for Sina yuqing (public-opinion monitor, yuqing.sina.com), as POFeedCrawler drives it.

Not the real service. Built from stubs/data/sina_yuqing.json (users, topics or "schemes", feeds with comments and
their authors over several days):
- /staticweb/ is a one-page app routed by the hash: without a session cookie it is the sign-in form
  (.login-form, .register-btn); signed in, #/yqmonitor/index/yqpage/yqlist?tid=N shows the user, the topic tree
  (cdk-virtual-scroll-viewport nz-tree-node, the current one holding .act; a click opens the topic in a new window),
  the time range (a custom range with two nz-date-picker boxes and a calendar), the filters (result mode, type,
  order) and the paged result list, and #/yqmonitor/create?tid= the create-topic form;
- POST /staticweb/login signs in; POST /staticweb/api/createTopic adds a topic (kept while the stand-in runs);
- POST /staticweb/api/getSearchList returns the page of the topic's feeds that match its keywords, the range and
  the filters: {"code": 200, "data": {"icontentCommonNetList": [...], "total", "page", "pageSize"}}; matches are
  marked with <em>, the pager stops at 100 pages.
"""
import html as htmllib
import json
import re
import secrets
import threading
import urllib.parse

from sites import util

HOSTS = ("yuqing.sina.com",)
PREFIX = None

DATA = util.load("sina_yuqing.json")
TOPICS = list(DATA["topics"])
SESSIONS = {}
LOCK = threading.Lock()
PAGE_SIZE = 10
MAX_PAGES = 100


def user_of(req):
    return SESSIONS.get(util.cookies(req).get("yq_session"))


def handle(req):
    user = user_of(req)
    if req.path in ("/staticweb", "/staticweb/"):
        return util.html(APP.replace("__USER__", htmllib.escape(user["nick"] + "（" + user["name"] + "）")) if user else LOGIN)
    if req.path == "/staticweb/login" and req.method == "POST":
        form = req.form()
        for u in DATA["users"]:
            if u["name"] == form.get("username") and u["password"] == form.get("password"):
                token = secrets.token_hex(16)
                SESSIONS[token] = u
                return 302, {"Location": "/staticweb/#/yqmonitor/index/yqpage/yqlist?tid=",
                             "Set-Cookie": "yq_session=%s; Path=/; Max-Age=2592000" % token}, b""
        return util.html(LOGIN.replace("<!--error-->", '<p class="error">用户名或密码错误</p>'), 200)
    if req.path == "/staticweb/logout":
        return 302, {"Location": "/staticweb/", "Set-Cookie": "yq_session=; Path=/; Max-Age=0"}, b""
    if not req.path.startswith("/staticweb/api/"):
        return util.html("<exception>404</exception>", 404)
    if not user:
        return util.as_json({"code": 401, "msg": "请先登录"}, 401)
    if req.path == "/staticweb/api/topics":
        return util.as_json({"code": 200, "data": TOPICS})
    if req.path == "/staticweb/api/createTopic" and req.method == "POST":
        return create_topic(req.json())
    if req.path == "/staticweb/api/getSearchList" and req.method == "POST":
        return search(req.json())
    return util.as_json({"code": 404, "msg": "no such api"}, 404)


def create_topic(body):
    name, keywords = (body.get("name") or "").strip(), (body.get("keywords") or "").strip()
    if not name or not keywords:
        return util.as_json({"code": 400, "msg": "方案名称和关键词不能为空"})
    with LOCK:
        if any(t["name"] == name for t in TOPICS):
            return util.as_json({"code": 400, "msg": "方案名称已存在"})
        topic = {"id": max(t["id"] for t in TOPICS) + 1, "name": name, "keywords": keywords,
                 "fullText": bool(body.get("fullText"))}
        TOPICS.append(topic)
    return util.as_json({"code": 200, "data": topic})


def search(body):
    topic = next((t for t in TOPICS if str(t["id"]) == str(body.get("tid"))), None)
    if topic is None:
        return util.as_json({"code": 400, "msg": "方案不存在"})
    words = [w for w in re.split(r"[\s|,，]+", topic["keywords"]) if w]
    start, end = body.get("startTime") or "", body.get("endTime") or "9999"
    kind = body.get("infoType") or "全部"
    rows = []
    for feed in DATA["feeds"]:
        text = feed["title"] + (feed["content"] if topic["fullText"] else "")
        if not any(w in text for w in words) or not start <= feed["published"] <= end:
            continue
        comment = bool(feed["commentPojoText"])
        if kind == "评论" and not comment or kind == "视频" and not feed["videoUrl"] \
                or kind == "新闻" and (comment or feed["originType"] != "xw") \
                or kind == "微博" and (comment or feed["originType"] != "wb"):
            continue
        rows.append(feed)
    rows.sort(key=lambda f: f["published"], reverse=body.get("sort") != "asc")
    if body.get("resultMode") == "精简信息":  # one row per title: comments fold into their feed
        seen, kept = set(), []
        for feed in rows:
            title = feed["title"].removeprefix("评论：")
            if title not in seen:
                seen.add(title)
                kept.append(feed)
        rows = kept
    total = min(len(rows), PAGE_SIZE * MAX_PAGES)
    page = max(1, int(body.get("page") or 1))
    marked = [dict(f, title=mark(f["title"], words), content=mark(f["content"], words))
              for f in rows[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]]
    return util.as_json({"code": 200, "data": {"icontentCommonNetList": marked, "total": total, "page": page,
                                               "pageSize": PAGE_SIZE}})


def mark(text, words):
    return re.sub("|".join(re.escape(w) for w in words), lambda m: "<em>" + m.group() + "</em>", text)


LOGIN = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>新浪舆情通 - 登录</title></head>
<body style="font-family:sans-serif"><h2>新浪舆情通</h2>
<form class="login-form" method="post" action="/staticweb/login"><!--error-->
<p><input name="username" placeholder="用户名" autofocus></p><p><input name="password" type="password" placeholder="密码"></p>
<p><button type="submit">登录</button> <a class="register-btn" href="#">注册</a></p></form></body></html>"""

APP = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>新浪舆情通</title><style>
body{font-family:sans-serif;margin:0} .header{background:#1d3f72;color:#fff;padding:8px 16px}
.layout{display:flex} .sider{width:220px;border-right:1px solid #ddd;padding:8px;min-height:600px}
nz-tree-node{display:block;padding:6px;cursor:pointer} nz-tree-node .act{color:#fff;background:#1890ff;padding:0 4px}
#main{flex:1;padding:8px 16px} yqt-app-condition-setting-item{display:block;margin:6px 0}
.ant-radio-button-wrapper{display:inline-block;border:1px solid #ccc;padding:2px 8px;margin:2px;cursor:pointer}
.ant-radio-button-wrapper-checked{border-color:#1890ff;color:#1890ff}
.cdk-overlay-connected-position-bounding-box,.ant-picker-dropdown{position:absolute;background:#fff;border:1px solid #999;padding:8px;z-index:10}
.cdk-overlay-connected-position-bounding-box{top:60px;left:760px} .ant-picker-dropdown{top:110px;left:760px;z-index:20}
.ant-picker-cell{padding:2px 6px;cursor:pointer;color:#bbb} .ant-picker-cell-in-view{color:#000}
.ant-picker-cell-selected{background:#1890ff;color:#fff} .list-item{border-bottom:1px solid #eee;padding:6px 0}
.list-item em{color:red;font-style:normal} .meta{color:#888;font-size:12px} .ant-pagination li{display:inline-block;margin:0 6px}
.ant-pagination-disabled a{color:#ccc} .create_btn{display:inline-block;border:1px solid #1890ff;padding:20px;margin:8px;cursor:pointer}
.textarea_senior>div,.textarea_normal>div{border:1px solid #ccc;min-height:60px;width:480px}
</style></head><body>
<div class="header">新浪舆情通 <span class="user-info">当前用户：__USER__</span> <a style="color:#fff" href="/staticweb/logout">退出</a></div>
<div class="layout"><div class="sider"><a href="#/yqmonitor/create?tid=">+ 新建方案</a>
<cdk-virtual-scroll-viewport id="tree"></cdk-virtual-scroll-viewport></div><div id="main"></div></div>
<div class="cdk-overlay-container">
<div class="cdk-overlay-connected-position-bounding-box" id="rangeBox" style="display:none">
 <nz-date-picker data-i="0"><input placeholder="开始日期" readonly></nz-date-picker> 至
 <nz-date-picker data-i="1"><input placeholder="结束日期" readonly></nz-date-picker>
 <button class="ant-btn ant-btn-primary" id="rangeOk">确定</button></div>
<div class="ant-picker-dropdown" id="picker" style="display:none"></div></div>
<script>
let topics = [], tid = '', S = {};
const $ = s => document.querySelector(s);
const pad = n => String(n).padStart(2, '0');
const fmt = d => d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate());
async function api(path, body) {
  const r = await fetch('/staticweb/api/' + path, body ? {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)} : {});
  return r.json();
}
function route() {
  const hash = location.hash || '#/yqmonitor/index/yqpage/yqlist?tid=';
  tid = new URLSearchParams(hash.split('?')[1] || '').get('tid') || '';
  api('topics').then(r => { topics = r.data; if (!tid && topics.length) tid = String(topics[0].id); tree();
    if (hash.startsWith('#/yqmonitor/create')) createPage(); else listPage(); });
}
function tree() {
  $('#tree').innerHTML = topics.map(t => '<nz-tree-node data-tid="' + t.id + '"><span>' + t.name + '</span>'
    + (String(t.id) === tid && !location.hash.startsWith('#/yqmonitor/create') ? ' <span class="act">当前</span>' : '') + '</nz-tree-node>').join('');
  document.querySelectorAll('nz-tree-node').forEach(n => n.onclick = () =>
    window.open('/staticweb/#/yqmonitor/index/yqpage/yqlist?tid=' + n.dataset.tid));
}
function radios(label, key, options) {
  return '<yqt-app-condition-setting-item><b>' + label + '：</b>' + options.map(o => '<label class="ant-radio-button-wrapper'
    + (S[key] === o ? ' ant-radio-button-wrapper-checked' : '') + '" data-key="' + key + '" data-v="' + o + '">'
    + (o === '自定义' && S.custom ? '自定义 ' + S.custom : o) + '</label>').join('') + '</yqt-app-condition-setting-item>';
}
function listPage() {
  const t = topics.find(t => String(t.id) === tid);
  S = {time: '近7天', mode: '精简信息', type: '新闻', sort: '相关度', page: 1, range: null, custom: '', picks: ['', '']};
  $('#main').innerHTML = '<h3>' + (t ? t.name : '') + '</h3><div id="cond"></div>'
    + '<div class="pt15"><button class="ant-btn ant-btn-primary" id="load">查询</button></div><div id="list">请设置条件后点击查询</div><div id="pager"></div>';
  cond();
  $('#load').onclick = () => { S.page = 1; load(); };
}
function cond() {
  $('#cond').innerHTML = radios('时间范围', 'time', ['24小时', '今天', '近7天', '自定义']) + radios('结果呈现', 'mode', ['全部信息', '精简信息'])
    + radios('信息类型', 'type', ['全部', '新闻', '微博', '视频', '评论']) + radios('信息排序', 'sort', ['时间降序', '时间升序', '相关度']);
  document.querySelectorAll('#cond .ant-radio-button-wrapper').forEach(e => e.onclick = () => {
    if (e.dataset.v === '自定义') { $('#rangeBox').style.display = 'block'; return; }
    S[e.dataset.key] = e.dataset.v; check(e.dataset.key); });
}
function check(key) {
  document.querySelectorAll('#cond [data-key=' + key + ']').forEach(e =>
    e.classList.toggle('ant-radio-button-wrapper-checked', S[key] === e.dataset.v));
}
function range() {
  const now = new Date();
  if (S.time === '自定义' && S.range) return S.range;
  const from = new Date(now - (S.time === '近7天' ? 7 : 1) * 86400000);
  if (S.time === '今天') return [fmt(now) + ' 00:00:00', fmt(now) + ' 23:59:59'];
  return [fmt(from) + ' ' + now.toTimeString().slice(0, 8), fmt(now) + ' ' + now.toTimeString().slice(0, 8)];
}
async function load() {
  const [startTime, endTime] = range();
  const r = await api('getSearchList', {tid, startTime, endTime, page: S.page, resultMode: S.mode, infoType: S.type,
    sort: S.sort === '时间升序' ? 'asc' : 'desc'});
  const d = r.data || {icontentCommonNetList: [], total: 0, pageSize: 10};
  $('#list').innerHTML = '<p>共 ' + d.total + ' 条</p>' + d.icontentCommonNetList.map(f => '<div class="list-item"><div>' + f.title
    + '</div><div class="meta">' + f.captureWebsiteNew + ' · ' + f.author + ' · ' + f.published + '</div><div>' + f.content + '</div></div>').join('');
  const pages = Math.ceil(d.total / d.pageSize);
  $('#pager').innerHTML = pages ? '<ul class="ant-pagination ant-pagination-simple"><li class="ant-pagination-prev' + (S.page <= 1 ? ' ant-pagination-disabled' : '')
    + '"><a>‹</a></li><li class="ant-pagination-simple-pager" title="' + S.page + '/' + pages + '">' + S.page + ' / ' + pages
    + '</li><li class="ant-pagination-next' + (S.page >= pages ? ' ant-pagination-disabled' : '') + '"><a>›</a></li></ul>' : '';
  if (pages) {
    $('.ant-pagination-next a').onclick = () => { if (S.page < pages) { S.page++; load(); } };
    $('.ant-pagination-prev a').onclick = () => { if (S.page > 1) { S.page--; load(); } };
  }
}
let P = {i: 0, y: 0, m: 0, day: 0};
document.querySelectorAll('nz-date-picker input').forEach((input, i) => input.onclick = () => {
  const v = S.picks[i] || fmt(new Date());
  P = {i, y: +v.slice(0, 4), m: +v.slice(5, 7), day: S.picks[i] ? +v.slice(8, 10) : 0}; calendar();
  $('#picker').style.display = 'block'; });
function calendar() {
  const first = new Date(P.y, P.m - 1, 1), days = new Date(P.y, P.m, 0).getDate(), lead = first.getDay();
  const prevDays = new Date(P.y, P.m - 1, 0).getDate();
  let cells = '';
  for (let k = 0; k < 42; k++) {
    const d = k - lead + 1, inView = d >= 1 && d <= days;
    const shown = inView ? d : d < 1 ? prevDays + d : d - days;
    cells += (k % 7 ? '' : '<tr>') + '<td class="ant-picker-cell' + (inView ? ' ant-picker-cell-in-view' : '')
      + (inView && d === P.day ? ' ant-picker-cell-selected' : '') + '"' + (inView ? ' data-d="' + d + '"' : '') + '>' + shown + '</td>';
  }
  $('#picker').innerHTML = '<div class="ant-picker-header"><button class="ant-picker-header-prev-btn">‹</button> '
    + '<button class="ant-picker-header-year-btn">' + P.y + '年</button><button class="ant-picker-header-month-btn">' + P.m + '月</button> '
    + '<button class="ant-picker-header-next-btn">›</button></div><table class="ant-picker-content">' + cells + '</table>'
    + '<div class="ant-picker-ok"><button class="ant-btn ant-btn-primary ant-btn-sm">确定</button></div>';
  $('.ant-picker-header-prev-btn').onclick = () => { P.m--; if (!P.m) { P.m = 12; P.y--; } P.day = 0; calendar(); };
  $('.ant-picker-header-next-btn').onclick = () => { P.m++; if (P.m > 12) { P.m = 1; P.y++; } P.day = 0; calendar(); };
  document.querySelectorAll('.ant-picker-cell-in-view').forEach(c => c.onclick = () => { P.day = +c.dataset.d; calendar(); });
  $('.ant-picker-ok button').onclick = () => {
    if (!P.day) return;
    S.picks[P.i] = P.y + '-' + pad(P.m) + '-' + pad(P.day);
    document.querySelectorAll('nz-date-picker input')[P.i].value = S.picks[P.i];
    $('#picker').style.display = 'none'; };
}
$('#rangeOk').onclick = () => {
  if (!S.picks[0] || !S.picks[1] || S.picks[0] > S.picks[1]) { alert('请选择正确的开始和结束日期'); return; }
  S.range = [S.picks[0] + ' 00:00:00', S.picks[1] + ' 23:59:59'];
  S.custom = S.range.map(t => t.slice(5)).join(' ~ '); S.time = '自定义';
  $('#cond [data-v=自定义]').textContent = '自定义 ' + S.custom; check('time');
  $('#rangeBox').style.display = 'none'; };
let C = {};
function createPage() {
  C = {step: 0, mode: '', fullText: false};
  $('#main').innerHTML = '<h3>新建方案</h3><div id="create"><div class="create_btn" data-m="normal">普通方案</div>'
    + '<div class="create_btn" data-m="senior">高级方案</div></div>';
  document.querySelectorAll('.create_btn').forEach(b => b.onclick = () => { C.mode = b.dataset.m; step1(); });
}
function step1() {
  $('#create').innerHTML = '<p>方案名称：<input placeholder="请输入方案名称"></p><p>关键词（空格或 | 分隔）：</p>'
    + '<div class="textarea_' + C.mode + '"><div contenteditable="true"></div></div><div class="creat-footer"><button class="ant-btn ant-btn-primary">下一步</button></div>';
  $('.creat-footer>button').onclick = () => {
    C.name = $('input[placeholder=请输入方案名称]').value.trim(); C.keywords = $('.textarea_' + C.mode + '>div').innerText.trim();
    if (!C.name || !C.keywords) { alert('方案名称和关键词不能为空'); return; }
    step2(); };
}
function step2() {
  $('#create').innerHTML = '<p>精准筛选</p><div class="precise_tab_1">匹配范围：标题</div><div class="precise_tab_2"><label>'
    + '<input type="checkbox" class="ant-checkbox-input"> 全文匹配（标题和正文）</label></div>'
    + '<div class="precise_tab_center"><button class="ant-btn ant-btn-primary">应用</button> <span id="applied"></span></div>'
    + '<div class="creat-footer"><button class="ant-btn ant-btn-primary">保存方案</button></div>';
  $('.precise_tab_center button').onclick = () => { C.fullText = $('.precise_tab_2 .ant-checkbox-input').checked;
    $('#applied').textContent = C.fullText ? '已应用：全文匹配' : '已应用：标题匹配'; };
  $('.creat-footer button').onclick = async () => {
    const r = await api('createTopic', {name: C.name, keywords: C.keywords, fullText: C.fullText});
    if (r.code !== 200) { $('#create').insertAdjacentHTML('beforeend', '<p class="error">' + r.msg + '</p>'); return; }
    $('#create').innerHTML = '<div class="ant-result"><h3>方案创建成功：' + r.data.name + '</h3><div class="ant-result-extra">'
      + '<a class="ant-btn" href="#/yqmonitor/index/yqpage/yqlist?tid=' + r.data.id + '">查看方案</a></div></div>'; };
}
window.addEventListener('hashchange', route);
route();
</script></body></html>"""
