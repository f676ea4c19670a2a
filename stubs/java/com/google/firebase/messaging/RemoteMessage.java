package com.google.firebase.messaging;

/**
 * Stand-in for Firebase's received push message: it carries a notification with a body, or none
 * when the message has only a data payload.
 */
public class RemoteMessage {

	private final Notification notification;

	public RemoteMessage(String notificationBody) {
		this.notification = new Notification(notificationBody);
	}

	/** A message with only a data payload. */
	public RemoteMessage() {
		this.notification = null;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {

		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
