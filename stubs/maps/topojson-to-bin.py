#!/usr/bin/env python3
"""Converts world-atlas land-50m.json (Natural Earth 1:50m land, TopoJSON) into the
format LocationPreview.geography() reads: u16 polygon count; per polygon a u16 point
count and (lon*100, lat*100) shorts; then a u16 place count (0). Big-endian; outer
rings only, split where they cross ±180°.
Usage: topojson-to-bin.py land-50m.json natural-earth-50m.bin"""
import json, struct, sys

topo = json.load(open(sys.argv[1]))
(sx, sy), (tx, ty) = topo["transform"]["scale"], topo["transform"]["translate"]
arcs = []
for arc in topo["arcs"]:  # quantized and delta-encoded
    x = y = 0
    points = []
    for dx, dy in arc:
        x, y = x + dx, y + dy
        points.append((round((x * sx + tx) * 100), round((y * sy + ty) * 100)))
    arcs.append(points)

def ring(indexes):
    points = []
    for i in indexes:  # a negative index ~i means arc i reversed
        arc = arcs[i] if i >= 0 else arcs[~i][::-1]
        points.extend(arc[1:] if points else arc)
    kept = [p for n, p in enumerate(points) if n == 0 or p != points[n - 1]]
    return kept[:-1] if len(kept) > 1 and kept[0] == kept[-1] else kept

def pieces(points):  # split where the outline jumps across ±180°, so each piece stays continuous
    cuts = [n for n in range(len(points)) if abs(points[n][0] - points[n - 1][0]) > 18000]
    if len(cuts) < 2:  # Antarctica's one jump runs along the bottom edge and closes it
        return [points]
    return [points[a:b] if a < b else points[a:] + points[:b] for a, b in zip(cuts, cuts[1:] + cuts[:1])]

polygons = []
for geometry in topo["objects"]["land"]["geometries"]:
    shapes = geometry["arcs"] if geometry["type"] == "MultiPolygon" else [geometry["arcs"]]
    polygons += [r for shape in shapes for r in pieces(ring(shape[0])) if len(r) >= 3]

with open(sys.argv[2], "wb") as out:
    out.write(struct.pack(">H", len(polygons)))
    for points in polygons:
        assert len(points) <= 0xFFFF, "polygon too large for a u16 count"
        out.write(struct.pack(">H", len(points)))
        out.write(b"".join(struct.pack(">hh", x, y) for x, y in points))
    out.write(struct.pack(">H", 0))
