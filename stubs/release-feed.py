#!/usr/bin/env python3
"""Stand-in for the release feed of ACEvo Server Launcher (the host that publishes new releases).

The program's update check (ApplicationUpdateService, admin page `admin-ops`) reads a release description
from the address in the setting `acevo.app.update.release-url`. This stand-in publishes one:

    python3 stubs/release-feed.py --port 8098 --version 1.1.0

    GET /latest.json           {"version", "releaseDate", "fileName", "downloadUrl"}
    GET /download/<fileName>   the release archive (a small placeholder file)

Point the program at it with --acevo.app.update.release-url=http://localhost:8098/latest.json
"""
import argparse
import datetime
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8098)
    parser.add_argument('--version', default='1.1.0', help='version of the published release')
    parser.add_argument('--release-date', default=datetime.date.today().isoformat())
    args = parser.parse_args()
    file_name = 'acevo-server-launcher-%s.zip' % args.version

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path == '/latest.json':
                host = self.headers.get('Host') or 'localhost:%d' % args.port
                body = json.dumps({'version': args.version, 'releaseDate': args.release_date, 'fileName': file_name,
                                   'downloadUrl': 'http://%s/download/%s' % (host, file_name)}).encode()
                self.reply(200, 'application/json', body)
            elif self.path == '/download/' + file_name:
                self.reply(200, 'application/zip', ('ACEvo Server Launcher %s\n' % args.version).encode())
            else:
                self.reply(404, 'text/plain', b'not found\n')

        def reply(self, status, content_type, body):
            self.send_response(status)
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    print('release feed on port %d publishes %s' % (args.port, file_name), flush=True)
    ThreadingHTTPServer(('', args.port), Handler).serve_forever()


if __name__ == '__main__':
    main()
