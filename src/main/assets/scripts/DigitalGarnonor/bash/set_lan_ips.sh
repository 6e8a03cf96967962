#!/bin/bash
# Plain stand-in for the digital paper's set_lan_ips.sh, another program's file bundled by the app.
# set_lan_ips.sh DEVICE ADDRESS...: keeps the LAN's static addresses for the next boot beside itself.
set -e
dev=$1; shift
printf '%s\n' "$@" > "$(dirname "$0")/lan_ips.$dev"
echo "Статические адреса $dev: $*"
