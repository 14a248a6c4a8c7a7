#!/usr/bin/env bash
# Starts everything the app needs on this machine (MariaDB with the schema, maildev, the local S3 and the
# stand-ins of stubs/), then the app itself on http://127.0.0.1:8080 under Jetty.
set -euo pipefail
cd "$(dirname "$0")"
for service in .ci/db.sh .ci/maildev.sh .ci/s3.sh; do
	if [ -f "$service" ]; then bash "$service"; fi
done
mvn -B -q compile
bash .ci/standins.sh
UPLOAD_DIR="${UPLOAD_DIR:-/tmp/renvalor-upload}"
mkdir -p "$UPLOAD_DIR"
exec mvn -B jetty:run -DuploadDir="$UPLOAD_DIR" \
	-DJDBC_URL="jdbc:mysql://127.0.0.1:3306/renvalor" -DJDBC_USER=renvalor -DJDBC_PASSWORD=renvalor
