#!/usr/bin/env python3
"""Stand-in for a Forgejo server's HTTP API, for the calls the app's ForgejoClient makes.

Serves a folder as repositories: ROOT/OWNER/REPO/BRANCH/... is the tree of BRANCH. A file
ROOT/OWNER/REPO/.token makes the repository private: without a token 401, with another token 403.
Calls: GET /api/v1/repos/search, /api/v1/user/repos (the token's repositories),
/api/v1/repos/OWNER/REPO/git/trees/BRANCH?recursive=true, /api/v1/repos/OWNER/REPO/raw/PATH?ref=BRANCH.
Listens on 127.0.0.1 only. Usage: server.py PORT ROOT
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PORT, ROOT = int(sys.argv[1]), os.path.abspath(sys.argv[2])


def repos():
    for owner in sorted(os.listdir(ROOT)):
        for repo in sorted(os.listdir(os.path.join(ROOT, owner))):
            path = os.path.join(ROOT, owner, repo)
            token = open(os.path.join(path, ".token")).read().strip() if os.path.exists(os.path.join(path, ".token")) else None
            yield owner + "/" + repo, path, token


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        parts = [unquote(p) for p in url.path.split("/") if p]
        auth = self.headers.get("Authorization", "")
        token = auth[6:].strip() if auth.startswith("token ") else None
        if parts == ["api", "v1", "repos", "search"]:
            return self.reply(200, {"ok": True, "data": [{"full_name": n} for n, _, t in repos() if t is None]})
        if parts == ["api", "v1", "user", "repos"]:
            mine = [{"full_name": n} for n, _, t in repos() if t is not None and t == token]
            return self.reply(200, mine) if mine else self.reply(401, {"message": "token is required"})
        if len(parts) < 6 or parts[:3] != ["api", "v1", "repos"]:
            return self.reply(404, {"message": "not found"})
        name = parts[3] + "/" + parts[4]
        found = [(p, t) for n, p, t in repos() if n == name]
        if not found:
            return self.reply(404, {"message": "repository not found"})
        repo, secret = found[0]
        if secret is not None and token is None:
            return self.reply(401, {"message": "unauthorized"})
        if secret is not None and token != secret:
            return self.reply(403, {"message": "forbidden"})
        if parts[5:7] == ["git", "trees"] and len(parts) == 8:
            branch = os.path.join(repo, parts[7])
            if parts[7].startswith(".") or not os.path.isdir(branch):
                return self.reply(404, {"message": "branch not found"})
            tree = []
            for top, dirs, files in os.walk(branch):
                dirs.sort()
                for d in dirs:
                    tree.append({"path": os.path.relpath(os.path.join(top, d), branch), "type": "tree", "size": 0})
                for f in sorted(files):
                    full = os.path.join(top, f)
                    tree.append({"path": os.path.relpath(full, branch), "type": "blob", "size": os.path.getsize(full)})
            return self.reply(200, {"sha": parts[7], "tree": tree, "truncated": False})
        if parts[5] == "raw":
            ref = query.get("ref", [""])[0]
            base = os.path.realpath(os.path.join(repo, ref))
            full = os.path.realpath(os.path.join(base, *parts[6:]))
            if ref.startswith(".") or not full.startswith(base + os.sep) or not os.path.isfile(full):
                return self.reply(404, {"message": "file not found"})
            return self.reply(200, open(full, "rb").read(), "application/octet-stream")
        return self.reply(404, {"message": "not found"})

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
