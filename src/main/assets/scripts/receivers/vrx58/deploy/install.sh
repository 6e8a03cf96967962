#!/bin/bash
# Plain stand-in for the vrx58 receiver panel's installer, another program's file bundled by the app:
# it installs vrx58-web.service (with the app's drop-in) and starts it; it switches no GPIO.
set -e
dir=$(cd "$(dirname "$0")/.." && pwd)
sed "s#@DIR@#$dir#g" "$dir/deploy/vrx58-web.service" > /etc/systemd/system/vrx58-web.service
systemctl daemon-reload
systemctl enable vrx58-web.service
systemctl restart vrx58-web.service
echo "vrx58-web.service установлен"
