#!/usr/bin/env bash
# Starts MariaDB on 127.0.0.1:3306 (installed from Debian's packages: apt-get install mariadb-server),
# creates the database gecris with its user, and loads schema/*.sql in order, then the PACS database
# stand-in's procedures stubs/pacsdb/*.sql. With --keep, a
# database that already exists is left as it is. It also links DCMTK's worklist SCP (apt-get install
# dcmtk) into the WorklistRoot of config/worklist.properties, bin/wlmscpfs, where SCPInfoMgmt starts it.
set -e
cd "$(dirname "$0")/.."
mkdir -p worklist/bin && ln -sf "$(command -v wlmscpfs)" worklist/bin/wlmscpfs
cat > /etc/mysql/mariadb.conf.d/60-rispacs.cnf <<'CNF'
[mysqld]
lower_case_table_names = 1
sql_mode = NO_ENGINE_SUBSTITUTION
CNF
if ! mysqladmin ping --silent 2>/dev/null; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mysqld_safe > /dev/null 2>&1 &)
	for i in $(seq 1 60); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
if [ "$1" = "--keep" ] && mysql -uroot -e 'USE gecris' 2>/dev/null; then
	exit 0
fi
mysql -uroot <<'SQL'
DROP DATABASE IF EXISTS gecris;
CREATE DATABASE gecris DEFAULT CHARACTER SET utf8;
CREATE USER IF NOT EXISTS 'risadmin'@'localhost' IDENTIFIED BY 'risadmin';
CREATE USER IF NOT EXISTS 'risadmin'@'127.0.0.1' IDENTIFIED BY 'risadmin';
GRANT ALL PRIVILEGES ON *.* TO 'risadmin'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'risadmin'@'127.0.0.1';
SQL
shopt -s nullglob
for f in schema/*.sql stubs/pacsdb/*.sql; do
	mysql -uroot --default-character-set=utf8 gecris < "$f"
done
