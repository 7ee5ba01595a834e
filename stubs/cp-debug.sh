#!/bin/sh
# Stand-in for the panel's /static/scripts/cp-debug.sh: writes to the path given as $1 a tgz of the
# error logs folder (the host's -Dbje.cp.errorlogs.path) and some facts of this system.
# Install it with: install -D -m 755 stubs/cp-debug.sh /static/scripts/cp-debug.sh
[ -n "$1" ] || { echo "usage: $0 file.tgz" >&2; exit 2; }
work=$(mktemp -d) || exit 1
trap 'rm -rf "$work"' EXIT
mkdir "$work/debug-info"
logs=$(tr '\0' '\n' < /proc/$PPID/cmdline 2>/dev/null | sed -n 's/^-Dbje\.cp\.errorlogs\.path=//p')
[ -n "$logs" ] && [ -d "$logs" ] && cp -r "$logs" "$work/debug-info/errorlogs"
{ date; uname -a; uptime; df -k; cat /proc/meminfo; } > "$work/debug-info/system.txt" 2>&1
tar czf "$1" -C "$work" debug-info
