#!/usr/bin/env bash
# Makes this machine ready for the program and its tests; safe to run again.
# Installs and starts what is missing: MariaDB and RabbitMQ (where they don't run), memcached, Xvfb (display :99),
# Chromium and chromedriver from Debian, a Chinese font; creates the program's databases and loads the stand-ins' seed data
# (stubs/seed/<database>-<name>.sql, loaded into <database>_dev and <database>_live); starts the stand-in of outside sites and APIs (stubs/standin.py) on 127.0.0.1:18080.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p data

up() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() { for _ in $(seq 1 60); do up "$1" && return 0; sleep 1; done; echo "port $1 did not open" >&2; return 1; }

need=()
command -v mariadb >/dev/null || need+=(mariadb-server mariadb-client)
command -v rabbitmq-server >/dev/null || need+=(rabbitmq-server)
command -v memcached >/dev/null || need+=(memcached)
command -v Xvfb >/dev/null || need+=(xvfb)
[ -x /usr/bin/chromium ] || need+=(chromium)
[ -x /usr/bin/chromedriver ] || need+=(chromium-driver)
command -v openssl >/dev/null || need+=(openssl)
[ -e /usr/share/fonts/truetype/wqy/wqy-zenhei.ttc ] || need+=(fonts-wqy-zenhei)   # the window's Chinese labels
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

up 3306 || { start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=root; wait_up 3306; }
up 5672 || { rabbitmq-server -detached; wait_up 5672; }
up 11211 || { memcached -d -u root -l 127.0.0.1 -p 11211; wait_up 11211; }
# a display left by an ended session keeps its lock and socket files: start one unless the socket answers
if ! python3 -c "import socket; socket.socket(socket.AF_UNIX).connect('/tmp/.X11-unix/X99')" 2>/dev/null; then
  rm -f /tmp/.X99-lock /tmp/.X11-unix/X99
  nohup Xvfb :99 -screen 0 1366x900x24 >data/xvfb.log 2>&1 &
  for _ in $(seq 1 20); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.5; done
fi

for db in selvevia_dev selvevia_live btimes_dev btimes_live; do
  mariadb -uroot -h127.0.0.1 -e "CREATE DATABASE IF NOT EXISTS $db DEFAULT CHARACTER SET utf8mb4"
done
for seed in stubs/seed/*.sql; do
  [ -e "$seed" ] || continue
  for env in dev live; do mariadb -uroot -h127.0.0.1 --default-character-set=utf8mb4 "$(basename "$seed" .sql | cut -d- -f1)_$env" < "$seed"; done
done

up 18080 || { nohup python3 stubs/standin.py >data/standin.log 2>&1 & wait_up 18080; }
echo "ready: MariaDB 3306, RabbitMQ 5672, memcached 11211, Xvfb :99, stand-in 18080"
