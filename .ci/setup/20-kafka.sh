#!/usr/bin/env bash
# Starts a local Kafka broker (kafka_2.11 0.10.1.1 from Maven Central) with its ZooKeeper, for the
# push/activity/messaging part's mqueue client:
#   ZooKeeper 127.0.0.1:2181, Kafka 127.0.0.1:9092 (topics are created on first use)
# Data and logs under $KAFKA_HOME (default /var/tmp/security-kafka). Safe to run more than once.
set -euo pipefail
KH=${KAFKA_HOME:-/var/tmp/security-kafka}
mkdir -p "$KH"
up() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }
if ! grep -q jaxb-api "$KH/classpath.txt" 2>/dev/null; then
  cat > "$KH/pom.xml" <<'POM'
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>kafka-server</artifactId><version>1</version>
  <dependencies><dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.11</artifactId><version>0.10.1.1</version></dependency>
    <dependency><groupId>javax.xml.bind</groupId><artifactId>jaxb-api</artifactId><version>2.3.1</version></dependency></dependencies>
</project>
POM
  (cd "$KH" && mvn -B -q dependency:build-classpath -Dmdep.outputFile="$KH/classpath.txt" >/dev/null)
fi
CP=$(cat "$KH/classpath.txt")
cat > "$KH/log4j.properties" <<'L4J'
log4j.rootLogger=WARN, stdout
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.layout.ConversionPattern=[%d] %p %m (%c)%n
L4J
JOPTS="-Xmx256m -Dlog4j.configuration=file:$KH/log4j.properties --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED"
if ! up 2181; then
  # a fresh ZooKeeper and broker each start, so no broker registration of an earlier run is left
  rm -rf "$KH/zookeeper" "$KH/kafka-logs"
  printf 'tickTime=2000\ndataDir=%s\nclientPort=2181\nclientPortAddress=127.0.0.1\nmaxClientCnxns=0\n' "$KH/zookeeper" > "$KH/zoo.cfg"
  nohup java $JOPTS -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain "$KH/zoo.cfg" >"$KH/zookeeper.log" 2>&1 &
  for i in $(seq 60); do up 2181 && break; sleep 1; done
fi
if ! up 9092; then
  cat > "$KH/server.properties" <<PROPS
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
advertised.listeners=PLAINTEXT://127.0.0.1:9092
log.dirs=$KH/kafka-logs
zookeeper.connect=127.0.0.1:2181
num.partitions=1
offsets.topic.replication.factor=1
offsets.topic.num.partitions=1
auto.create.topics.enable=true
group.initial.rebalance.delay.ms=0
PROPS
  nohup java $JOPTS -cp "$CP" kafka.Kafka "$KH/server.properties" >"$KH/kafka.log" 2>&1 &
  pid=$!
  for i in $(seq 90); do up 9092 && break; kill -0 $pid 2>/dev/null || break; sleep 1; done
fi
up 9092 || { echo "Kafka did not start, see $KH/kafka.log" >&2; tail -20 "$KH/kafka.log" >&2; exit 1; }
# a fresh broker creates its offsets topic on the first group request: join a group once, so the group
# coordinator is there before the mqueue client asks for it
cat > "$KH/Warmup.java" <<'JAVA'
import java.util.*;
import org.apache.kafka.clients.consumer.KafkaConsumer;
public class Warmup {
  public static void main(String[] a) {
    Properties p = new Properties();
    p.put("bootstrap.servers", "127.0.0.1:9092");
    p.put("group.id", "warmup");
    p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    p.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    try (KafkaConsumer<String, String> c = new KafkaConsumer<>(p)) {
      c.subscribe(List.of("warmup"));
      long end = System.currentTimeMillis() + 90000;
      while (c.assignment().isEmpty() && System.currentTimeMillis() < end) c.poll(500);
      if (c.assignment().isEmpty()) System.exit(1);
    }
  }
}
JAVA
timeout 120 java -cp "$CP" -Dlog4j.configuration=file:$KH/log4j.properties "$KH/Warmup.java" || { echo "Kafka's group coordinator did not come up" >&2; exit 1; }
echo "Kafka on 127.0.0.1:9092, ZooKeeper on 127.0.0.1:2181"
