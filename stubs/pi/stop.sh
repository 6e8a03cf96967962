#!/usr/bin/env bash
# Stops the stand-in Raspberry Pi's sshd and the stand-in VPN server's.
state=${PI_STATE:-/tmp/rpisetup-pi}
for pid in sshd server-sshd; do [ -f "$state/$pid.pid" ] && kill "$(cat "$state/$pid.pid")" 2>/dev/null; rm -f "$state/$pid.pid"; done
