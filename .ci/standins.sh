#!/usr/bin/env bash
# Starts the stand-ins of stubs/java/standin (captcha 9101, twitter 9102, SAML IdP 9103, stripe 12111, course prices 9104)
# from the compiled classes (run after mvn compile). Tests start the ones they need themselves.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! (exec 3<>/dev/tcp/127.0.0.1/12111) 2>/dev/null; then
	(setsid java -cp target/classes standin.StandIns >/tmp/standins.log 2>&1 &)
fi
