#!/usr/bin/env python3
# Stand-in for the vendor's sectools host tool: sectools.py secimage -i IN -c CONFIG -o OUT -s
# writes OUT as IN followed by its SHA-256 digest; the config is not read.
import argparse, hashlib

parser = argparse.ArgumentParser()
parser.add_argument('command')
parser.add_argument('-i', required=True)
parser.add_argument('-c')
parser.add_argument('-o', required=True)
parser.add_argument('-s', action='store_true')
args = parser.parse_args()
with open(args.i, 'rb') as f:
	data = f.read()
with open(args.o, 'wb') as f:
	f.write(data + hashlib.sha256(data).digest())
