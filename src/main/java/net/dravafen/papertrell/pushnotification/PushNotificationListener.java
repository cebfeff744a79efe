package net.dravafen.papertrell.pushnotification;

/**
 * Told the push service's registration token once an IPNSListener has looked it up.
 */
public interface PushNotificationListener {

	/**
	 * The token, or "" when the service has none.
	 */
	void onReceivePNSToken(String token);
}
