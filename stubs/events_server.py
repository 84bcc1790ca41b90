#!/usr/bin/env python3
"""Stand-in for the SDK's events server, for runs on this machine.

Usage: python3 stubs/events_server.py PORT KEY

Listens on localhost:PORT and serves what the SDK calls: POST /events/mobile with the header
X-Api-Key and a JSON array of events. A missing or other key gets 401, a body that is not a JSON
array of objects gets 400; otherwise each event is printed as one JSON line and the answer is 200
with a JSON string saying how many events were stored.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class EventsHandler(BaseHTTPRequestHandler):
    def answer(self, status, message):
        body = json.dumps(message).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path != "/events/mobile":
            return self.answer(404, "not found")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("X-Api-Key") != self.server.api_key:
            return self.answer(401, "invalid API key")
        try:
            events = json.loads(body)
        except ValueError:
            events = None
        if not isinstance(events, list) or not all(isinstance(e, dict) for e in events):
            return self.answer(400, "expected a JSON array of events")
        for event in events:
            print(json.dumps(event), flush=True)
        self.answer(200, f"stored {len(events)} events")


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), EventsHandler)
    server.api_key = sys.argv[2]
    print(f"events server on http://127.0.0.1:{sys.argv[1]}/", flush=True)
    server.serve_forever()
