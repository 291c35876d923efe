#!/usr/bin/env python3
# Stand-in for the CSR server that sendCSRToServer talks to (TA_CSR_SERVER_IP, port 8907), on 127.0.0.1.
# Speaks its protocol and issues each certificate from the CSR with a CA key made at start (openssl).
# Usage: python3 stubs/csr_server.py
import socket, struct, subprocess, tempfile

ca = tempfile.mkdtemp()
subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-subj', '/CN=CSR server stand-in CA',
		'-keyout', ca + '/ca.key', '-out', ca + '/ca.pem'], check=True, capture_output=True)


def read(conn, size):
	data = b''
	while len(data) < size:
		chunk = conn.recv(size - len(data))
		if not chunk:
			raise ConnectionError('closed')
		data += chunk
	return data


server = socket.create_server(('127.0.0.1', 8907))
print('listening on', server.getsockname(), flush=True)
while True:
	conn, _ = server.accept()
	with conn:
		try:
			conn.sendall(struct.pack('>i', 1))
			print('request:', conn.recv(1024).decode(), flush=True)
			conn.sendall(b'\x01')
			certs = []
			for i in range(3):
				print('type:', conn.recv(64).decode(), flush=True)
				conn.sendall(b'\x01')
				csr = read(conn, struct.unpack('>i', read(conn, 4))[0])
				conn.sendall(b'\x01')
				certs.append(subprocess.run(['openssl', 'x509', '-req', '-CA', ca + '/ca.pem', '-CAkey', ca + '/ca.key', '-days', '365'],
						input=csr, check=True, capture_output=True).stdout)
			for cert in certs:
				conn.sendall(struct.pack('>i', len(cert)) + cert)
		except Exception as e:
			print('error:', e, flush=True)
