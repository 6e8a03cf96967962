#!/bin/bash
# Plain stand-in for the per-Pi VPN server installer (vpn_server_instance.bash), another program's
# file bundled by the app: it starts no container; it leaves what the app reads next in
# /etc/wireguard/paperN: the instance's key pair, wg0.conf (10.N.0.1/24, port+N) and add-peer.sh.
set -e
instance=1 port=51820
while [ $# -gt 0 ]; do case "$1" in --instance) instance=$2; shift ;; --port) port=$2; shift ;; esac; shift; done
dir=/etc/wireguard/paper$instance address=10.$instance.0.1/24 port=$((port + instance)) mode=instance
mkdir -p "$dir"; umask 077
[ -f "$dir/server_private.key" ] || wg genkey > "$dir/server_private.key"
wg pubkey < "$dir/server_private.key" > "$dir/server_public.key"
[ -f "$dir/wg0.conf" ] || printf '[Interface]\nAddress = %s\nListenPort = %s\nPrivateKey = %s\n' "$address" "$port" "$(cat "$dir/server_private.key")" > "$dir/wg0.conf"
cat > "$dir/add-peer.sh" <<'PEER'
#!/bin/bash
# add-peer.sh PUBLIC_KEY ALLOWED_IPS COMMENT: adds the peer to wg0.conf beside it, or replaces its allowed IPs.
python3 - "$(dirname "$0")/wg0.conf" "$@" <<'PY'
import sys
conf, key, allowed, comment = sys.argv[1:5]
blocks = open(conf).read().split('\n[Peer]')
blocks = [blocks[0]] + [b for b in blocks[1:] if 'PublicKey = ' + key + '\n' not in b]
blocks.append('\n# %s\nPublicKey = %s\nAllowedIPs = %s\n' % (comment, key, allowed))
open(conf, 'w').write('\n[Peer]'.join(blocks))
print('Пир добавлен: %s %s' % (comment, allowed))
PY
PEER
chmod 700 "$dir/add-peer.sh"
echo "VPN-сервер ($mode) готов, порт $port"
