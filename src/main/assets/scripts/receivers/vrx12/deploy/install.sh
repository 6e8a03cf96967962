#!/bin/bash
# Plain stand-in for the vrx12 receiver panel's installer, another program's file bundled by the app:
# it installs vrx12-web.service (with the app's drop-in) and starts it; it switches no GPIO.
set -e
dir=$(cd "$(dirname "$0")/.." && pwd)
sed "s#@DIR@#$dir#g" "$dir/deploy/vrx12-web.service" > /etc/systemd/system/vrx12-web.service
systemctl daemon-reload
systemctl enable vrx12-web.service
systemctl restart vrx12-web.service
echo "vrx12-web.service установлен"
