/*
 * Wraps an asynchronous Paho MQTT client. Either constructor builds the connect options (clean
 * session, optional user name and password, and, with SSL, a socket factory fed from a CA file
 * under the script storage path), then starts a connect at once. Publish and subscribe first wait
 * for any pending connect token. If the client is still not connected, they start a new connect
 * instead of sending. Connect results, log lines and incoming messages go out through three
 * callbacks, each of which may be null, and subscribed topics are kept so they can all be removed
 * together.
 */
package de.elronex.v8test.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class MQTTPublisher implements MqttCallback {
	private final Context context;
	private final String brokerUrl;
	private String clientId;
	private String user;
	private String password;
	private final boolean useSSL;
	private String certificateFile;
	private boolean cleanSession;
	
	private MqttClientPersistence usePersistence = null;
	
	/**
	 * Passed to the connect call as its user context object, so the connect token carries it back
	 * to the listener.
	 */
	private final static String connectionString = "connect to server";
	
	private MqttAsyncClient client;
	private MqttConnectOptions conOpt;
	
	private final IMqttConnectionCallback connectionCallback;
	private final ILogMessageCallback logMessageCallback;
	private final IMqttMessageCallback mqttMessageCallback;
	
	/**
	 * Set just before a connect is issued and reset by either listener method, so repeated calls
	 * to reconnect cannot start overlapping connects.
	 */
	private boolean isConnecting = false;
	
	private boolean logMqttMessage;
	
	/**
	 * Token of the connect in flight, read and written under this object's monitor; publish and
	 * subscribe block on it, and the listener sets it back to null when the connect ends.
	 */
	private IMqttToken conToken;
	
	/**
	 * Only topics whose subscribe call returned without an exception are added; unsubscribeAll
	 * empties it.
	 */
	private Set<String> topicSet = new HashSet<String>();
	
	/**
	 * Reads every connection setting from the default shared preferences; a non-numeric "port"
	 * value makes Integer.parseInt throw out of the constructor.
	 */
	public MQTTPublisher(
			Context context,
			IMqttConnectionCallback connectionCallback,
			ILogMessageCallback logMessageCallback,
			IMqttMessageCallback mqttMessageCallback) {
		this.context = context;
		this.connectionCallback = connectionCallback;
		this.logMessageCallback = logMessageCallback;
		this.mqttMessageCallback = mqttMessageCallback;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String broker = pref.getString("broker", "test.mosquitto.org");
		int port = Integer.parseInt(pref.getString("port", "1883"));
		clientId = pref.getString("clientId", MqttClient.generateClientId());
		cleanSession = pref.getBoolean("cleanSession", true);
		user = pref.getString("user", "");
		password = pref.getString("password", "");
		useSSL = pref.getBoolean("useSSL", false);
		
		certificateFile = pref.getString("certificateFile", "mosquitto_org.crt");
	
		logMqttMessage = pref.getBoolean("showMqttLog", true);
	
		// The generated default only applies when the key is absent, so a stored empty client id
		// is replaced here.
		if (clientId.isEmpty()) {
			clientId = MqttClient.generateClientId();
		}
		
		conOpt = new MqttConnectOptions();
		conOpt.setCleanSession(cleanSession);
		if (this.password != null && this.password.length() > 0) {
			conOpt.setPassword(this.password.toCharArray());
		}
		if (this.user != null && this.user.length() > 0) {
			conOpt.setUserName(this.user);
		}
		
		brokerUrl = (this.useSSL ? "ssl://" : "tcp://") + broker + ":" + port;
		
		if (useSSL) {
			SocketFactory.SocketFactoryOptions socketFactoryOptions = new SocketFactory.SocketFactoryOptions();
			FileInputStream fis = null;
			// The certificate file name is appended directly to the script storage path.
			String ca = Util.getScriptStoragePath(context) + this.certificateFile;
			
			try {
				File caFile = new File(ca);
				if (!caFile.exists()) {
					error("CA file not found: " + ca);
				} else {
					fis = new FileInputStream(caFile);
					socketFactoryOptions.withCaInputStream(fis);
				}
				// the socket factory is set even without a CA file
				conOpt.setSocketFactory(new SocketFactory(socketFactoryOptions));
			} catch (IOException e) {
				// If any exception is caught, setSocketFactory is never reached, and the connect
				// goes ahead with options that have no custom socket factory.
				error("CA file read error: " + ca + "\n" + e.getMessage());
			} catch (UnrecoverableKeyException e) {
				error(e.getMessage());
			} catch (CertificateException e) {
				error(e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				error(e.getMessage());
			} catch (KeyStoreException e) {
				error(e.getMessage());
			} catch (KeyManagementException e) {
				error(e.getMessage());
			} finally {
				// Runs whether or not the factory was built, so the CA stream is closed before the
				// connect begins.
				IOUtils.closeQuietly(fis);
			}
		}
		reconnect();
	}
	
	/**
	 * Takes a ready-made broker URL; only the MQTT log switch comes from preferences. Unlike the
	 * other constructor, a directory counts as a missing CA file, and an empty certificate name
	 * skips the CA without logging an error.
	 */
	public MQTTPublisher(
			Context context,
			String brokerUrl,
			String clientId,
			String user,
			String password,
			boolean cleanSession,
			boolean useSSL,
			String certificateFile,
			IMqttConnectionCallback connectionCallback,
			ILogMessageCallback logMessageCallback,
			IMqttMessageCallback mqttMessageCallback) {
		this.context = context;

		this.brokerUrl = brokerUrl;
		this.clientId = clientId;
		this.user = user;
		this.password = password;
		this.cleanSession = cleanSession;
		this.useSSL = useSSL;
		this.certificateFile = certificateFile;
		this.connectionCallback = connectionCallback;
		this.logMessageCallback = logMessageCallback;
		this.mqttMessageCallback = mqttMessageCallback;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		logMqttMessage = pref.getBoolean("showMqttLog", true);
	
		conOpt = new MqttConnectOptions();
		conOpt.setCleanSession(cleanSession);
		if (this.password != null && this.password.length() > 0) {
			conOpt.setPassword(this.password.toCharArray());
		}
		if (this.user != null && this.user.length() > 0) {
			conOpt.setUserName(this.user);
		}
		
		if (useSSL) {
			SocketFactory.SocketFactoryOptions socketFactoryOptions = new SocketFactory.SocketFactoryOptions();
			FileInputStream fis = null;
			String ca = Util.getScriptStoragePath(context) + this.certificateFile;
			
			try {
				File caFile = new File(ca);
				if (!caFile.exists() || !caFile.isFile()) {
					if (this.certificateFile.length() > 0) {
						error("CA file not found: " + ca);
					}
					
				} else {
					fis = new FileInputStream(caFile);
					socketFactoryOptions.withCaInputStream(fis);
				}
				// the socket factory is set even without a CA file
				conOpt.setSocketFactory(new SocketFactory(socketFactoryOptions));
			} catch (IOException e) {
				error("CA file read error: " + ca + "\n" + e.getMessage());
			} catch (UnrecoverableKeyException e) {
				error("UnrecoverableKeyException: " + e.getMessage());
			} catch (CertificateException e) {
				error("CertificateException: " + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				error("NoSuchAlgorithmException: " + e.getMessage());
			} catch (KeyStoreException e) {
				error("KeyStoreException: " + e.getMessage());
			} catch (KeyManagementException e) {
				error("KeyManagementException: " + e.getMessage());
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}
		reconnect();
	}
	
	private void log(String message) {
		if (logMessageCallback != null) {
			logMessageCallback.log(message);
		}
	}
	
	private void error(String message) {
		if (logMessageCallback != null) {
			logMessageCallback.error(message);
		}
	}
	
	/**
	 * Creates the client once and reuses it afterwards, so a later call after a disconnect
	 * reconnects the same instance. Failures are only logged, never thrown to the caller.
	 */
	private void reconnect() {
		try {
			if (client == null) {
				client = new MqttAsyncClient(brokerUrl, clientId, usePersistence);
				client.setCallback(this);
			}
			
			IMqttActionListener actionListener = new IMqttActionListener() {
				public void onSuccess(IMqttToken token)	{
					isConnecting = false;
					synchronized (MQTTPublisher.this) {
						conToken = null;
					}
					if (connectionCallback != null) {
						connectionCallback.onSuccess();
					}
					log("mqtt connected");
				}

				// The cause's message is logged when there is one, because the outer exception's
				// message is often generic.
				public void onFailure(IMqttToken token, Throwable e) {
					isConnecting = false;
					synchronized (MQTTPublisher.this) {
						conToken = null;
					}
					if (connectionCallback != null) {
						connectionCallback.onFailure();
					}
					if (e.getCause() != null) {
						log("mqtt failure: " + e.getCause().getMessage());
					} else {
						log("mqtt failure: " + e.getMessage());
					}
				}
			};

	
			// The token is stored under the monitor so a waiting publish or subscribe sees either
			// the new token or null, never a half-set state.
			if (!isConnecting) {
				isConnecting = true;
				synchronized (this) {
					conToken = client.connect(conOpt, connectionString, actionListener);
				}
				log("mqtt is connecting to " + brokerUrl);
			}
		} catch (MqttException e) {
			error("mqtt connect: " + e.getMessage());
		} catch (Exception e) {
			error("ex connect: " + e.getMessage());
		}
	}
	
	/**
	 * Returns without sending when no client exists. When the client is not connected after the
	 * wait, only a reconnect is started and this message is not sent. The payload is encoded with
	 * the platform default charset.
	 */
	public void publishMessage(String topic, String message, int qos, boolean retained) {
		if (isConnecting) {
			synchronized (this) {
				if (conToken != null) {
					try {
						conToken.waitForCompletion();
					} catch (MqttException e) {
						error("mqtt publishMessage: " + e.getMessage());
					}
				}
			}
		}
		if (client == null) {
			return;
		}
	
		if (!client.isConnected()) {
			reconnect();
		} else {
			try {
				client.publish(topic, message.getBytes(), qos, retained);
			} catch (MqttPersistenceException e) {
			} catch (MqttException e) {
				error("mqtt pub: " + e.getMessage());
			}
		}
	}

	/**
	 * Follows the same wait-then-check order as publishMessage; when not connected, the
	 * subscription is not made and the topic is not recorded.
	 */
	public void subscribeMessage(String topic, int qos) {
		if (isConnecting) {
			synchronized (this) {
				if (conToken != null) {
					try {
						conToken.waitForCompletion();
					} catch (MqttException e) {
					}
				}
			}
		}
		if (client == null) {
			return;
		}

		try {
			if (!client.isConnected()) {
				reconnect();
			} else {
				client.subscribe(topic, qos);
				topicSet.add(topic);
			}
		} catch (MqttException e) {
			error("mqtt sub: " + e.getMessage());
		}
	}

	
	@Override
	public void connectionLost(Throwable t) {
		// Only logs; the next publish or subscribe call is what starts a new connect.
		error("mqtt: connectionLost");
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		log("mqtt: deliveryComplete");
	}
	
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		if (logMessageCallback != null && logMqttMessage) {
			// The gray log line appears only when the "showMqttLog" preference is on; the payload
			// is decoded with the default charset for both the log and the message callback.
			logMessageCallback.info(new String(message.getPayload()), Color.GRAY);
		}
		if (mqttMessageCallback != null) {
			mqttMessageCallback.onMqttMessage(topic, new String(message.getPayload()));
		}
	}
	
	/**
	 * Sends every recorded topic in a single unsubscribe call; the set is cleared only if that
	 * call succeeds.
	 */
	public void unsubscribeAll() {
		try {
			if (client != null && topicSet.size() > 0) {
				client.unsubscribe(topicSet.toArray(new String[topicSet.size()]));
				topicSet.clear();
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isConnecting() {
		return isConnecting;
	}
	
	/**
	 * Unsubscribes before disconnecting while the client is still connected; the client object is
	 * kept, so reconnect can reuse it.
	 */
	public void disconnect() {
		try {
			if (client != null) {
				unsubscribeAll();
				client.disconnect();
				log("mqtt is disconnected");
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
}
