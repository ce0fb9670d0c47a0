// MQTT: subscribes to a topic and publishes a message to it, using the broker
// set in the app's preferences. Incoming messages are passed to onMqttMessage.
var topic = "de.elronex.v8test/example";

function onMqttMessage(msgTopic, message) {
    print("received on " + msgTopic + ": " + message);
}

mqttSubscribe(1, topic);
// retain = true: the broker keeps the message and delivers it to the subscription
// even if the subscription completes after the publish.
mqttPublish(1, true, topic, "Hello from v8test at " + new Date().toISOString());
print("subscribed to and published on " + topic);
