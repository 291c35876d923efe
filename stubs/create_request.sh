#!/bin/sh
# Stand-in for the TEEgris create_request.sh: create_request.sh -m DC CHIP TYPE TYPE ALL QBID
# makes <its own folder>/QBID/TYPE/private/key.pem and <its own folder>/QBID/TYPE/request.csr with openssl.
dir="$(cd "$(dirname "$0")" && pwd)/$7/$4"
mkdir -p "$dir/private"
openssl req -new -newkey rsa:2048 -nodes -subj "/CN=$4/O=$2/OU=$3" -keyout "$dir/private/key.pem" -out "$dir/request.csr" 2>&1
