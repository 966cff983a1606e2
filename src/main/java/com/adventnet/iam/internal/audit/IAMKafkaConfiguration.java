/*
 * Collects the Kafka settings for audit messaging. getConfig assembles producer Properties from
 * the IAM broker list, string serializers for keys and values, and an optional custom partitioner.
 * The other getters read single settings from AccountsConfiguration and fall back to built-in
 * defaults. Every value is returned as a String, so callers parse numbers and booleans themselves.
 */
package com.adventnet.iam.internal.audit;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.DeploymentSpecificConfiguration;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMKafkaConfiguration 
{
	private static final Logger LOGGER = Logger.getLogger(IAMKafkaConfiguration.class.getName());

	public static Properties getConfig() 
	{
		Properties props = new Properties();
		props.put("bootstrap.servers", getIAMKafkaBrokerList());
		props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("request.required.acks", "1");
		
		// When kafka.producer.isLoadBalanced is "true", the producer is given KafkaParititioner by
		// its class-name string.
		if(Boolean.parseBoolean(getPartitionLoadBalancing())) {
			LOGGER.log(Level.INFO, "Using Custom Load Balancing Partitioner");
			props.put("partitioner.class", "com.adventnet.iam.internal.audit.KafkaParititioner");
		}

		return props;
	}
	
	public static String getIAMKafkaBrokerList()
	{
		// Broker keys are prefixed with the deployment name, so each deployment can point at its
		// own cluster; the default list applies when that key is absent.
		return AccountsConfiguration.getConfiguration(DeploymentSpecificConfiguration.getDeployment()+"_iamkafka.bootstrap.servers", 
				"172.20.45.197:9092,172.20.45.206:9092,172.20.43.23:9092");
	}
	
	public static String getMQKafkaBrokerList()
	{
		// Uses the same deployment-prefixed lookup for a separate broker list kept under the
		// metadata.broker.list key.
		return AccountsConfiguration.getConfiguration(DeploymentSpecificConfiguration.getDeployment()+"_metadata.broker.list", 
				"172.20.5.70:9092,172.20.11.198:9092,172.20.6.218:9092");
	}
	
	public static String getTopicName()
	{
		return AccountsConfiguration.getConfiguration("kafka.topic.name", "AccountsAudit");
	}
	
	public static String getVerificationTopicName()
	{
		return AccountsConfiguration.getConfiguration("kafka.verification.topic.name", "AccountsVerificationAudit");
	}

	public static String getValidationTopicName()
	{
		return AccountsConfiguration.getConfiguration("kafka.validation.topic.name", "AccountsValidationAudit");
	}

	public static String getKafkaConsumerHost() {		
		// The empty default means no consumer host is set unless the key is configured.
		return AccountsConfiguration.getConfiguration("kafka.consumer.ip", "");
	}
	
	public static String getActivePartitionPercentage() {		
		// The two partition percentages default to "70" and "90" and are returned unparsed.
		return AccountsConfiguration.getConfiguration("kafka.producer.activePartition", "70");
	}
	
	public static String getMaxActivePartitionPercentage() {		
		return AccountsConfiguration.getConfiguration("kafka.producer.maxActivePartition", "90");
	}
	
	public static String getMessageRefreshRate() {		
		// Defaults to "10000", returned as a string; no unit is applied here.
		return AccountsConfiguration.getConfiguration("kafka.producer.messageRefreshRate", "10000");
	}
	
	public static String getPartitionLoadBalancing() {		
		return AccountsConfiguration.getConfiguration("kafka.producer.isLoadBalanced", "false");
	}

}
