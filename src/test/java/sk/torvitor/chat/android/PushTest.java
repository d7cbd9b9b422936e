/*
 * Tests push registration and delivery against a local stub server that holds one valid session.
 * The user first answers the notification prompt, and then the page registers push through the
 * bridge. The app binds a device id on the server, registers again when it gets a new messaging
 * token, and unbinds when push is cleared. Incoming messages are passed straight to the messaging
 * service. A notification is expected only for a message that is verified, recent and free of
 * content, and only while the chat is not in front.
 */
package sk.torvitor.chat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

public class PushTest extends ChatTestSupport {
	private StubServers server;
	/**
	 * Two UUIDs with their dashes removed give a 64-character hex session token.
	 */
	private final String session = (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", "");
	/**
	 * The session expires one hour from now, and registration replies echo this value.
	 */
	private final long expiresAt = System.currentTimeMillis() + 3_600_000;

	@Before
	public void chatServer() throws Exception {
		server = StubServers.get();
		server.addSession(session, expiresAt);
	}

	/** The user answers the notification prompt on the first chat page. */
	private void firstPage(boolean optIn) {
		launch();
		// Finishing the page load brings up the permission prompt, which is then answered.
		engine().finishPageLoad();
		answerPermissions(optIn);
	}

	/** The page registers push for a session. */
	private String register(String token) throws Throwable {
		var request = UUID.randomUUID().toString();
		bridge("{\"type\":\"registerPush\",\"request\":\"" + request + "\",\"token\":\"" + token
				+ "\",\"expiresAt\":" + expiresAt + "}");
		await(() -> reply("completeFileSave", request) != null);
		return reply("completeFileSave", request);
	}

	private NotificationManager notifications() {
		return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
	}

	@Test
	public void registrationBindsTheDeviceClearUnbindsAndANewTokenRenews() throws Throwable {
		firstPage(true);
		var reply = register(session);
		// The reply carries a 36-character device id and the same expiry.
		assertTrue(reply, reply.matches("\\{\"deviceId\":\"[a-f0-9-]{36}\",\"expiresAt\":" + expiresAt + "},null\\)"));
		assertTrue(PushRegistration.bound(activity));
		assertNotNull(server.pushToken(session));

		server.forgetToken(session);
		// A rotated messaging token makes the service register again, which restores the server's
		// token.
		Robolectric.setupService(ChatMessagingService.class).onNewToken("rotated");
		await(() -> server.pushToken(session) != null);

		// A message notification posted by hand lets the test see that clearing push also removes
		// it.
		notifications().notify(1, new Notification.Builder(activity, "torvitor_chat_messages")
				.setSmallIcon(android.R.drawable.ic_dialog_info).build());
		bridge("{\"type\":\"clearPush\"}");
		await(() -> server.pushToken(session) == null);
		assertFalse(PushRegistration.bound(activity));
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	@Test
	public void registrationIsRefusedWithoutOptInValidSessionOrServerConsent() throws Throwable {
		firstPage(false);
		// Declining notifications blocks registration.
		assertEquals("null,\"Najprv povoľ upozornenia a prihlás sa.\")", register(session));
		bridge("{\"type\":\"enableNotifications\"}");
		answerPermissions(true);
		// After opting in, a token that is not a known session is still refused.
		assertEquals("null,\"Najprv povoľ upozornenia a prihlás sa.\")", register("not-a-session"));
		// With the session ended, the server refuses to bind, and the reply carries a different
		// error.
		server.endSession(session);
		assertEquals("null,\"Upozornenia sa nepodarilo pripojiť k serveru. Prihlás sa a skús znova.\")",
				register(session));
		assertFalse(PushRegistration.bound(activity));
		assertNull(server.pushToken(session));
	}

	private static RemoteMessage push(String... pairs) {
		var data = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
		return new RemoteMessage(data);
	}

	@Test
	public void pushShowsAContentFreeNotificationOnlyWhenVerified() throws Throwable {
		firstPage(true);
		register(session);
		var deviceId = PushRegistration.store(activity).getString("deviceId", "");
		var now = String.valueOf(System.currentTimeMillis());
		var service = Robolectric.setupService(ChatMessagingService.class);

		// The activity is still resumed here, so no notification is shown.
		service.onMessageReceived(push("kind", "message", "deviceId", deviceId, "sentAt", now));
		assertEquals(0, shadowOf(notifications()).size());
		controller.pause();
		service.onMessageReceived(push("kind", "message", "deviceId", UUID.randomUUID().toString(), "sentAt", now));
		// Three messages are refused while paused: one with another device id, one sent 3,700,000
		// ms ago (just over an hour), and one that carries text.
		service.onMessageReceived(push("kind", "message", "deviceId", deviceId,
				"sentAt", String.valueOf(System.currentTimeMillis() - 3_700_000)));
		service.onMessageReceived(push("kind", "message", "deviceId", deviceId, "sentAt", now, "text", "hi"));
		assertEquals(0, shadowOf(notifications()).size());

		// Only the valid message shows; it uses the messages channel and generic wording that
		// includes nothing from the message.
		service.onMessageReceived(push("kind", "message", "deviceId", deviceId, "sentAt", now));
		var shown = shadowOf(notifications()).getNotification(1);
		assertEquals("torvitor_chat_messages", shown.getChannelId());
		assertEquals("Otvor aplikáciu a prečítaj si správu.", shadowOf(shown).getContentText().toString());

		notifications().cancelAll();
		server.endSession(session);
		// Once the server ends the session, the same message shows nothing.
		service.onMessageReceived(push("kind", "message", "deviceId", deviceId, "sentAt", now));
		assertEquals(0, shadowOf(notifications()).size());
	}
}
