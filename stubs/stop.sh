#!/bin/sh
# Stops the local backend stand-ins that stubs/start.sh started (Parse server, PubNub and asset
# stand-ins, PostgreSQL). With --wipe it also deletes their data, logs and uploaded files.
set -u
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=${STUBS_RUN_DIR:-$(sed -n 's/^STUBS_RUN_DIR=//p' "$DIR/settings.env")}
for name in parse pubnub assets; do
  if [ -f "$RUN/$name.pid" ]; then
    pid=$(cat "$RUN/$name.pid")
    # only a process that still runs the stub's script (its PID may have been reused since)
    ! grep -qs "$name-server.js" "/proc/$pid/cmdline" || kill "$pid"
    rm -f "$RUN/$name.pid"
  fi
done
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2> /dev/null | sort -V | tail -1)
if [ -n "$PGBIN" ] && [ -f "$RUN/pg/PG_VERSION" ]; then
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$PGBIN/pg_ctl" -D "$RUN/pg" -m fast -w stop > /dev/null 2>&1 || true
  else
    "$PGBIN/pg_ctl" -D "$RUN/pg" -m fast -w stop > /dev/null 2>&1 || true
  fi
fi
[ "${1:-}" != "--wipe" ] || rm -rf "$RUN"
echo "stubs stopped"
