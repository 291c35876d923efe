#!/usr/bin/env python3
# Stand-in for the signing server that LocalSigning posts to (TA_SERVER_PATH), on 127.0.0.1.
# Sign/ answers the uploaded binary followed by its HMAC-SHA256 under a key made at start;
# ClientError/ prints the fields of the report.
# Usage: python3 stubs/sign_server.py PORT
import email, hashlib, hmac, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

KEY = os.urandom(32)


class Handler(BaseHTTPRequestHandler):
	def do_POST(self):
		body = self.rfile.read(int(self.headers['Content-Length']))
		form = email.message_from_bytes(b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n' + body)
		parts = {part.get_param('name', header='content-disposition'): part.get_payload(decode=True) for part in form.get_payload()}
		if self.path.endswith('/Certificate/Sign/'):
			binary = parts.get('file', b'')
			if not binary:
				return self.answer(400, b'empty binary')
			self.answer(200, binary + hmac.new(KEY, binary, hashlib.sha256).digest())
		elif self.path.endswith('/Certificate/ClientError/'):
			print('client error:', {name: value.decode() for name, value in parts.items() if name != 'file'}, flush=True)
			self.answer(200, b'reported')
		else:
			self.answer(404, b'not found')

	def answer(self, code, data):
		self.send_response(code)
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		self.wfile.write(data)


server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
print('listening on', server.server_address, flush=True)
server.serve_forever()
