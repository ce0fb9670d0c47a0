package de.elronex.v8test.helper;

/**
 * Interface used as mqtt callback
 */
public interface IMqttMessageCallback {
    /**
     * Called per received MQTT message with its topic and payload text.
     */
    void onMqttMessage(String topic, String message);
}
