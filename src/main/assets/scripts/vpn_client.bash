#!/bin/bash
# Plain stand-in for the Pi-side VPN client installer (vpn_client.bash), another program's file
# bundled by the app. It registers nothing on the server (the server's key is not fetched): it takes
# the arguments the app passes and leaves what the app reads next: the client key pair, wg0.conf
# (Address, and in virtual-IP mode the LAN's PostUp FORWARD and NETMAP lines) and the LAN's static
# addresses, then brings wg0 up.
set -e
type=rpi internet=eth1 mode=virtual ns=group-node instance=1 node= group=0 server= port=51820
subnets=192.168.1.0/24,192.168.13.0/24,192.168.15.0/24,192.168.14.0/24 newkeys=0
while [ $# -gt 0 ]; do
  case "$1" in
    --server-ip) server=$2; shift ;; --type) type=$2; shift ;; --internet-iface) internet=$2; shift ;;
    --lan-mode) mode=$2; shift ;; --virtual-ns) ns=$2; shift ;; --instance) instance=$2; shift ;;
    --node-id) node=$2; shift ;; --group-id) group=$2; shift ;; --subnets) subnets=$2; shift ;;
    --server-port) port=$2; shift ;; --force-new-keys) newkeys=1 ;;
    --node-and-group-id) node=2; group=1; echo "Автоматически выделен адрес 10.0.$group.$node" ;;
    --server-pass|--server-key|--server-user|--lan-mac|--lan-supernet|--wireguard-key-id) shift ;;
  esac
  shift
done
[ -n "$server" ] || { echo "--server-ip обязателен" >&2; exit 2; }
mkdir -p /etc/wireguard; umask 077
{ [ $newkeys = 0 ] && [ -f /etc/wireguard/client_private.key ]; } || wg genkey > /etc/wireguard/client_private.key
wg pubkey < /etc/wireguard/client_private.key > /etc/wireguard/client_public.key
if [ "$mode" = server-per-pi ]; then address=10.$instance.0.2/24; port=$((port + instance)); else address=10.0.$group.$node/16; fi
conf="[Interface]
PrivateKey = $(cat /etc/wireguard/client_private.key)
Address = $address"
# The LAN: eth0, unless it carries the Internet or the default route; then another card.
default=$(ip route show default | sed -n 's/.* dev \([^ ]*\).*/\1/p' | head -1)
lan=eth0
if [ "$lan" = "$internet" ] || [ "$lan" = "$default" ]; then
  lan=$(ls /sys/class/net | grep -vxE "lo|$internet|$default" | head -1)
fi
if [ "$type" = rpi ] && [ "$mode" = virtual ] && [ "$internet" != eth0 ] && [ -n "$lan" ]; then
  conf="$conf
PostUp = iptables -A FORWARD -i wg0 -o $lan -j ACCEPT"
  i=0
  for real in ${subnets//,/ }; do
    c=$(echo "$real" | cut -d. -f3)
    case "$ns" in
      group) virt=192.$group.$c.0/24 ;; node) virt=192.$node.$c.0/24 ;;
      group-node-subnet) virt=192.$((group + c)).$node.0/24 ;; *) virt=192.$group.$((node + i)).0/24 ;;
    esac
    conf="$conf
PostUp = iptables -t nat -A PREROUTING -i wg0 -d $virt -j NETMAP --to $real"
    ip addr replace "192.168.$c.$node/24" dev "$lan"
    i=$((i + 1))
  done
fi
printf '%s\n\n[Peer]\nPublicKey = %s\nEndpoint = %s:%s\nAllowedIPs = 10.0.0.0/16\nPersistentKeepalive = 25\n' \
  "$conf" "$(head -c 32 /dev/zero | base64)" "$server" "$port" > /etc/wireguard/wg0.conf
wg-quick down wg0 2>/dev/null || true
wg-quick up wg0
echo "VPN-клиент настроен: $address"
