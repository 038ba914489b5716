#!/usr/bin/env bash
# Stops the program (its shutdown hook sends the shutdown SMS), then the API stand-in.
cd "$(dirname "$0")/.."
if [ -f run/sportsbook.pid ]; then
  pid=$(cat run/sportsbook.pid)
  kill "$pid" 2>/dev/null
  while kill -0 "$pid" 2>/dev/null; do sleep 1; done
  rm -f run/sportsbook.pid
fi
if [ -f run/api-stand-in.pid ]; then
  kill "$(cat run/api-stand-in.pid)" 2>/dev/null
  rm -f run/api-stand-in.pid
fi
echo stopped
