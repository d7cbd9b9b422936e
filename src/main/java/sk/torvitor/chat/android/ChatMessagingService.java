/*
 * Turns a data push into a generic new-message notification, but only after local checks and a
 * check with the server. onMessageReceived filters the payload, the stored device id and the send
 * time. It then asks the push status endpoint whether the session still belongs to this device,
 * and rechecks the stored state under the PushRegistration class lock before posting. A new token
 * only triggers PushRegistration.refreshToken.
 */
package sk.torvitor.chat.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import org.json.JSONException;

public final class ChatMessagingService extends FirebaseMessagingService {
	@Override
	public void onNewToken(String token) {
		PushRegistration.refreshToken(this);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		var data = message.getData();
		// The payload needs exactly three entries with kind message; && binds tighter than ||, so
		// the permission test applies only from Android 13.
		if (!"message".equals(data.get("kind")) || data.size() != 3 || PushRegistration.foreground
				|| !PushRegistration.enabled(this) || !PushRegistration.bound(this)
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			return;
		var storage = PushRegistration.store(this);
		var deviceId = storage.getString("deviceId", "");
		var session = storage.getString("session", "");
		if (!deviceId.equals(data.get("deviceId")) || session.isEmpty()) return;
		try {
			// A missing or non-numeric sentAt throws NumberFormatException, which is caught below.
			var sentAt = Long.parseLong(data.get("sentAt"));
			var age = System.currentTimeMillis() - sentAt;
			// Accepts sentAt up to 5 minutes ahead of the local clock and up to one hour old; a
			// push sent two hours ago has age 7,200,000 and is dropped.
			if (age < -300_000 || age > 3_600_000) return;
			var status = PushRegistration.request("/push/status", session, null);
			if (!deviceId.equals(status.getString("deviceId"))
					|| status.getLong("expiresAt") <= System.currentTimeMillis()) return;
			// The status call ran without the lock, so clear or register may have changed the
			// session meanwhile; this recheck holds the same lock they use.
			synchronized (PushRegistration.class) {
				if (PushRegistration.foreground || !PushRegistration.enabled(this)
						|| !session.equals(storage.getString("session", ""))) return;
				var manager = getSystemService(NotificationManager.class);
				if (manager == null) {
					Log.e("TorvitorChat", "Notification manager unavailable.");
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					var channel = new NotificationChannel("torvitor_chat_messages",
							"Torvitor Chat", NotificationManager.IMPORTANCE_DEFAULT);
					channel.setDescription("Upozornenia na nové správy bez ich obsahu.");
					manager.createNotificationChannel(channel);
				}
				var opener = PendingIntent.getActivity(this, 0,
						new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				var builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? new Notification.Builder(this, "torvitor_chat_messages")
						: new Notification.Builder(this);
				// The notification always uses id 1, so each one replaces the last and
				// PushRegistration.clear can cancel it; its text never includes message content.
				manager.notify(1, builder.setSmallIcon(android.R.drawable.ic_dialog_info)
						.setContentTitle("Nová správa v Torvitor Chat")
						.setContentText("Otvor aplikáciu a prečítaj si správu.")
						.setContentIntent(opener)
						.setVisibility(Notification.VISIBILITY_PRIVATE)
						.setAutoCancel(true).build());
			}
		} catch (IOException | JSONException | NumberFormatException | SecurityException failure) {
			Log.e("TorvitorChat",
					"Push notification verification failed: " + failure.getClass().getSimpleName());
		}
	}
}
