#!/bin/sh
# Starts Gemini UDS from its installation folder, under the launcher.
cd "$(dirname "$0")" && exec java -jar gemini.jar "$@"
