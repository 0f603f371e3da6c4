"""Stand-in for an OpenAI-compatible chat API: POST /openai/v1/chat/completions, as ChatGPTUtils sends it.

It is no model. It answers the last user message by simple rules on its text (what follows the first 【section】
header, without the headers and the lines about json, when the prompt has such sections; else the lines after the
first one, which holds the instruction), with the word lists of stubs/data/openai-words.json:
- when the prompt asks for JSON, it fills each key of the prompt's JSON template ("key":spec): a choice such as
  Positive|Negative|Neutral by the positive and negative words found; true|false by the key's word list
  (e.g. insult, illegal), or for other keys by whether the subject quoted “...” in the prompt appears in the text;
  a number (an unquoted placeholder such as rate) by how many insult and illegal words the text holds;
  "reason" (any other string) with the words that led there. With response_format json_object the JSON is the
  whole answer, else it comes in a ```json block;
- when the prompt asks for [OK] or [ERROR], it answers [ERROR] with the paragraphs holding insult or illegal words;
- otherwise it answers the text's lines as numbered points.
Usage counts one token per CJK character and per other word.
"""
import json
import re
import time

from sites.util import as_json, load

HOSTS = ()
PREFIX = "/openai"
WORDS = load("openai-words.json")


def tokens(text):
    return len(re.findall(r"[\u4e00-\u9fff]|[A-Za-z0-9_]+", text or ""))


def found(text, kind):
    return [w for w in WORDS[kind] if w in text]


def fill(prompt, text):
    subject = re.search(r"“([^”]+)”", prompt)
    pos, neg = found(text, "positive"), found(text, "negative") + found(text, "insult")
    answer, reasons = {}, []
    for key, quote, spec in re.findall(r'"(\w+)"\s*[:=]\s*("?)([^",}]*)', prompt):
        options = spec.split("|")
        if spec == "true|false":
            if key in WORDS:
                answer[key] = bool(found(text, key))
                reasons.append("%s：%s" % (key, "、".join(found(text, key)) or "无"))
            else:
                answer[key] = bool(subject) and subject.group(1) in text
                reasons.append("%s：%s“%s”" % (key, "提到" if answer[key] else "未提到", subject.group(1) if subject else ""))
        elif len(options) > 1:
            pick = "Negative" if len(neg) > len(pos) else "Positive" if len(pos) > len(neg) else "Neutral"
            answer[key] = pick if pick in options else options[0]
            reasons.append("%s：正面词%s，负面词%s" % (key, "、".join(pos) or "无", "、".join(neg) or "无"))
        elif not quote:
            bad = found(text, "insult") + found(text, "illegal")
            answer[key] = float(len(bad))
            reasons.append("%s：侵权、违法违规词%s" % (key, "、".join(bad) or "无"))
        else:
            answer[key] = None
    for key in answer:
        if answer[key] is None:
            answer[key] = "；".join(reasons) or text.splitlines()[0]
    return answer


def reply(prompt, json_mode):
    lines = [l for l in prompt.splitlines() if l.strip()]
    if "【" in prompt:
        body = re.sub(r"【[^】]*】", "\n", prompt[prompt.index("【"):])
        text = "\n".join(l for l in body.splitlines() if l.strip() and "json" not in l.lower())
    else:
        text = "\n".join(lines[1:]) if len(lines) > 1 else prompt
    if "json" in prompt.lower() and re.search(r'"\w+"\s*[:=]', prompt):
        body = json.dumps(fill(prompt, text), ensure_ascii=False)
        return body if json_mode else "```json\n%s\n```" % body
    if "[OK]" in prompt and "[ERROR]" in prompt:
        bad = {str(i): "[ERROR] " + "、".join(found(l, "insult") + found(l, "illegal"))
               for i, l in enumerate(lines[1:]) if found(l, "insult") + found(l, "illegal")}
        return "[ERROR] " + json.dumps(bad, ensure_ascii=False) if bad else "[OK]"
    return "\n".join("%d. %s" % (i + 1, l.strip()) for i, l in enumerate(text.splitlines()) if l.strip())


def handle(req):
    if req.method != "POST" or req.path != "/v1/chat/completions":
        return as_json({"error": {"message": "no such endpoint: " + req.path}}, 404)
    body = req.json()
    messages = body.get("messages") or []
    users = [m.get("content") or "" for m in messages if m.get("role") == "user"]
    if not users:
        return as_json({"error": {"message": "messages must hold a user message"}}, 400)
    json_mode = (body.get("response_format") or {}).get("type") == "json_object"
    content = reply(users[-1], json_mode)
    prompt_tokens = sum(tokens(m.get("content")) for m in messages)
    return as_json({
        "id": "chatcmpl-%d" % time.time_ns(), "object": "chat.completion", "created": int(time.time()),
        "model": body.get("model"),
        "choices": [{"index": 0, "message": {"role": "assistant", "content": content}, "finish_reason": "stop"}],
        "usage": {"prompt_tokens": prompt_tokens, "completion_tokens": tokens(content),
                  "total_tokens": prompt_tokens + tokens(content)},
    })
