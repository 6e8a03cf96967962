#!/bin/bash
# Plain stand-in for the digital paper's relay_on.sh, another program's file bundled by the app:
# it switches no relay, it records the state beside itself.
echo on > "$(dirname "$0")/state"
echo "relay on"
