#!/usr/bin/env bash
# Stand-in for the book-store web service, used only for runs and tests: builds the sample book's
# MA03 search database (full/micro/search.sqlite) from search.sql. Run it after changing search.sql.
set -euo pipefail
cd "$(dirname "$0")"
rm -f full/micro/search.sqlite
sqlite3 full/micro/search.sqlite < search.sql
