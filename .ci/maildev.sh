#!/usr/bin/env bash
# Installs (npm) if missing and starts maildev, the local mail catcher that mail.xml points at:
# SMTP on 127.0.0.1:1025, web UI and REST API (GET /api/email) on http://127.0.0.1:1080.
set -euo pipefail
command -v maildev >/dev/null 2>&1 || npm install -g maildev@3.0.0
if ! curl -sf http://127.0.0.1:1080/api/email >/dev/null 2>&1; then
	(setsid maildev --ip 127.0.0.1 --smtp 1025 --web 1080 --web-ip 127.0.0.1 >/tmp/maildev.log 2>&1 &)
	for i in $(seq 1 30); do curl -sf http://127.0.0.1:1080/api/email >/dev/null 2>&1 && break; sleep 1; done
fi
echo "maildev ready: SMTP 127.0.0.1:1025, http://127.0.0.1:1080/api/email"
