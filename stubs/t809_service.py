# Stand-in for the 809 forwarding service that FeginClient.sendMessageTo809 posts to (fegin.t809Url):
# accepts every POST and prints its body. Run: python3 stubs/t809_service.py [port]
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        print(self.path, body.decode('utf-8'), flush=True)
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.end_headers()
        self.wfile.write(b'{}')


HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 7050), Handler).serve_forever()
