#!/usr/bin/env bash
# Runs a command with the site stand-in (stubs/site) answering on http://localhost:80, starting it when it is not up.
set -euo pipefail
cd "$(dirname "$0")/.."
up() { python3 -c 'import urllib.request; urllib.request.urlopen("http://localhost/app-homepage/", timeout=2)' 2>/dev/null; }
if ! up; then
    python3 stubs/site/server.py 2>/tmp/site-stand-in.log &
    site_pid=$!
    trap 'kill $site_pid' EXIT
    for _ in $(seq 50); do up && break; sleep 0.2; done
fi
"$@"
