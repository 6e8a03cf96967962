#!/usr/bin/env python3
# Plain stand-in for the digital paper's UDP relay (main.py), another program's file bundled by the app.
RELAY_VERSION = "2.0-stand-in"
