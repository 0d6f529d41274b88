#!/usr/bin/env bash
# Starts the server from the repository root: MariaDB (the schema is loaded when the database does
# not exist yet), the JMS broker, the worklist SCPs of SCPInfoMgmt, JacORB's naming service on
# 127.0.0.1:2809, then com.ge.med.rispacs.Server with ./config. The server runs in the foreground;
# its log is log4j's.
# `scripts/start.sh xds` starts the XDS sharing server (com.ge.med.xds.Server) instead; it runs beside
# the RIS server from the same target/classes, so it builds only when they are not there yet.
set -e
cd "$(dirname "$0")/.."
if [ "$1" != xds ] || [ ! -d target/classes ]; then
	mvn -B -q -ntp package -Dmaven.test.skip=true dependency:copy-dependencies
fi
scripts/start-db.sh --keep
scripts/start-broker.sh
# The worklist SCPs that SCPInfoMgmt added are started again: <WorklistRoot>/bin/runwlmscpfs.sh.
WL="$(sed -n 's/^WorklistRoot=//p' config/worklist.properties)bin/runwlmscpfs.sh"
if [ "$1" != xds ] && [ -f "$WL" ]; then sh "$WL"; fi
CP="target/classes:target/dependency/*"
MAIN=com.ge.med.rispacs.Server
if [ "$1" = xds ]; then MAIN=com.ge.med.xds.Server; fi
ORB="-Dorg.omg.CORBA.ORBClass=org.jacorb.orb.ORB -Dorg.omg.CORBA.ORBSingletonClass=org.jacorb.orb.ORBSingleton"
if ! (exec 3<>/dev/tcp/127.0.0.1/2809) 2>/dev/null; then
	mkdir -p target/naming
	nohup java -cp "$CP" $ORB -DOAPort=2809 -DOAIAddr=127.0.0.1 org.jacorb.naming.NameServer > target/naming/naming.log 2>&1 &
	echo $! > target/naming/naming.pid
	for i in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/2809) 2>/dev/null && break; sleep 1; done
fi
# GlobeConfigUtil reads ${user.home}/rispacsconf/globe.properties: here, config/rispacsconf.
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$CP" $ORB \
	-DORBInitRef.NameService=corbaloc::127.0.0.1:2809/NameService -Duser.home="$PWD/config" \
	-Dlog4j.configuration=file:config/log4j.properties \
	$MAIN
