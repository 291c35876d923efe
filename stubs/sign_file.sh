#!/bin/sh
# Stand-in for the TEEgris sign_file.sh: sign_file.sh [-t SEC3 -r N] -c CERT -k KEY IN OUT
# writes OUT as IN, then "SEC3 rollback N" when given, then the SHA-256 signature of IN made with KEY (openssl).
while getopts t:r:c:k: opt; do
	case $opt in
		t) type=$OPTARG ;;
		r) rollback=$OPTARG ;;
		c) cert=$OPTARG ;;
		k) key=$OPTARG ;;
	esac
done
shift $((OPTIND - 1))
{ cat "$1"; [ -z "$type" ] || printf '%s rollback %s' "$type" "$rollback"; openssl dgst -sha256 -sign "$key" "$1"; } > "$2"
