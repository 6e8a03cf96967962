#!/bin/bash
# Plain stand-in for the digital paper's add_lan_subnet.sh, another program's file bundled by the app.
# add_lan_subnet.sh DEVICE REAL VIRTUAL OWN: adds the NETMAP line VIRTUAL -> REAL to wg0.conf and the
# board's own address OWN on DEVICE.
set -e
dev=$1 real=$2 virt=$3 own=$4
sed -i "/^PostUp = iptables -A FORWARD -i wg0 -o $dev /a PostUp = iptables -t nat -A PREROUTING -i wg0 -d $virt -j NETMAP --to $real" /etc/wireguard/wg0.conf
ip addr replace "$own" dev "$dev"
echo "NETMAP $virt -> $real на $dev, адрес $own"
