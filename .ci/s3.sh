#!/usr/bin/env bash
# Installs (npm) if missing and starts s3rver, the local S3 that a storage.xml with s3.endpoint points at:
# http://127.0.0.1:4568, keys S3RVER/S3RVER, data in /tmp/s3rver, with the buckets the code names
# (idempotent: safe to run again).
set -euo pipefail
command -v s3rver >/dev/null 2>&1 || npm install -g s3rver@3.7.1
if ! curl -sf http://127.0.0.1:4568/ >/dev/null 2>&1; then
	mkdir -p /tmp/s3rver
	args=()
	for bucket in gceasydumps gceasydumps-api fastthreaddumps-api heapherodumps-api renvalor-thread-dumps renvalor-heap-dumps ycrashdumps renvalor.com; do
		args+=(--configure-bucket "$bucket")
	done
	(setsid s3rver -d /tmp/s3rver -a 127.0.0.1 -p 4568 --silent "${args[@]}" >/tmp/s3rver.log 2>&1 &)
	for i in $(seq 1 30); do curl -sf http://127.0.0.1:4568/ >/dev/null 2>&1 && break; sleep 1; done
fi
echo "s3rver ready: http://127.0.0.1:4568 (data /tmp/s3rver)"
