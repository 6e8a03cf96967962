#!/bin/bash
# Plain stand-in for the analog viewer's installer, another program's file bundled by the app:
# it writes mediamtx-viewer.service from the template beside it and starts it.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
sed "s#@DIR@#$dir#g" "$dir/systemd/mediamtx-viewer.service.in" > /etc/systemd/system/mediamtx-viewer.service
systemctl daemon-reload
systemctl enable mediamtx-viewer.service
systemctl restart mediamtx-viewer.service
echo "mediamtx-viewer.service установлен"
