#!/usr/bin/env bash
# Installs MariaDB if missing, starts it on 127.0.0.1:3306, creates database and user renvalor/renvalor
# and loads src/main/resources/db/schema.sql (idempotent: safe to run again).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(setsid mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
	for i in $(seq 1 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS renvalor;
CREATE USER IF NOT EXISTS 'renvalor'@'%' IDENTIFIED BY 'renvalor';
CREATE USER IF NOT EXISTS 'renvalor'@'localhost' IDENTIFIED BY 'renvalor';
GRANT ALL PRIVILEGES ON renvalor.* TO 'renvalor'@'%';
GRANT ALL PRIVILEGES ON renvalor.* TO 'renvalor'@'localhost';
FLUSH PRIVILEGES;
SQL
if [ -f src/main/resources/db/schema.sql ]; then mariadb -uroot renvalor < src/main/resources/db/schema.sql; fi
echo "MariaDB ready on 127.0.0.1:3306 (database renvalor)"
