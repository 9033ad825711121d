/*
 * Keeps one MQTT connection open for each push-only mail account and starts a mail check when a
 * non-empty message arrives on that account's topic. Start and reconnect intents run subscribe on
 * an AsyncTask. subscribe connects the accounts that qualify and drops the connections of accounts
 * that no longer do. Stop intents and onDestroy disconnect everything. A lost connection or a
 * failed connect sets a reconnect alarm. The static connection map is shared by the service, the
 * background task and the MQTT callback threads, and mConnectionMapLock guards it.
 */
package cn.bralefen.app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import cn.bralefen.app.Account;
import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.controller.MessagingController;
import cn.bralefen.app.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

public class PushBralefen  extends CoreService {
	private static final String ACTION_START = "cn.bralefen.action.PUSH.START";
	private static final String ACTION_STOP  = "cn.bralefen.action.PUSH.STOP";
	private static final String ACTION_RECONNECT = "cn.bralefen.action.PUSH.RECONNECT";
	/**
	 * 5 * 60 * 1000 = 300000 ms, so a reconnect alarm fires five minutes after it is set.
	 */
	private static final long RETRY_INTERVAL = 5 * 60 * 1000;

	public static final String PREF_STARTED = "isStarted";
    public static final String PREF_RETRY = "retryInterval";
    public static final String PREF_DEVICE_ID = "deviceID";
	
	public static final String TAG = "BralefenPushService";
	public static final String NOTIF_TITLE = "Bralefen";

	/**
	 * Static and overwritten by subscribe for each account. It is reset to 6220 whenever the push
	 * URI gives no port.
	 */
	private static int mBrokerPort = 6220;
	/**
	 * Keep-alive interval in seconds, passed to MqttConnectOptions.
	 */
	private static short mKeepAliveTime = 90;
	private static final String TOPIC_BASE = "/bralefen/pushmail/";

	private ConnectivityManager mConnMan;
	/**
	 * Keyed by account UUID. Entries are added only by subscribe and removed by connectionLost,
	 * the stop action, onDestroy and subscribe's cleanup pass.
	 */
	private static volatile HashMap<String, MQTTConnection> mConnectionMap = new HashMap<String, MQTTConnection>();
	private static volatile ReentrantLock mConnectionMapLock = new ReentrantLock();
	
	public static void startService(Context context) {
		Intent i=new Intent();
		i.setClass(context, PushBralefen.class);
		i.setAction(ACTION_START);
		addWakeLock(context, i);
		context.startService(i);
    }
	
	/**
	 * Stopping also goes through context.startService, so the ACTION_STOP branch of
	 * startService(Intent, int) does the disconnecting.
	 */
	public static void stopService(Context context) {
		Intent i=new Intent();
		i.setClass(context, PushBralefen.class);
		i.setAction(ACTION_STOP);
		addWakeLock(context, i);
		context.startService(i);
	}

	@Override
	public int startService(Intent intent, int startId) {
		int result = Service.START_STICKY;
		
		setAutoShutdown(false);

		if (ACTION_START.equals(intent.getAction())) {
			try {
				Log.d(TAG, "Bralefen PushService started with startId = " + startId + " Connection count:" + mConnectionMap.size());
				// subscribe makes blocking network connects, so it runs on the AsyncTask's
				// background thread rather than the caller's.
				SubscriberTask task = new SubscriberTask();
				task.execute(startId);
			} catch (Exception e) {
				Log.d(TAG, "Bralefen PushService started with startId = " + startId + " catch exception ", e);
			}
		} else if (ACTION_STOP.equals(intent.getAction())) {
			try {
				Log.d(TAG, "Bralefen PushService stopping with startId = " + startId + " Connection count:" + mConnectionMap.size());
				mConnectionMapLock.lock();
				// Disconnects every connection while holding the lock, so connectionLost and
				// subscribe cannot change the map during the iteration. The map is then cleared.
				Iterator< Map.Entry<String, MQTTConnection> > iter = mConnectionMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, MQTTConnection> entry = iter.next();
					MQTTConnection conn = entry.getValue();
					if (null != conn) {
						conn.disconnect();
					}
				}
				mConnectionMap.clear();
			} catch (Exception e) {
				Log.d(TAG, "Bralefen PushService stop with startId = " + startId + " catch exception ", e);
			} finally {
				mConnectionMapLock.unlock();
			}
			result = Service.START_NOT_STICKY;
			// stopSelf(startId) stops the service only if no later start request has arrived since
			// this one.
			this.stopSelf(startId);
		} else if (ACTION_RECONNECT.equals(intent.getAction())) {
			try {
				Log.d(TAG, "Bralefen PushService reconnect with startId = " + startId);
				// Clears any pending alarm first, so that at most one reconnect alarm is pending.
				// When the network is down, a new alarm retries five minutes later.
				cancelReconnectSchedule();
				if (isNetworkAvailable()) {
					Log.d(TAG, "Bralefen PushService reconnect with startId = " + startId + " Network is Available");
					SubscriberTask task = new SubscriberTask();
					task.execute(startId);
				} else {
					Log.d(TAG, "Bralefen PushService reconnect with startId = " + startId + " Network is not Available");
					scheduleReconnect();
				}
			} catch (Exception e) {
				Log.d(TAG, "Bralefen PushService restarted with startId = " + startId + " catch exception ", e);
			}
		} else {
			result = Service.START_NOT_STICKY;
		}
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Creating bralefen push service");
		// Cached for isNetworkAvailable.
		mConnMan = (ConnectivityManager) getSystemService(PushBralefen.CONNECTIVITY_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		if (CoremailApp.isDebug()) {
			Log.i(TAG, "Bralefen push: onDestroy()");
		}
		// Same teardown as the stop action, so no connection outlives the service.
		mConnectionMapLock.lock();
		try {
			Iterator< Map.Entry<String, MQTTConnection> > iter = mConnectionMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, MQTTConnection> entry = iter.next();
				MQTTConnection conn = entry.getValue();
				if (null != conn) {
					conn.disconnect();
				}
			}
			
			mConnectionMap.clear();
		} finally {
			mConnectionMapLock.unlock();
		}
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	/**
	 * Wraps one MqttClient for one account and acts as its callback, so lost connections and
	 * incoming messages are reported with that account's UUID.
	 */
	private class MQTTConnection implements MqttCallback {
		MqttClient mqttClient = null;
		String mUUid;
		
		public MQTTConnection(String uuid, String brokerHostName, int port,
				String userName, String password, String initTopic) throws MqttException {
			// Create connection spec
			String mqttConnSpec = "tcp://" + brokerHostName + ":" + port;
			mUUid = uuid;
			// Create the client and connect
			mqttClient = new MqttClient(mqttConnSpec,
					MqttClient.generateClientId(), null);

			mqttClient.setCallback(this);
			MqttConnectOptions connOpt = new MqttConnectOptions();
			connOpt.setKeepAliveInterval(mKeepAliveTime);
			connOpt.setUserName(userName);
			connOpt.setPassword(password.toCharArray());
			connOpt.setConnectionTimeout(60);
			
			mqttClient.connect(connOpt);

			Log.d(TAG, "Connection established to " + brokerHostName + " on topic " + initTopic);
		}

		// disconnect
		public void disconnect() {
			try {
				if (null != mqttClient) {
					Log.d(TAG, "Begin disconnect " + mUUid);
					mqttClient.disconnect();
					Log.d(TAG, "End disconnect " + mUUid);
				}
			} catch (MqttException e) {
				Log.e(TAG, "Bralefen push disconnect MqttException ", e);
			} finally {
				mqttClient = null;
			}
		}

		/**
		 * When there is no live client this only logs and returns without throwing, so the caller
		 * still stores the connection.
		 */
		private void subscribeToTopic(String topicName) throws MqttException {
			if ((mqttClient == null) || (mqttClient.isConnected() == false)) {
				// quick sanity check - don't try and subscribe if we don't have
				// a connection
				Log.d(TAG, "Connection error" + "No connection");
			} else {
				mqttClient.subscribe(topicName);
			}
		} // end subscribeToTopic()

		// methods implemented by MqttCallback
		@Override
		public void connectionLost(Throwable throwable) {
			Log.d(TAG, "Mqtt connection of "+ mUUid + " lost");
			mConnectionMapLock.lock();
			mConnectionMap.remove(mUUid);
			mConnectionMapLock.unlock();
			Log.d(TAG, "Remove "+ mUUid + " from connection pool, pool size now:" + mConnectionMap.size());
			cancelReconnectSchedule();
			scheduleReconnect();
		}

		@Override
		public void messageArrived(String topic,
				MqttMessage mqttMessage) throws Exception {
			// Called when a message arrives from the server that matches any
			// subscription made by the client
			try {
				// Empty payloads are skipped. Under MQTT, publishing an empty retained message
				// clears the broker's retained message, and the empty copy delivered back to this
				// subscription is then ignored instead of looping.
				String s = new String(mqttMessage.getPayload(), "UTF-8");
				if (!s.isEmpty()) {
					Log.d(TAG, "Got message" + s);
					Utility.registerPush(PushBralefen.this);
					showNotification(mUUid, getString(R.string.get_pushmail_notify));
					MqttMessage emptyMsg = new MqttMessage();
					emptyMsg.setRetained(true);
					emptyMsg.setQos(0);
					mqttClient.getTopic(topic).publish(emptyMsg);
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception ", e);
			}
		}
		
		@Override
		public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {
			// Called when delivery for a message has been completed, and all
			// acknowledgments have been received
		}

	}
	
	/**
	 * Shows nothing itself. It looks up the account by UUID and asks MessagingController to check
	 * its mail.
	 */
	private synchronized void showNotification(String uuid, String text) {
	    Preferences preferences = Preferences.getPreferences(getApplicationContext());
	    Account thisAccount = preferences.getAccount(uuid);
	    MessagingController.getInstance(getApplication()).checkMail(this, thisAccount, true, true, null);
	}
	
	/**
	 * Runs subscribe with the first parameter as the startId. Exceptions are logged and do not
	 * reach the caller.
	 */
	class SubscriberTask extends AsyncTask<Integer, Void, Void> {
	    @Override
	    protected Void doInBackground(Integer... startID) {
	    	try {
	    		subscribe(startID[0]);
	    	} catch (Exception e) {
	    		Log.i(TAG, "Catch exception in SubscriberTask doInBackground() ", e);
	    	}
	        return null;
	    }
	}
	
	/**
	 * One-shot RTC_WAKEUP alarm. The intent and request code 0 are always the same, so the
	 * PendingIntents match and setting again replaces the earlier alarm.
	 */
	public void scheduleReconnect() {
		Log.d(TAG, "scheduleReconnect now");
		Intent i = new Intent();
		i.setClass(this, PushBralefen.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_INTERVAL, pi);
	}

	/**
	 * Builds a PendingIntent identical to the one in scheduleReconnect, which AlarmManager.cancel
	 * needs in order to find the alarm.
	 */
	public void cancelReconnectSchedule() {
		Log.d(TAG, "cancelReconnectSchedule now");
		Intent i = new Intent();
		i.setClass(this, PushBralefen.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}
	
	/**
	 * Returns false when there is no active network or the active network is not connected.
	 */
	private boolean isNetworkAvailable() {
        NetworkInfo info = mConnMan.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }
	
	/**
	 * Synchronized, so overlapping SubscriberTasks from repeated start intents run one at a time.
	 */
	private synchronized void subscribe(int startId) {
		// Connects every push-only account to its notification topic
		// and drops connections of accounts that no longer qualify

		Log.d(TAG, "Begin subscribe thread with startId " + startId);

		boolean bAllOK = true;

		Preferences preferences = Preferences.getPreferences(getApplicationContext());
		Collection<Account> availableAccounts = preferences.getAvailableAccounts();
		HashSet<String> accountUUIDSet = new HashSet<String>();
		for (Account account : availableAccounts) {
			// An interval of zero marks an account that depends on push instead of polling.
			if (0 == account.getAutomaticCheckIntervalMinutes()) { // only push mail support
				URI pushUri;
				try {
					if (null == account.getPushMailUri()) {
						continue;
					}
					pushUri = new URI(account.getPushMailUri());
				} catch (URISyntaxException e) {
					Log.e(TAG, "GAL URISyntaxException in subscribe ", e);
					continue;
				}

				String host = pushUri.getHost();

				// read broker port from parameter
				mBrokerPort = 6220;
				if (pushUri.getPort() != -1) {
					mBrokerPort = pushUri.getPort();
				}

				String user = null;
				String passwd = null;
				if (pushUri.getUserInfo() != null) {
					try {
						// The user info is split on ':' and the second and third parts are
						// URL-decoded. For example, "p:alice:pw" gives user "alice" and password
						// "pw".
						String[] userInfoParts = pushUri.getUserInfo().split(":");
						user = URLDecoder.decode(userInfoParts[1], "UTF-8");
						passwd = URLDecoder.decode(userInfoParts[2], "UTF-8");
					} catch (UnsupportedEncodingException enc) {				
						Log.e(TAG, "Couldn't urldecode username or password in subscribe", enc);
					}
				}
				
				if (user != null && passwd != null) {
					// Added before connecting, so an account that is already connected is kept
					// through the cleanup pass below.
					accountUUIDSet.add(account.getUuid());
					
					mConnectionMapLock.lock();
					// Already-connected accounts are skipped, so repeated start intents do not
					// open duplicate connections.
					boolean bConnected = mConnectionMap.get(account.getUuid()) != null;
					
					if (user != null && passwd != null && !bConnected) {
						Log.d(TAG, "Connecting " + host + " port " + mBrokerPort + " with user " + user + " and uuid " + account.getUuid()); 

						MQTTConnection connection = null;
						try {
							connection = new MQTTConnection(account.getUuid(), host, mBrokerPort, user, passwd, user);
							// Each account listens on TOPIC_BASE plus its user name, for example
							// "/bralefen/pushmail/alice".
							connection.subscribeToTopic(TOPIC_BASE + user);
							mConnectionMap.put(account.getUuid(), connection);
							Log.d(TAG, "Bralefen PushService add uuid " + account.getUuid() + " with startId = " + startId + " Connection count:" + mConnectionMap.size());
						} catch (Exception e) {
							// connection is still null if the constructor threw. A connection that
							// connected but failed to subscribe is disconnected and never stored.
							// Either failure makes the pass schedule a reconnect.
							if (connection != null) {
								connection.disconnect();
							}
							Log.e(TAG, "Exception: ", e);
							bAllOK = false;
						}
					}
					mConnectionMapLock.unlock();
				}
			}
		}
		
		// remove connections of accounts that were not kept above
		List<String> eraseUUIDList = new ArrayList<String>();
		mConnectionMapLock.lock();
		try {
			Iterator< Map.Entry<String, MQTTConnection> > iter = mConnectionMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, MQTTConnection> entry = iter.next();
				if (!accountUUIDSet.contains(entry.getKey())) {
					MQTTConnection conn = entry.getValue();
					if (null != conn) {
						conn.disconnect();
					}
					eraseUUIDList.add(entry.getKey());
				}
			}

			for (Iterator<String> iterase = eraseUUIDList.iterator();iterase.hasNext();) {
				mConnectionMap.remove(iterase.next());
			}
		} finally {
			mConnectionMapLock.unlock();
		}
		
		// Any failed connect retries in five minutes. If every connect succeeded and no connection
		// remains, no account needs push and the service stops.
		if (!bAllOK) {
			scheduleReconnect();
		} else {
			if (mConnectionMap.isEmpty()) {
				stopSelf(startId);
			}
		}
	}
}
