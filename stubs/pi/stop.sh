#!/usr/bin/env bash
# Stops the stand-in Raspberry Pi's sshd.
state=${PI_STATE:-/tmp/rpisetup-pi}
[ -f "$state/sshd.pid" ] && kill "$(cat "$state/sshd.pid")" 2>/dev/null; rm -f "$state/sshd.pid"
