#!/usr/bin/env python3
"""Writes the kiosk server stand-in's pictures (run from this folder): each employee's reference
photo (the face alone, as the app crops it), and camera pictures (640x480) with a face on a plain
background: an employee, a face of nobody on the list, a face too far from the camera, and no face."""
import struct, zlib

BACKGROUND = (236, 236, 236)
FACES = {  # skin, eyes, mouth
    "E001": ((232, 182, 140), (40, 30, 30), (200, 40, 60)),
    "E002": ((150, 100, 70), (20, 20, 20), (120, 30, 40)),
    "stranger": ((90, 160, 220), (250, 250, 250), (30, 60, 120)),
}

def face_at(x, y, cx, cy, fw, fh, face):
    skin, eyes, mouth = FACES[face]
    dx, dy = (x + 0.5 - cx) / (fw / 2), (y + 0.5 - cy) / (fh / 2)
    if dx * dx + dy * dy > 1:
        return None
    for ex in (-0.4, 0.4):
        if (dx - ex) ** 2 + (dy + 0.2) ** 2 < 0.15 ** 2:
            return eyes
    if abs(dx) < 0.4 and 0.4 < dy < 0.55:
        return mouth
    return skin

def picture(name, w, h, faces):
    rows = b""
    for y in range(h):
        row = bytearray(b"\0")
        for x in range(w):
            colour = BACKGROUND
            for (cx, cy, fw, fh, face) in faces:
                colour = face_at(x, y, cx, cy, fw, fh, face) or colour
            row += bytes(colour)
        rows += bytes(row)
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(name, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

for employee in ("E001", "E002"):
    picture(f"pictures/ref-{employee}.png", 160, 200, [(80, 100, 160, 200, employee)])
for face in FACES:
    picture(f"pictures/camera-{face}.png", 640, 480, [(320, 240, 240, 300, face)])
picture("pictures/camera-far.png", 640, 480, [(320, 240, 100, 125, "E001")])
picture("pictures/camera-plain.png", 640, 480, [])
