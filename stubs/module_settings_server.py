# Stand-in for the module-settings server: answers POST /getModuleSetting from a JSON data file keyed by module uid.
# Usage: python3 stubs/module_settings_server.py PORT DATA_FILE
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/getModuleSetting":
            self.send_error(404)
            return
        uid = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}").get("module_uid")
        with open(sys.argv[2], encoding="utf-8") as data:
            settings = json.load(data).get(uid)
        body = json.dumps([settings] if settings else []).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
