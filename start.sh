#!/usr/bin/env bash
# The start (README, "Start"): builds if needed, then runs the app under Robolectric against the stand-in server and
# carries out the steps file given (none: opens the app, prints the first screen, saves a screenshot).
# usage: ./start.sh [steps-file]        screenshots: app/target/screenshots/<name>.png
set -euo pipefail
steps=""
if [ $# -gt 0 ]; then steps=$(realpath "$1"); fi
here=$PWD
cd "$(dirname "$0")"
exec mvn -B -q verify -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsurefire.useFile=false -Dsurefire.redirectTestOutputToFile=false -Dstart.steps="$steps" -Dstart.dir="$here"
