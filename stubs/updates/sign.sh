#!/usr/bin/env bash
# Stand-in of the update server's signing step: signs FILE with this project's Ed25519 key
# (release-private.key beside this script, its public half is the app's assets/release-public.key)
# and writes the base64 signature to FILE.sig. The stand-in server is a plain static server over the
# folder that holds api/apps/rpi-setup/version.json(.sig) and dl/rpi-setup/VERSION/FILE, e.g.
#   python3 -m http.server --bind 127.0.0.1 8080 --directory DIR
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
key=$(mktemp); trap 'rm -f "$key"' EXIT
{ printf '302e020100300506032b657004220420' | xxd -r -p; base64 -d < "$here/release-private.key"; } > "$key"
openssl pkeyutl -sign -inkey "$key" -keyform DER -rawin -in "$1" | base64 -w0 > "$1.sig"
