#!/bin/sh
# Starts the local stand-ins for the app's backend (PostgreSQL + Parse server with the cloud code,
# the PubNub stand-in, the asset/media host stand-in), installing what is missing first (Debian's
# postgresql, curl, the npm packages of stubs/), and waits until each answers. Safe to run again
# while they run. Settings: stubs/settings.env (variables already set in the environment win).
# Logs and PIDs: $STUBS_RUN_DIR (default /tmp/antichat-stubs). Stop with stubs/stop.sh.
# With --fresh, the data of earlier runs is wiped first.
set -eu
DIR=$(cd "$(dirname "$0")" && pwd)
[ "${1:-}" != "--fresh" ] || "$DIR/stop.sh" --wipe > /dev/null
while IFS='=' read -r k v; do
  case "$k" in '' | \#*) continue ;; esac
  eval "[ -n \"\${$k:-}\" ] || $k=\$v"
  export "$k"
done < "$DIR/settings.env"
RUN=$STUBS_RUN_DIR
mkdir -p "$RUN/log"

as_root() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }
apt_install() {
  as_root apt-get update -qq
  as_root env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@" > "$RUN/log/apt.log" 2>&1
}

# ---- what is missing ----
command -v node > /dev/null || { echo "start.sh: node (20.19+) is needed" >&2; exit 1; }
command -v curl > /dev/null || apt_install curl
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2> /dev/null | sort -V | tail -1)
if [ -z "$PGBIN" ]; then
  apt_install postgresql
  PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
fi
want=$(node -p "require('$DIR/package.json').dependencies['parse-server']")
have=$(node -p "try { require('$DIR/node_modules/parse-server/package.json').version } catch (e) { '' }")
if [ "$want" != "$have" ]; then
  (cd "$DIR" && npm ci --no-audit --no-fund > "$RUN/log/npm.log" 2>&1) || { cat "$RUN/log/npm.log" >&2; exit 1; }
fi

# ---- PostgreSQL (refuses to run as root: run as the postgres user then) ----
PGDATA=$RUN/pg
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA"
  [ "$(id -u)" != 0 ] || chown postgres:postgres "$PGDATA"
  chmod 700 "$PGDATA"
  as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --no-locale > "$RUN/log/initdb.log" 2>&1
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status > /dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w -t 60 \
    -o "-p $PG_PORT -h 127.0.0.1 -k $PGDATA" start > /dev/null
fi
PSQL="$PGBIN/psql -h 127.0.0.1 -p $PG_PORT -U postgres -tAq"
[ "$($PSQL -c "SELECT 1 FROM pg_database WHERE datname = 'antichat'")" = 1 ] || $PSQL -c "CREATE DATABASE antichat"

# ---- node servers ----
start_node() { # name script
  if [ -f "$RUN/$1.pid" ] && grep -qs "$2" "/proc/$(cat "$RUN/$1.pid")/cmdline"; then return; fi
  setsid nohup node "$DIR/$2" >> "$RUN/log/$1.log" 2>&1 < /dev/null &
  echo $! > "$RUN/$1.pid"
}
start_node pubnub pubnub-server.js
start_node assets assets-server.js
start_node parse parse-server.js

wait_for() { # name command...
  name=$1
  shift
  i=0
  until "$@" > /dev/null 2>&1; do
    i=$((i + 1))
    if [ $i -ge 120 ]; then
      echo "start.sh: $name does not answer; last log lines:" >&2
      tail -n 30 "$RUN/log/$name.log" >&2 || true
      exit 1
    fi
    sleep 0.5
  done
}
wait_for pubnub curl -sf "http://$PUBNUB_ORIGIN/time/0"
wait_for assets curl -sf "${ASSETS_URL}health"
wait_for parse sh -c "curl -sf -H 'X-Parse-Application-Id: $PARSE_APP_ID' -H 'X-Parse-Master-Key: $PARSE_MASTER_KEY' \
  '${PARSE_URL}config' | grep -q eulaVersion"
echo "stubs running: Parse $PARSE_URL (app id $PARSE_APP_ID), PubNub $PUBNUB_ORIGIN, assets $ASSETS_URL; logs in $RUN/log"
