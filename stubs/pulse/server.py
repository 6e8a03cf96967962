#!/usr/bin/env python3
"""Plain stand-in for the RPIPulse service's API (a sign-in service and a server that commands
boards, which is not rebuilt here), for the calls the app's PulseApi makes. Listens on 127.0.0.1.

Usage: server.py PORT USERS.json  (USERS: {"name": {"password", "role", "can_install_rpi",
"can_manage_rpi_network"}}). Paths are under /api. Sign-in and rights stay in force: a wrong
password gets 401, a role other than admin/superadmin/client is shown as such by /users/me/ and
enrollment needs the install right, network requests the network right. Enrollment allocates
10.0.G.N (G 100-254, N 2-254) with an expiry; jobs are kept per key and address. Commanding the
board is not rebuilt: a submitted job counts as applied from the first status query on.
"""
import json, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT, USERS = int(sys.argv[1]), json.load(open(sys.argv[2]))
sessions, enrollments, jobs, profiles, queues = {}, {}, {}, {}, {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body=None, cookie=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        if cookie is not None:
            self.send_header("Set-Cookie", "sessionid=%s; Path=/; HttpOnly; Max-Age=%d" % (cookie, 3600 if cookie else 0))
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        for part in self.headers.get("Cookie", "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "sessionid" and value in sessions:
                return sessions[value], value
        return None, None

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_GET(self): self.route("GET")
    def do_POST(self): self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        path, query = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        if not path.startswith("/api/"):
            return self.send(404, {"detail": "not found"})
        path = path[4:]
        body = self.body() if method == "POST" else {}
        if (method, path) == ("POST", "/auth/login/"):
            account = USERS.get(body.get("username"))
            if not account or account["password"] != body.get("password"):
                return self.send(401, {"detail": "invalid credentials"})
            token = secrets.token_hex(16)
            sessions[token] = body["username"]
            return self.send(200, {"ok": True}, cookie=token)
        name, token = self.user()
        if name is None:
            return self.send(401, {"detail": "not authenticated"})
        account = USERS[name]
        if (method, path) == ("POST", "/auth/logout/"):
            sessions.pop(token, None)
            return self.send(204, cookie="")
        if (method, path) == ("POST", "/auth/refresh/"):
            sessions.pop(token, None)
            fresh = secrets.token_hex(16)
            sessions[fresh] = name
            return self.send(200, {"ok": True}, cookie=fresh)
        if (method, path) == ("GET", "/users/me/"):
            return self.send(200, {"username": name, "role": account["role"],
                                   "can_install_rpi": account.get("can_install_rpi", False),
                                   "can_manage_rpi_network": account.get("can_manage_rpi_network", False)})
        admin = account["role"] in ("admin", "superadmin")
        can_install = admin or (account["role"] == "client" and account.get("can_install_rpi") is True)
        can_network = admin or (account["role"] == "client" and account.get("can_manage_rpi_network") is True)
        if path.startswith("/rpi-setup/") and not can_install:
            return self.send(403, {"detail": "no install right"})
        if (method, path) == ("POST", "/rpi-setup/enrollment/"):
            for e in enrollments.values():
                if e["device_id"] == body.get("device_id") and e["public_key"] != body.get("public_key") and e["expires_at"] > time.time():
                    return self.send(409, {"detail": {"message": "device already reserved with another key"}})
            used = {e["wg_ip"] for e in enrollments.values()}
            ip = next("10.0.%d.%d" % (g, n) for g in range(100, 255) for n in range(2, 255) if "10.0.%d.%d" % (g, n) not in used)
            g, n = int(ip.split(".")[2]), int(ip.split(".")[3])
            token = secrets.token_hex(16)
            enrollments[token] = {"device_id": body["device_id"], "public_key": body["public_key"], "wg_ip": ip,
                                  "expires_at": int(time.time()) + 3600, "request": body}
            return self.send(201, {"token": token, "wg_ip": ip, "expires_at": enrollments[token]["expires_at"],
                                   "profile": {"group_id": g, "node_id": n}})
        if (method, path) == ("POST", "/rpi-setup/enrollment/cancel/"):
            return self.send(204) if enrollments.pop(body.get("token"), None) else self.send(404, {"detail": "no reservation"})
        found = [e for e in enrollments.values()
                 if e["public_key"] == query.get("public_key", body.get("public_key")) and e["wg_ip"] == query.get("wg_ip", body.get("wg_ip"))]
        if (method, path) == ("GET", "/rpi-setup/bootstrap/"):
            if not found:
                return self.send(404, {"detail": "no reservation"})
            return self.send(200, {"address": found[0]["wg_ip"] + "/16", "endpoint": "127.0.0.1:51820",
                                   "server_public_key": "SERVERKEYSTANDIN0000000000000000000000000000=",
                                   "allowed_ips": "10.0.0.0/16, 10.64.0.0/12"})
        if path == "/rpi-setup/jobs/":
            if not found:
                return self.send(404, {"detail": "no reservation"})
            key = (found[0]["public_key"], found[0]["wg_ip"])
            if method == "POST":
                jobs.setdefault(key, {"job_id": len(jobs) + 1, "device_id": found[0]["device_id"], "wg_ip": found[0]["wg_ip"], "status": "queued"})
            if key not in jobs:
                return self.send(404, {"detail": "no job"})
            if method == "GET":
                jobs[key]["status"] = "applied"
            return self.send(200 if method == "GET" else 201, jobs[key])
        parts = path.strip("/").split("/")
        if len(parts) == 3 and parts[0] == "rpi" and parts[2] in ("lan-profile", "virtual-subnets"):
            device = parts[1]
            if parts[2] == "lan-profile":
                return self.send(200, profiles.get(device, {"device_id": device, "mappings": []}))
            if method == "POST":
                if not can_network:
                    return self.send(403, {"detail": "no network right"})
                rows = body.get("rows", [])
                if len(rows) > 16:
                    return self.send(400, {"detail": "too many rows"})
                old = queues.get(device, {"revision": 0})
                for i, row in enumerate(rows):
                    row["virtual_net"] = row.get("virtual_net") or "10.64.%d.0/24" % (old["revision"] * 16 + i + 1)
                queues[device] = {"device_id": device, "revision": old["revision"] + 1, "status": "waiting_access", "rows": rows}
                profiles[device] = {"device_id": device, "mappings": rows}
                return self.send(200, queues[device])
            return self.send(200, queues[device]) if device in queues else self.send(204)
        return self.send(404, {"detail": "not found"})

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
