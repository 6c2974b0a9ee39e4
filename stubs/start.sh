#!/usr/bin/env bash
# Stand-in for the host's start: runs LassoHost with the module, its working directory two folders
# below the host's root (LASSO_ROOT, by default target/host, laid out by the build), and reads
# request lines from standard input.
set -eu
here=$(cd "$(dirname "$0")/.." && pwd)
root=$(mkdir -p "${LASSO_ROOT:-$here/target/host}/modules/jdbc" && cd "${LASSO_ROOT:-$here/target/host}" && pwd)
cd "$root/modules/jdbc"
exec java -Djava.library.path="$here/target" \
  -cp "$here/target/classes:$(cat "$here/target/classpath.txt"):$root/JDBCDrivers/*" \
  com.calnelia.lassopro.LassoHost com.calnelia.jdbc.JDBCLoader
