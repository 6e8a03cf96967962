#!/usr/bin/env python3
# Plain stand-in for the FPV joystick panel (app.py), another program's file bundled by the app:
# it drives no joystick and serves nothing; it stays running as its service.
import time
print("fpvctl stand-in running", flush=True)
while True:
    time.sleep(3600)
