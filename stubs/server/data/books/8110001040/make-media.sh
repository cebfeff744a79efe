#!/bin/sh
# Makes the plain media of the sample book's album A1 (MG03): three WAV tones (2 kHz, 8 bit, mono:
# 20, 30 and 40 seconds) and a 2 second test-pattern video (ffmpeg, from Debian's package).
set -e
cd "$(dirname "$0")/full"
mkdir -p audio video
python3 - <<'PY'
import math, wave
for name, hz, seconds in (("dawn", 220, 20), ("bees", 262, 30), ("dusk", 330, 40)):
    with wave.open("audio/%s.wav" % name, "wb") as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(2000)
        w.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * hz * i / 2000)) for i in range(2000 * seconds)))
PY
ffmpeg -loglevel error -y -f lavfi -i testsrc=size=160x120:rate=10:duration=2 -c:v mpeg4 -q:v 12 -pix_fmt yuv420p video/pond.mp4
