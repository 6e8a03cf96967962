#!/usr/bin/env python3
# Plain stand-in for the digital paper's UDP relay (main.py), another program's file bundled by the
# app. It forwards nothing: it answers the app's control commands on UDP 127.0.0.1 from its own
# state (port pairs, remote and local addresses, multicast group, per-interface IPs and MAC, pause),
# kept in RELAY_CONFIG (default relay.config.json beside the relay folder).
import json, os, random, socket, sys

RELAY_VERSION = "2.0-stand-in"
HERE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CONFIG = os.environ.get("RELAY_CONFIG", os.path.join(HERE, "relay.config.json"))
PORT = int(os.environ.get("RELAY_CONTROL_PORT", sys.argv[1] if len(sys.argv) > 1 else 5199))
state = {"pairs": [[2402, 2402]], "remote": "", "local": "auto", "mcast": "224.0.0.1", "ips": {}, "mac": {}}
if os.path.exists(CONFIG):
    state.update(json.load(open(CONFIG)))
paused, verbose = False, False

def pair_text(p):
    return str(p[0]) if p[0] == p[1] else "%d:%d" % (p[0], p[1])

def parse_pairs(tokens):
    out = []
    for t in tokens:
        a, _, b = t.partition(":")
        listen, forward = int(a), int(b or a)
        if not (0 < listen < 65536 and 0 < forward < 65536):
            raise ValueError(t)
        out.append([listen, forward])
    return out

def set_pairs(pairs, replace):
    table = {} if replace else {p[0]: p[1] for p in state["pairs"]}
    table.update({p[0]: p[1] for p in pairs})
    state["pairs"] = [[k, v] for k, v in table.items()]
    return "OK: " + " ".join(pair_text(p) for p in state["pairs"])

def ifaces():
    return sorted(n for n in os.listdir("/sys/class/net") if n != "lo")

def handle(line):
    global paused, verbose
    words = line.split()
    cmd, args = words[0].lower(), words[1:]
    iface = (ifaces() or ["eth0"])[0]
    if cmd in ("ips", "mac") and args and args[0] in ifaces():
        iface = args.pop(0)
    if cmd == "status":
        return "\n".join(["version " + RELAY_VERSION, "paused " + ("yes" if paused else "no"),
                          "ports " + " ".join(pair_text(p) for p in state["pairs"]),
                          "remote " + (state["remote"] or "-"), "local " + state["local"], "mcast " + state["mcast"]])
    if cmd == "ports":
        return " ".join(pair_text(p) for p in state["pairs"])
    if cmd in ("set-ports", "add"):
        return set_pairs(parse_pairs(args), cmd == "set-ports")
    if cmd == "port" and len(args) == 2:
        return set_pairs(parse_pairs([args[0] + ":" + args[1]]), False)
    if cmd == "del" and args:
        state["pairs"] = [p for p in state["pairs"] if str(p[0]) != args[0]]
        return "OK: " + " ".join(pair_text(p) for p in state["pairs"])
    if cmd in ("remote", "local", "mcast"):
        if args:
            state[cmd] = args[0]
        return state[cmd]
    if cmd == "ips":
        if args:
            state["ips"][iface] = args
        return "%s: %s" % (iface, " ".join(state["ips"].get(iface, [])) or "dhcp")
    if cmd == "mac":
        if args == ["gen"]:
            args = ["02:" + ":".join("%02x" % random.randrange(256) for _ in range(5))]
        if args:
            state["mac"][iface] = args[0]
        return "%s: %s" % (iface, state["mac"].get(iface, "auto"))
    if cmd == "ifaces":
        return " ".join(ifaces())
    if cmd == "version":
        return RELAY_VERSION
    if cmd in ("pause", "resume"):
        paused = cmd == "pause"
        return "OK: " + ("пауза" if paused else "продолжено")
    if cmd == "verbose" and args:
        verbose = args[0] == "on"
        return "OK: verbose " + args[0]
    if cmd == "save":
        json.dump(state, open(CONFIG, "w"))
        return "OK: сохранено в " + CONFIG
    if cmd in ("reload", "restart", "reboot"):
        return "OK: " + cmd + " (stand-in: nothing restarts)"
    if cmd == "paths":
        return "config " + CONFIG + "\nscripts " + os.environ.get("RELAY_SCRIPTS_DIR", os.path.join(HERE, "relay"))
    if cmd == "help":
        return "status ports port add del set-ports mcast remote local ips mac ifaces version pause resume verbose reload save restart reboot paths"
    return "ERROR: неизвестная команда: " + cmd

sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind(("127.0.0.1", PORT))
while True:
    data, peer = sock.recvfrom(65535)
    try:
        reply = handle(data.decode("utf-8").strip())
    except (ValueError, IndexError) as e:
        reply = "ERROR: ошибка в команде: %s" % e
    sock.sendto(reply.encode("utf-8"), peer)
