#!/bin/bash
# Plain stand-in for the vrx33 receiver panel's installer, another program's file bundled by the app:
# it installs vrx33-web.service (with the app's drop-in) and starts it; it switches no GPIO.
set -e
dir=$(cd "$(dirname "$0")/.." && pwd)
sed "s#@DIR@#$dir#g" "$dir/deploy/vrx33-web.service" > /etc/systemd/system/vrx33-web.service
systemctl daemon-reload
systemctl enable vrx33-web.service
systemctl restart vrx33-web.service
echo "vrx33-web.service установлен"
