#!/usr/bin/env python3
"""Stand-in for the GIS server that the app uploads GPS points to (the real one can't be had here).

Serves POST /GIS/GPSLocationDetail/Teltonika_Save on 127.0.0.1:<port>: the body is
{"GPSInfo": "<the point as JSON>", "Id": 0}. A point with Lat, Lng and Datetime, Lat and Lng being
numbers, is kept, printed and answered with errorCode "0"; anything malformed gets errorCode "1" and
the reason in errorMessage. Every other request is 404.
Usage: python3 stubs/gis_server.py 8085
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = "/GIS/GPSLocationDetail/Teltonika_Save"
points = []


def check(body):
    """The point in the body, or raises ValueError with the reason."""
    try:
        point = json.loads(json.loads(body)["GPSInfo"])
    except (ValueError, KeyError, TypeError) as e:
        raise ValueError(f"malformed body: {e}")
    if not isinstance(point, dict):
        raise ValueError("GPSInfo is not a JSON object")
    for field in ("Lat", "Lng", "Datetime"):
        if point.get(field) in (None, ""):
            raise ValueError(f"{field} is missing")
    for field in ("Lat", "Lng"):
        try:
            float(point[field])
        except (ValueError, TypeError):
            raise ValueError(f"{field} is not a number: {point[field]!r}")
    return point


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != PATH:
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            point = check(body)
        except ValueError as e:
            return self.answer({"id": "", "errorCode": "1", "errorMessage": str(e), "token": "", "outputJson": ""})
        points.append(point)
        print(f"point {len(points)}: machine {point.get('MachineId')} trip {point.get('TripId')} "
              f"at {point['Datetime']} lat {point['Lat']} lng {point['Lng']} speed {point.get('Speed')} "
              f"last {point.get('IsLastPoint', 0)}", flush=True)
        self.answer({"id": str(len(points)), "errorCode": "0", "errorMessage": "", "token": "", "outputJson": ""})

    def do_GET(self):
        self.send_error(404)

    def answer(self, reply):
        data = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8085
    print(f"GIS stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
