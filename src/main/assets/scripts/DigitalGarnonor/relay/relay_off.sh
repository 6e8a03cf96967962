#!/bin/bash
# Plain stand-in for the digital paper's relay_off.sh, another program's file bundled by the app.
echo "relay_off"
