/*
 * Message broker kinds: Kafka, JMS, RabbitMQ, AWS SQS and MQTT.
 */
package at.lorrorix.flowy.core.enums;

public enum MessagingServiceType {

    KAFKA,
    JMS,
    RABBITMQ,
    AWS_SQS,
    MQTT
}
