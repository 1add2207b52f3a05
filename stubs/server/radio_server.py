#!/usr/bin/env python3
"""Stand-in for the remote server that the app's remote tracks live on (stubs/, not the real host).

Serves, on this machine:
  /stream         a live radio stream: the WAV files of files/ one after another, endlessly,
                  paced in real time (an endless WAV: 8 kHz, 8-bit, mono)
  /7.html         the stream's status page, which MetadataFetchTask reads:
                  current listeners,status,peak listeners,max listeners,unique listeners,bitrate,title
  /files/NAME     a remote sound file from files/ (or files/list/), sent at --rate bytes per second
  /playlist.m3u   the list of the files in files/list/, which the playlist expands into tracks

Start: python3 stubs/server/radio_server.py [--port 18086] [--rate 16000] [--files DIR]
It prints "listening on http://127.0.0.1:PORT" once it serves.
"""
import argparse
import os
import struct
import threading
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
SAMPLE_RATE = 8000
MAX_LISTENERS = 32


class Radio:
    """The station: who listens, and which file is on air."""

    def __init__(self):
        self.lock = threading.Lock()
        self.listeners = []
        self.peak = 0
        self.title = ""

    def join(self, address):
        with self.lock:
            self.listeners.append(address)
            self.peak = max(self.peak, len(self.listeners))

    def leave(self, address):
        with self.lock:
            self.listeners.remove(address)

    def status_line(self):
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (len(self.listeners), self.peak, MAX_LISTENERS,
                                            len(set(self.listeners)), SAMPLE_RATE * 8 // 1000, self.title)


def sound_files(folder):
    return sorted(name for name in os.listdir(folder) if name.endswith(".wav"))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def do_HEAD(self):
        self.respond(send_body=False)

    def do_GET(self):
        self.respond(send_body=True)

    def respond(self, send_body):
        path = self.path.split("?")[0]
        if path == "/7.html":
            self.send_text("<html><body>%s</body></html>" % self.server.radio.status_line(), "text/html", send_body)
        elif path == "/playlist.m3u":
            base = "http://%s" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
            lines = ["#EXTM3U"]
            for name in sound_files(os.path.join(self.server.files, "list")):
                lines += ["#EXTINF:-1,%s" % os.path.splitext(name)[0].replace("_", " "), "%s/files/list/%s" % (base, name)]
            self.send_text("\n".join(lines) + "\n", "audio/x-mpegurl", send_body)
        elif os.path.dirname(path) in ("/files", "/files/list") and os.path.basename(path) in sound_files(
                os.path.join(self.server.files, os.path.dirname(path)[len("/files/"):])):
            self.send_file(os.path.join(self.server.files, path[len("/files/"):]), send_body)
        elif path == "/stream":
            self.send_stream(send_body)
        else:
            self.send_error(404)

    def send_text(self, text, content_type, send_body):
        body = text.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if send_body:
            self.wfile.write(body)

    def send_file(self, file_path, send_body):
        self.send_response(200)
        self.send_header("Content-Type", "audio/x-wav")
        self.send_header("Content-Length", str(os.path.getsize(file_path)))
        self.end_headers()
        if send_body:
            chunk = max(1, self.server.rate // 10)
            with open(file_path, "rb") as f:
                for data in iter(lambda: f.read(chunk), b""):
                    self.wfile.write(data)
                    time.sleep(len(data) / self.server.rate)

    def send_stream(self, send_body):
        radio = self.server.radio
        self.send_response(200)
        self.send_header("Content-Type", "audio/x-wav")
        self.send_header("icy-br", str(SAMPLE_RATE * 8 // 1000))
        self.end_headers()
        if not send_body:
            return
        address = self.client_address[0]
        radio.join(address)
        try:
            # An endless WAV: the header announces the largest size, the samples never stop.
            self.wfile.write(b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt "
                             + struct.pack("<IHHIIHH", 16, 1, 1, SAMPLE_RATE, SAMPLE_RATE, 1, 8)
                             + b"data" + struct.pack("<I", 0xFFFFFFFF - 36))
            while True:
                for name in sound_files(self.server.files):
                    radio.title = os.path.splitext(name)[0].replace("_", " ")
                    with wave.open(os.path.join(self.server.files, name)) as w:
                        for data in iter(lambda: w.readframes(SAMPLE_RATE // 10), b""):
                            self.wfile.write(data)
                            time.sleep(len(data) / SAMPLE_RATE)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            radio.leave(address)


def main():
    parser = argparse.ArgumentParser(description="Stand-in remote server: radio stream, status page, files, list")
    parser.add_argument("--port", type=int, default=18086)
    parser.add_argument("--rate", type=int, default=16000, help="bytes per second for /files/")
    parser.add_argument("--files", default=FILES, help="folder of the served WAV files (8 kHz, 8-bit, mono)")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.radio = Radio()
    server.rate = args.rate
    server.files = args.files
    print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
