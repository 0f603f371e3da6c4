"""Helpers the stand-in's site modules share."""
import json
import os

DATA = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "data")


def html(body, status=200):
    return status, {"Content-Type": "text/html; charset=utf-8"}, body


def as_json(obj, status=200):
    return status, {"Content-Type": "application/json; charset=utf-8"}, json.dumps(obj, ensure_ascii=False)


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f) if name.endswith(".json") else f.read()


def cookies(req):
    """The request's cookies by name."""
    return dict(p.strip().split("=", 1) for p in (req.headers.get("Cookie") or "").split(";") if "=" in p)
