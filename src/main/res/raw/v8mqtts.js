// MQTT over TLS: connects to the broker with the CA certificate file "ca.crt"
// (from the scripts folder), then subscribes to a topic and publishes to it.
var broker = "test.mosquitto.org";
var topic = "de.elronex.v8test/example/tls";
var clientId = "v8test_" + Date.now();

function onMqttMessage(msgTopic, message) {
    print("received on " + msgTopic + ": " + message);
}

// mqttConnect(brokerUrl, clientId, user, password, cleanSession, useSSL, certificateFile)
mqttConnect("ssl://" + broker + ":8883", clientId, "", "", true, true, "ca.crt");
mqttSubscribe(1, topic);
// retain = true: the message is delivered even if the subscription completes after the publish.
mqttPublish(1, true, topic, "Hello over TLS from v8test at " + new Date().toISOString());
print("subscribed to and published on " + topic + " at " + broker);
