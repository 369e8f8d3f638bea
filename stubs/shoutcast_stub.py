#!/usr/bin/env python3
"""Stand-in SHOUTcast server for trying the track info of a live stream (not a real server).

Serves, on 127.0.0.1 and the port given on the command line:
  /stream  a few seconds of silent MP3 frames at the configured bitrate; while a client reads
           it, its address counts as a listener
  /7.html  the status page built from its own state, as SHOUTcast v1 gives it:
           <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
           current = distinct addresses reading /stream now, status = 1, peak = highest current
           seen, max = --max, unique = distinct addresses seen since start, bitrate = --bitrate

Usage: python3 stubs/shoutcast_stub.py PORT [--title T] [--bitrate KBPS] [--max N] [--seconds S]
A playlist item of type LIVE_STREAM with uri http://127.0.0.1:PORT/stream points at it.
"""
import argparse
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BITRATES = [32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320]  # MPEG-1 Layer III

args = None
lock = threading.Lock()
listening = {}  # address -> open /stream connections
seen = set()
peak = 0


def silent_frame(kbps):
    # MPEG-1 Layer III, 44.1 kHz, no CRC, stereo; all-zero side info and data decode as silence.
    header = bytes([0xFF, 0xFB, (BITRATES.index(kbps) + 1) << 4, 0x04])
    return header + bytes(144 * kbps * 1000 // 44100 - 4)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/7.html":
            with lock:
                current = len(listening)
                fields = [current, 1, peak, args.max, len(seen), args.bitrate]
            body = "<html><body>%s,%s</body></html>" % (",".join(map(str, fields)), args.title)
            data = body.encode("latin-1", "replace")
            self.send_response(200)
            self.send_header("Content-Type", "text/html")
        elif self.path == "/stream":
            self.stream()
            return
        else:
            data = b"not found"
            self.send_response(404)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def stream(self):
        global peak
        address = self.client_address[0]
        with lock:
            listening[address] = listening.get(address, 0) + 1
            seen.add(address)
            peak = max(peak, len(listening))
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-br", str(args.bitrate))
            self.send_header("icy-name", args.title)
            self.end_headers()
            frame = silent_frame(args.bitrate)
            end = time.time() + args.seconds
            while time.time() < end:
                self.wfile.write(frame * 38)  # about one second of audio
                self.wfile.flush()
                time.sleep(1)
        except OSError:
            pass  # the listener left
        finally:
            with lock:
                listening[address] -= 1
                if listening[address] == 0:
                    del listening[address]


def main():
    global args
    parser = argparse.ArgumentParser(description="Stand-in SHOUTcast server (127.0.0.1).")
    parser.add_argument("port", type=int)
    parser.add_argument("--title", default="Stub Artist - Stub Song")
    parser.add_argument("--bitrate", type=int, default=128, choices=BITRATES)
    parser.add_argument("--max", type=int, default=32)
    parser.add_argument("--seconds", type=float, default=10)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("SHOUTcast stub on http://127.0.0.1:%d/stream (status: /7.html)" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
