#!/usr/bin/env bash
# Stops the stand-in Raspberry Pi's sshd and the stand-in VPN server's.
state=${PI_STATE:-/tmp/rpisetup-pi}
pkill -f "sshd -f $state/"; rm -f "$state/sshd.pid" "$state/server-sshd.pid"
