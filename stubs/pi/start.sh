#!/usr/bin/env bash
# Stand-in Raspberry Pi: Debian's sshd on 127.0.0.1 only, with users pi and orangepi (password
# "raspberry", sudo by password) and the stand-in commands of bin/ first on PATH for SSH sessions
# and sudo. Host key made at first start. On port+1 a second sshd plays the VPN server: the same
# users and commands, in a mount namespace with /etc/wireguard of its own ($PI_STATE/server).
# Usage: start.sh [port] (default 2222); stop.sh stops both.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-2222}
state=${PI_STATE:-/tmp/rpisetup-pi}
mkdir -p "$state/units" "$state/logs" /run/sshd /etc/systemd/system /boot/firmware /etc/wireguard
# Stand-ins of the board's boot config and GPIO chip, which the receiver deploy checks for.
[ -e /boot/firmware/config.txt ] || echo "# stand-in Raspberry Pi boot config" > /boot/firmware/config.txt
[ -e /dev/gpiochip0 ] || touch /dev/gpiochip0
chmod 755 "$here/bin"/* "$here" "$state"
chmod 777 "$state/logs" "$state/units"
for user in pi orangepi; do
  id "$user" >/dev/null 2>&1 || useradd -m -s /bin/bash "$user"
  echo "$user:raspberry" | chpasswd
done
path="$here/bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
cat > /etc/sudoers.d/rpisetup-pi <<SUDO
Defaults secure_path="$path"
Defaults !use_pty
Defaults env_keep += "PI_STATE"
pi,orangepi ALL=(ALL:ALL) ALL
SUDO
chmod 440 /etc/sudoers.d/rpisetup-pi
[ -f "$state/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$state/ssh_host_ed25519_key"
cat > "$state/sshd_config" <<CONF
Port $port
ListenAddress 127.0.0.1
HostKey $state/ssh_host_ed25519_key
PidFile $state/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication yes
UsePAM no
StrictModes no
SetEnv PATH=$path PI_STATE=$state
Subsystem sftp internal-sftp
CONF
# The server's banner names no Debian, so a scan's login probe (not the banner) decides whether it is a Pi.
sed -e "s/^Port .*/Port $((port + 1))/" -e "s#^PidFile .*#PidFile $state/server-sshd.pid#" -e '$a DebianBanner no' "$state/sshd_config" > "$state/server-sshd_config"
mkdir -p "$state/server/wireguard"
pkill -f "sshd -f $state/" || true; sleep 0.5
/usr/sbin/sshd -f "$state/sshd_config" -E "$state/logs/sshd.log"
unshare -m --propagation private sh -c "mount --bind '$state/server/wireguard' /etc/wireguard && exec /usr/sbin/sshd -f '$state/server-sshd_config' -E '$state/logs/server-sshd.log'"
for p in $port $((port + 1)); do
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null && break; sleep 0.1; done
  (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null || { echo "stand-in Pi: sshd on $p did not start" >&2; exit 1; }
done
