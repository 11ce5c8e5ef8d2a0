# Stand-in for the AMap hardware positioning web API that GouldUtil asks (gould.url + /position):
# looks the cells (bts, nearbts: "mcc,mnc,lac,cellid,signal" joined by '|') and WiFi macs ("mac,signal,ssid")
# it is sent up in the small table below and answers the position of the first known one, or no position.
# Run: python3 stubs/amap_locate.py [port]
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

CELLS = {'460,0,9520,3671': '113.9423,22.5436', '460,0,9520,3672': '113.9455,22.5401',
         '460,1,4301,20986': '116.4810,39.9901'}
MACS = {'c8:3a:35:01:02:03': '113.9301,22.5333', 'd4:ee:07:10:20:30': '121.4737,31.2304'}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = parse_qs(urlparse(self.path).query)
        cells = '|'.join(query.get('bts', []) + query.get('nearbts', [])).split('|')
        macs = '|'.join(query.get('macs', [])).split('|')
        found = [CELLS.get(','.join(c.split(',')[:4])) for c in cells if c] + [MACS.get(m.split(',')[0].lower()) for m in macs if m]
        found = [f for f in found if f]
        result = {'type': '4', 'location': found[0], 'radius': '550'} if found else {'type': '0'}
        body = json.dumps({'status': '1', 'info': 'OK', 'infocode': '10000', 'result': result}).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.end_headers()
        self.wfile.write(body)


HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 7060), Handler).serve_forever()
