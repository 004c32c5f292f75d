#!/usr/bin/env bash
# Starts the program: the backend stand-in on a loopback port of this machine, then the app in its host
# (Robolectric) from its launcher activity; prints what the first screen shows.
set -euo pipefail
cd "$(dirname "$0")"
./build.sh -q -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v '^\[Robolectric\]\|SLF4J'
