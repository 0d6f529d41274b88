#!/usr/bin/env bash
# Starts a standalone ActiveMQ 5 broker on 127.0.0.1:61616 (non-persistent, no JMX), the JMS
# provider that config/jms.properties names. The broker runs from the jars Maven resolves for
# this project (org.apache.activemq:activemq-broker, test scope in pom.xml), in the background;
# its log is target/broker/broker.log and its process id target/broker/broker.pid.
# Stop it with: kill "$(cat target/broker/broker.pid)"
set -e
cd "$(dirname "$0")/.."
HOST=127.0.0.1
PORT=61616
DIR=target/broker

port_open() {
	(exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null
}

if port_open; then
	echo "A broker already listens on $HOST:$PORT"
	exit 0
fi

mkdir -p "$DIR"
mvn -q -B -ntp dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$DIR/classpath.txt" > "$DIR/maven.log" 2>&1 \
	|| { cat "$DIR/maven.log"; exit 1; }
if ! grep -q "activemq-broker" "$DIR/classpath.txt"; then
	echo "org.apache.activemq:activemq-broker is not among the project's dependencies" >&2
	exit 1
fi

cat > "$DIR/ActiveMQBroker.java" <<'JAVA'
import org.apache.activemq.broker.BrokerService;

/** Runs one broker with the transport connector given as argument until the process ends. */
public class ActiveMQBroker {
	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("rispacs");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(args[0]);
		broker.start();
		broker.waitUntilStarted();
		System.out.println("ActiveMQ broker listening on " + args[0]);
		broker.waitUntilStopped();
	}
}
JAVA

nohup java -cp "$(cat "$DIR/classpath.txt")" "$DIR/ActiveMQBroker.java" "tcp://$HOST:$PORT" > "$DIR/broker.log" 2>&1 &
echo $! > "$DIR/broker.pid"
for i in $(seq 1 60); do
	if port_open; then
		echo "ActiveMQ broker started on $HOST:$PORT (pid $(cat "$DIR/broker.pid"))"
		exit 0
	fi
	if ! kill -0 "$(cat "$DIR/broker.pid")" 2>/dev/null; then
		break
	fi
	sleep 1
done
echo "The broker did not start:" >&2
cat "$DIR/broker.log" >&2
exit 1
