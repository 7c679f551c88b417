/*
 * Connection schemes that can be chosen for an MQTT broker address.
 */
package at.lorrorix.flowy.core.enums;

public enum MqttScheme {

    TCP,
    MQTT,
    MQTTS,
    WEBSOCKETS,
    SSL
}
