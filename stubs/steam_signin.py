#!/usr/bin/env python3
"""Stand-in for Steam's sign-in (OpenID 2.0 at steamcommunity.com/openid/login) and the Steam Web API call
ISteamUser/GetPlayerSummaries/v0002, for testing the driver sign-in where Steam cannot be reached.

  GET  /openid/login?openid.mode=checkid_setup...  sign-in page: the tester types a SteamID64 and a name
  POST /openid/signin                               redirects to openid.return_to with a signed id_res answer
                                                    (or openid.mode=cancel when the tester cancels)
  POST /openid/login  openid.mode=check_authentication
                                                    is_valid:true only for an answer this program signed, once
  GET  /ISteamUser/GetPlayerSummaries/v0002/?key=K&steamids=ID[,ID]
                                                    the players signed in here (a key is required)
  GET  /avatar/ID.svg, /profiles/ID                 the avatar and profile page named in the summary

Usage: python3 stubs/steam_signin.py [--port 8090] [--host localhost]
"""
import argparse
import base64
import hashlib
import hmac
import html
import json
import re
import secrets
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

NS = 'http://specs.openid.net/auth/2.0'
IDENTITY = 'https://steamcommunity.com/openid/id/'
SIGNED = ['op_endpoint', 'claimed_id', 'identity', 'return_to', 'response_nonce', 'assoc_handle']
KEY = secrets.token_bytes(32)
ASSOC_HANDLE = secrets.token_hex(8)
players = {}   # steamid -> name, for everyone signed in here
nonces = set()  # issued and not yet checked


def signature(fields):
    data = ''.join(f'{name}:{fields.get("openid." + name, "")}\n' for name in SIGNED)
    return base64.b64encode(hmac.new(KEY, data.encode(), hashlib.sha256).digest()).decode()


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query))
        if url.path == '/openid/login' and query.get('openid.mode') == 'checkid_setup':
            self.sign_in_page(query)
        elif url.path == '/ISteamUser/GetPlayerSummaries/v0002/':
            self.player_summaries(query)
        elif m := re.fullmatch(r'/avatar/(\d+)\.svg', url.path):
            self.avatar(m.group(1))
        elif (m := re.fullmatch(r'/profiles/(\d+)/?', url.path)) and m.group(1) in players:
            self.send(200, 'text/html', f'<h1>{html.escape(players[m.group(1)])}</h1><p>SteamID64 {m.group(1)}</p>')
        else:
            self.send(404, 'text/plain', 'not found')

    def do_POST(self):
        form = dict(parse_qsl(self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()))
        path = urlsplit(self.path).path
        if path == '/openid/signin':
            self.sign_in(form)
        elif path == '/openid/login' and form.get('openid.mode') == 'check_authentication':
            nonce = form.get('openid.response_nonce', '')
            valid = (nonce in nonces and form.get('openid.assoc_handle') == ASSOC_HANDLE
                     and hmac.compare_digest(signature(form), form.get('openid.sig', '')))
            nonces.discard(nonce)
            self.log_message('check_authentication %s: is_valid:%s', form.get('openid.identity'), str(valid).lower())
            self.send(200, 'text/plain', f'ns:{NS}\nis_valid:{str(valid).lower()}\n')
        else:
            self.send(400, 'text/plain', 'unsupported request')

    def sign_in_page(self, query):
        hidden = ''.join(f'<input type="hidden" name="{html.escape(name)}" value="{html.escape(value)}">'
                         for name, value in query.items() if name in ('openid.return_to', 'openid.realm'))
        self.send(200, 'text/html', f'''<!doctype html><title>Steam sign-in (stand-in)</title>
<h1>Steam sign-in (stand-in)</h1><p>Sign in to {html.escape(query.get('openid.realm', ''))}</p>
<form method="post" action="/openid/signin">{hidden}
<p><label>SteamID64 <input name="steamid" required pattern="\\d{{15,20}}"></label></p>
<p><label>Name <input name="name" required></label></p>
<p><button name="action" value="signin">Sign in</button> <button name="action" value="cancel" formnovalidate>Cancel</button></p>
</form>''')

    def sign_in(self, form):
        return_to = form.get('openid.return_to', '')
        steamid, name = form.get('steamid', '').strip(), form.get('name', '').strip()
        if not return_to.startswith(('http://', 'https://')):
            return self.send(400, 'text/plain', 'openid.return_to missing')
        if form.get('action') == 'cancel':
            answer = {'openid.ns': NS, 'openid.mode': 'cancel'}
        elif not re.fullmatch(r'\d{15,20}', steamid) or not name:
            return self.send(400, 'text/plain', 'a SteamID64 (15-20 digits) and a name are needed')
        else:
            players[steamid] = name
            nonce = time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime()) + secrets.token_hex(6)
            nonces.add(nonce)
            answer = {'openid.ns': NS, 'openid.mode': 'id_res',
                      'openid.op_endpoint': f'http://{self.headers["Host"]}/openid/login',
                      'openid.claimed_id': IDENTITY + steamid, 'openid.identity': IDENTITY + steamid,
                      'openid.return_to': return_to, 'openid.response_nonce': nonce,
                      'openid.assoc_handle': ASSOC_HANDLE, 'openid.signed': ','.join(SIGNED)}
            answer['openid.sig'] = signature(answer)
        self.send_response(302)
        self.send_header('Location', return_to + ('&' if '?' in return_to else '?') + urlencode(answer))
        self.end_headers()

    def player_summaries(self, query):
        if not query.get('key'):
            return self.send(403, 'text/html', '<h1>Forbidden</h1>')
        base = f'http://{self.headers["Host"]}'
        found = [{'steamid': steamid, 'personaname': players[steamid],
                  'profileurl': f'{base}/profiles/{steamid}/', 'avatarfull': f'{base}/avatar/{steamid}.svg'}
                 for steamid in query.get('steamids', '').split(',') if steamid in players]
        self.send(200, 'application/json', json.dumps({'response': {'players': found}}))

    def avatar(self, steamid):
        name = players.get(steamid, '?')
        hue = int(steamid) % 360
        self.send(200, 'image/svg+xml', f'''<svg xmlns="http://www.w3.org/2000/svg" width="184" height="184">
<rect width="184" height="184" fill="hsl({hue},55%,40%)"/><text x="92" y="120" font-size="96" text-anchor="middle"
fill="#fff" font-family="sans-serif">{html.escape(name[:1].upper())}</text></svg>''')

    def send(self, status, content_type, body):
        data = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    parser = argparse.ArgumentParser(description='Steam sign-in and Web API stand-in')
    parser.add_argument('--host', default='localhost')
    parser.add_argument('--port', type=int, default=8090)
    args = parser.parse_args()
    print(f'Steam stand-in on http://{args.host}:{args.port}/openid/login', flush=True)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()
