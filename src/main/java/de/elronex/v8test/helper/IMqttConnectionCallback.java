/*
 * Tells the caller whether an MQTT connection attempt succeeded or failed, passing no details
 * either way.
 */
package de.elronex.v8test.helper;

public interface IMqttConnectionCallback {
    void onSuccess();
    void onFailure();
}
