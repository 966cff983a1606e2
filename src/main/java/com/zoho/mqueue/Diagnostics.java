/*
 * Runs an on-demand connectivity check against brokers when the watched diagnostics file appears.
 * WatchFile calls onCreate, which checks that the file belongs to this process's user and reads
 * the hosts from it. For each host it resolves names containing ".com" and probes the Kafka and
 * ZooKeeper ports. Only if both ports answer does it send one message to partition 0 of the
 * diagnostic topic and read it back. Each host's text and status go into one JSON object keyed by
 * host, next to ZooKeeper connection data, and the whole object is appended to the file. A static
 * flag allows no new run until onDelete clears it.
 */
package com.zoho.mqueue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches /tmp/mqclient.diagnostics; when this process's user creates the file it reads "##"-separated
 * hosts from it, checks each one and appends the results as JSON between "##" markers to the same file.
 */
public class Diagnostics implements WatchFileListener {
	private static final Logger LOGGER = Logger.getLogger(Diagnostics.class.getName());
	private static WatchFile watchFile = null;
	private static final String DIAGNOSTIC_FILE = "mqclient.diagnostics";
	/**
	 * Set by onCreate and cleared only by onDelete, so later create events are skipped until the
	 * file has been deleted, even after a run that returned early.
	 */
	private static boolean isDiagnosisRunning = false;
	/**
	 * Every check uses this topic, and partition 0, both for the produced record and for the
	 * consumer assignment.
	 */
	private static final String DIAGNOSTIC_TOPIC_NAME = "SasMQ";
	private static final int PARTITION = 0;
	/**
	 * Assigned by initialize; onCreate uses it for the owner check, the read and the append.
	 */
	private static File mqDiagFile;
	/**
	 * JSON key that holds the result of MQueueUtil.checkZKConnectionThreshold.
	 */
	private static final String ZK_CONNECTIONS_KEY = "ZooKeeper Connections";

	/**
	 * Any failure while creating or starting the watcher is logged and diagnostics stay off; the
	 * class load that called this carries on.
	 */
	static void initialize() {
		try {
			String path = "/tmp/" + DIAGNOSTIC_FILE;
			mqDiagFile = new File(path);
			watchFile = new WatchFile(mqDiagFile, new Diagnostics());
			// Daemon, so the watcher does not on its own hold the JVM open.
			watchFile.setDaemon(true);
			watchFile.start();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to initialize Client diagnostics: ", e);
		}
	}

	/**
	 * Returns false, with a reason appended to builder, if the produce step or the consume step
	 * throws; both clients are closed on every path. Failure to look up the local address
	 * propagates as an IOException.
	 */
	static boolean checkKafkaClient(final String broker, final StringBuilder builder) throws IOException {
		final String brokerAndPort = broker+":"+Configurator.KAFKA_PORT;
		try (KafkaProducer<String, String> kafkaProducer = getKafkaProducer(brokerAndPort);) {
			// The consumer group id is this machine's IP address.
			try (KafkaConsumer<String, String> kafkaConsumer = getKafkaConsumer(brokerAndPort, InetAddress.getLocalHost().getHostAddress())) {
				final String topic = DIAGNOSTIC_TOPIC_NAME;
				List<TopicPartition> topicPartitionList = new ArrayList<>();
				topicPartitionList.add(new TopicPartition(topic, PARTITION));
				// assign pins the consumer to partition 0 without group rebalancing. seekToEnd is
				// lazy, so the poll moves the position to the current end before anything is
				// produced, and the later poll can pick up the new message.
				kafkaConsumer.assign(topicPartitionList);
				kafkaConsumer.seekToEnd(topicPartitionList);
				kafkaConsumer.poll(2000L);
				try {
					computeProduceTime(kafkaProducer, broker, topic, builder);
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "exception while producing message"+e.toString());
					builder.append(System.lineSeparator())
							.append("Failed to produce to broker ")
							.append(broker)
							.
									append(". Kindly check whether Kafka is running properly in that node");
					return false;
				}
				try {
					computeConsumeTime(kafkaConsumer, brokerAndPort, builder);
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "exception while consuming message {0}", e.toString());
					builder.append(System.lineSeparator())
							.append("Failed to consume from broker ")
							.append(broker).
							append(". Kindly check whether Kafka is running properly in that node");
					return false;
				}
				return true;
			}
		}
	}

	private static void computeProduceTime(final KafkaProducer<String, String> kafkaProducer, String broker, String topic,
			final StringBuilder builder) throws Exception {
		long time = System.currentTimeMillis();
		String value = "This is a diagnostic message " + time;
		long producedOffset = -1L;
		ProducerRecord<String, String> record = new ProducerRecord(topic, Integer.valueOf(PARTITION), Long.valueOf(System.currentTimeMillis()), "key", value);

		// get() blocks until the broker answers under acks=all; a failed send throws, and the
		// caller reports a produce failure.
		RecordMetadata recordMetadata = kafkaProducer.send(record).get();
		producedOffset = recordMetadata.offset();
		// The time covers building the record, the send and the acknowledgement.
		long timeToProduce = System.currentTimeMillis() - time;

		builder.append(System.lineSeparator())
				.append("Message produced successfully to broker ")
				.append(broker)
				.append(" in partition - ")
				.append(String.valueOf(recordMetadata.partition()))
				.append(" at an offset- ")
				.append(String.valueOf(producedOffset))
				.append(" in ")
				.append(String.valueOf(timeToProduce))
				.append(" milliseconds");
	}

	private static void computeConsumeTime(KafkaConsumer<String, String> kafkaConsumer, String broker,
			StringBuilder builder) throws Exception {
		long consumedOffset = -1L;
		String consumedMsg = "";

		long time = System.currentTimeMillis();
		// Waits up to 3000 ms and reports only the first record returned. If none arrives, the
		// line is still written with offset -1 and an empty message.
		ConsumerRecords<String, String> records = kafkaConsumer.poll(3000L);
		Iterator iterator = records.iterator();
		if (iterator.hasNext()) {
			ConsumerRecord<String, String> consumerRecord = (ConsumerRecord)iterator.next();
			consumedOffset = consumerRecord.offset();
			consumedMsg = consumerRecord.value();
		}
		Long timeToConsume = Long.valueOf(System.currentTimeMillis() - time);

		builder.append(System.lineSeparator())
				.append("Message '")
				.append(consumedMsg)
				.append("' consumed successfully from broker ")
				.append(broker)
				.append(" at an offset ")
				.append(String.valueOf(consumedOffset))
				.append(" in ")
				.append(String.valueOf(timeToConsume))
				.append(" milliseconds");
	}

	private static KafkaProducer<String, String> getKafkaProducer(String broker){
		Properties producerProperties = new Properties();
		producerProperties.put("bootstrap.servers", broker);
		producerProperties.put("acks", "all");
		// With retries 0 a failed send surfaces at once. The batch and buffer sizes below are 16
		// KiB and 32 MiB.
		producerProperties.put("retries", Integer.valueOf(0));
		producerProperties.put("batch.size", Integer.valueOf(16384));
		producerProperties.put("linger.ms", Integer.valueOf(1));
		producerProperties.put("buffer.memory", Integer.valueOf(33554432));
		producerProperties.put("key.serializer", StringSerializer.class.getName());
		producerProperties.put("value.serializer", StringSerializer.class.getName());

		return new KafkaProducer(producerProperties);
	}

	private static KafkaConsumer<String, String> getKafkaConsumer(String broker, String groupName) {
		Properties consumerProperties = new Properties();
		consumerProperties.put("bootstrap.servers", broker);
		consumerProperties.put("group.id", groupName);
		// Offsets are committed automatically every second under the group named by the caller.
		consumerProperties.put("enable.auto.commit", "true");
		consumerProperties.put("auto.commit.interval.ms", "1000");
		consumerProperties.put("key.deserializer", StringDeserializer.class.getName());
		consumerProperties.put("value.deserializer", StringDeserializer.class.getName());

		return new KafkaConsumer(consumerProperties);
	}

	@Override
	public void onCreate() {
		if (isDiagnosisRunning) {
			LOGGER.log(Level.INFO, "Diagnosis is already running in the application server. Hence skipping....");
		} else {
			isDiagnosisRunning = true;
			try {
				// A file or link that another user made in the shared folder is left alone.
				if (!Files.getOwner(mqDiagFile.toPath(), LinkOption.NOFOLLOW_LINKS).getName().equals(System.getProperty("user.name"))) {
					return;
				}
				// Append mode leaves the existing content in place, so the read below still sees
				// the host list.
				try(BufferedWriter writer = new BufferedWriter(new FileWriter(mqDiagFile, true))) {
					String[] urls = new String(Files.readAllBytes(mqDiagFile.toPath()), "UTF-8").trim().split("##");

					if (urls.length == 0) {
						LOGGER.log(Level.SEVERE, "Failed to read URL data from Diagnostic file");
						return;
					}
					JSONObject diagnosticData = new JSONObject();
					// An IOException from any host ends the run here, and nothing is appended.
					checkConnectivity(urls, diagnosticData);
					// A JSON failure in the ZooKeeper step is logged, and the host results are
					// still written.
					try {
						JSONObject obj = MQueueUtil.checkZKConnectionThreshold();
						diagnosticData.put(ZK_CONNECTIONS_KEY, obj);
					} catch (JSONException e) {
						LOGGER.log(Level.SEVERE, "Exception occured when getting ZK Connection timeout ", e);
					}

					// The result is framed by "##" lines, the same separator the input uses.
					writer.append(System.lineSeparator())
							.append("##")
							.append(System.lineSeparator())
							.append(diagnosticData.toString())
							.append(System.lineSeparator())
							.append("##");
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Exception occured when running MQ Client diagnostics", e);
			}
		}
	}

	/**
	 * Each entry gets its own builder and JSON object; a JSONException is logged and the loop
	 * moves on to the next entry.
	 */
	private void checkConnectivity(String[] urls, JSONObject diagnosticData) throws IOException {
		for (int i = 0; i < urls.length; i++) {
			try {
				StringBuilder builder = new StringBuilder();
				JSONObject diagnostics = new JSONObject();
				boolean status = false;

				// Entries without ".com" go straight to the port checks; entries with it continue
				// only if name resolution succeeds. status is always passed in as false.
				if (!urls[i].contains(".com") ||
						checkDomainConnectivity(builder, urls[i], diagnostics, diagnosticData, status)) {
					checkUrlConnectivity(urls[i], builder, diagnostics, diagnosticData, status);
				}
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "Exception occured when writing client diagnostic data to JSON", e);
			}
		}
	}

	/**
	 * If the name does not resolve, stores the text with status false under the entry and returns
	 * false. On success it only adds text, and the port checks write the final record.
	 */
	private boolean checkDomainConnectivity(StringBuilder builder, String url, JSONObject diagnostics, JSONObject diagnosticData, boolean status) throws JSONException {
		builder.append("Client diagnostics called with domain. Fetching IP Address mapped to domain");
		try {
			InetAddress address = InetAddress.getByName(url);

			builder.append(System.lineSeparator())
					.append("Domain is reachable in the machine and mapped to IP ")
					.append(address.getHostAddress())
					.append(". Checking whether the domain is reachable with port");
		} catch (UnknownHostException e) {
			builder.append(System.lineSeparator())
					.append("Host ")
					.append(url)
					.append(" is not reachable from application server. Kinldy check and fix it.");

			//Storing the connection data to JSON object
			diagnostics.put("message", builder.toString());
			diagnostics.put("status", status);

			//Storing the connectivity data for specific into diagnostic data as JSON object
			diagnosticData.put(url, diagnostics);
			return false;
		}
		return true;
	}

	/**
	 * Both port checks run even if the Kafka one fails, because &= does not short-circuit, so the
	 * text covers both ports.
	 */
	private void checkUrlConnectivity(String url, StringBuilder builder, JSONObject diagnostics, JSONObject diagnosticData, boolean status) throws JSONException, IOException {
		boolean isConnected = DiagnosticsUtil.checkConnectionToPort(url, Configurator.KAFKA_PORT, builder,
				"Kafka");
		isConnected &= DiagnosticsUtil.checkConnectionToPort(url, Configurator.ZK_PORT, builder,
				"ZooKeeper");
		
		// Any closed port records status false and skips the client round trip.
		if (!isConnected) {
			//Storing the connection data to JSON object
			diagnostics.put("message", builder.toString()); 
			diagnostics.put("status", status);

			//Storing the connectivity data for specific into diagnostic data as JSON object
			diagnosticData.put(url, diagnostics);
			return;
		}
		
		// status becomes true only when both the produce step and the consume step succeed.
		if (Diagnostics.checkKafkaClient(url, builder)) {
			status = true;
		}
		//Storing the connection data to JSON object
		diagnostics.put("message", builder.toString());
		diagnostics.put("status", status);

		//Storing the connectivity data for specific into diagnostic data as JSON object
		diagnosticData.put(url, diagnostics);
	}


	@Override
	public void onDelete() {
		// Clearing the flag lets the next creation of the file start a new run.
		isDiagnosisRunning = false;
	}

	
}
