#!/bin/bash
# Plain stand-in for the Pi-side VPN client installer (vpn_client.bash), another program's file bundled by the app.
echo "vpn_client.bash stand-in: $*"
