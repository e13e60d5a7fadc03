#!/usr/bin/env bash
# Runs COMMAND with the stand-ins of the outside servers up, on loopback, on the ports the settings name
# (src/main/resources/application.conf, or the environment variables that override them):
#   dynalite (npm package, in memory) for Amazon DynamoDB,
#   social-network.js for the Facebook and VKontakte APIs.
# Installs the npm packages when they are missing, waits until both answer, runs COMMAND, stops both,
# and exits with COMMAND's code.
# Usage: stubs/run.sh COMMAND...
set -u
stubs=$(cd "$(dirname "$0")" && pwd)
conf="$stubs/../src/main/resources/application.conf"

if [ ! -d "$stubs/node_modules/dynalite" ]; then
  (cd "$stubs" && npm ci --no-audit --no-fund) || { echo "run.sh: npm ci failed" >&2; exit 1; }
fi

setting() { sed -n "s/^ *$1 *= *\"\(.*\)\"/\1/p" "$conf" | head -n 1; }
port_of() { echo "$1" | sed -E 's#^[a-z]+://[^/:]+:([0-9]+).*#\1#'; }
dynamo_port=$(port_of "${DYNAMO_ENDPOINT:-$(setting endpoint)}")
facebook_port=$(port_of "${FACEBOOK_API_URL:-$(setting Facebook)}")
vkontakte_port=$(port_of "${VKONTAKTE_API_URL:-$(setting Vkontakte)}")

node "$stubs/node_modules/dynalite/cli.js" --host 127.0.0.1 --port "$dynamo_port" \
  --createTableMs 0 --deleteTableMs 0 --updateTableMs 0 &
dynalite=$!
node "$stubs/social-network.js" "$facebook_port" "$vkontakte_port" &
social=$!
trap 'kill $dynalite $social 2>/dev/null; wait 2>/dev/null' EXIT

for port in "$dynamo_port" "$facebook_port" "$vkontakte_port"; do
  for attempt in $(seq 100); do
    (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && continue 2
    sleep 0.1
  done
  echo "run.sh: nothing answers on port $port" >&2
  exit 1
done

"$@"
