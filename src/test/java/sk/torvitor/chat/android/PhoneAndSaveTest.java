/*
 * Covers two bridge features that answer the page by request id: phone sign-in with an SMS code
 * dialog, and saving an attachment into a document the user picks, written in base64 chunks.
 * Requests go in as bridge messages. Replies are read back from the completePhoneAuth and
 * completeFileSave scripts the app evaluates, where the text after the request id is the result
 * followed by the error. A small content provider plays the system document store, so written
 * bytes and deletions can be checked on disk.
 */
package sk.torvitor.chat.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PhoneAndSaveTest extends ChatTestSupport {
	/**
	 * Fixed request ids, so that replies to the first and a second sign-in request can be told
	 * apart.
	 */
	private static final String UUID_A = "11111111-1111-1111-1111-111111111111";
	private static final String UUID_B = "22222222-2222-2222-2222-222222222222";

	private void verify(String request, String phoneNumber) throws Throwable {
		bridge("{\"type\":\"phoneAuth\",\"request\":\"" + request + "\",\"phoneNumber\":\"" + phoneNumber + "\"}");
	}

	private AlertDialog codeDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Enters a code into the dialog's text field and confirms it.
	 */
	private void type(String code) {
		((EditText) shadowOf(codeDialog()).getView()).setText(code);
		codeDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void phoneSignInGivesTheIdTokenAfterAWrongCodeAndOneAtATime() throws Throwable {
		launch();
		verify(UUID_A, "+421900123456");
		assertTrue(codeDialog().isShowing());
		var logs = ShadowLog.getLogsForTag("FirebaseAuthStandIn");
		// The code that was sent is the part of the last log line after its final colon and space.
		var sent = logs.get(logs.size() - 1).msg.replaceAll(".*: ", "");

		verify(UUID_B, "0900123456");
		// A number without the international prefix is refused at once.
		assertEquals("null,\"Zadaj telefónne číslo v medzinárodnom tvare (+421…).\")", reply("completePhoneAuth", UUID_B));
		verify(UUID_B, "+421900654321");
		// While the first verification is still open, a second one is refused.
		assertEquals("null,\"SMS overenie už prebieha.\")", reply("completePhoneAuth", UUID_B));

		// Picks whichever of the two codes was not sent, so this attempt always fails.
		type(sent.equals("123456") ? "654321" : "123456");
		assertTrue(codeDialog().isShowing());
		// A wrong code keeps the dialog open and its confirm button usable for another try.
		assertTrue(codeDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		assertTrue(ShadowToast.showedToast("SMS kód sa nepodarilo overiť. Skontroluj ho a skús znova."));
		type(sent);
		assertTrue(reply("completePhoneAuth", UUID_A), reply("completePhoneAuth", UUID_A)
				.matches("\"stand-in-id-token:\\+421900123456:[-0-9a-f]+\",null\\)"));
		assertFalse(codeDialog().isShowing());

		verify(UUID_B, "+421900123456");
		// The negative button ends the pending request with a cancellation error.
		codeDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("null,\"SMS overenie bolo zrušené.\")", reply("completePhoneAuth", UUID_B));
	}

	/** The system's storage provider: documents are files, removed as DocumentsContract.deleteDocument asks. */
	public static final class Documents extends ContentProvider {
		/**
		 * Uses a fresh folder under the temp directory on each run, so files from earlier runs
		 * cannot match.
		 */
		static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "documents-" + UUID.randomUUID());

		/**
		 * Maps a document URI to a file named by the URI's last path segment.
		 */
		static File file(Uri uri) {
			return new File(FOLDER, uri.getLastPathSegment());
		}

		@Override public boolean onCreate() {return FOLDER.mkdirs();}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}
		/**
		 * Handles only the delete-document call; any other method, or a delete that fails, throws.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			if (!DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)
					|| !file(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class)).delete())
				throw new IllegalStateException("not deleted");
			return new Bundle();
		}
		/**
		 * The save flow does not need the remaining provider operations, so they do nothing.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {return null;}
		@Override public String getType(Uri uri) {return null;}
		@Override public Uri insert(Uri uri, ContentValues values) {return null;}
		@Override public int delete(Uri uri, String selection, String[] args) {return 0;}
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {return 0;}
	}

	private void save(String request, String fields) throws Throwable {
		bridge("{\"type\":\"saveFile\",\"request\":\"" + request + "\"," + fields + "}");
	}

	/**
	 * Waits for the reply to one request, then clears the evaluation list so later lookups see
	 * only newer scripts.
	 */
	private String saved(String request) throws InterruptedException {
		await(() -> reply("completeFileSave", request) != null);
		var result = reply("completeFileSave", request);
		engine().getEvaluations().clear();
		return result;
	}

	/** The page begins a save and the user picks (or dismisses) a document; returns the save id. */
	private String begin(String name, int size, Uri picked) throws Throwable {
		// The begin request must open the create-document picker titled with the file name; a null
		// URI is answered as a dismissed picker.
		var request = UUID.randomUUID().toString();
		save(request, "\"action\":\"begin\",\"name\":\"" + name + "\",\"size\":" + size);
		var picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
		assertEquals(name, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		shadowOf(activity).receiveResult(picker.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				picked == null ? null : new Intent().setData(picked));
		var reply = saved(request);
		// A successful reply starts with seven characters for the id key and its quote, so
		// characters 7 to 43 are the 36-character save id; any other reply is returned whole.
		return reply.startsWith("{\"id\":\"") ? reply.substring(7, 43) : reply;
	}

	private String write(String id, String action, String data) throws Throwable {
		var request = UUID.randomUUID().toString();
		save(request, "\"action\":\"" + action + "\",\"id\":\"" + id + "\",\"data\":\"" + data + "\"");
		return saved(request);
	}

	@Test
	public void attachmentIsSavedInChunksAndPartialFilesAreRemoved() throws Throwable {
		Robolectric.setupContentProvider(Documents.class, "documents.test");
		launch();
		var uri = Uri.parse("content://documents.test/document/report.pdf");
		// Dismissing the picker gives a cancelled result rather than an error.
		assertEquals("{\"canceled\":true},null)", begin("report.pdf", 6, null));

		var id = begin("report.pdf", 6, uri);
		// A second begin while a save is active is told to wait.
		assertEquals("null,\"Počkaj na dokončenie ukladania.\")", write("", "begin", ""));
		// The first chunk holds three of the six declared bytes.
		assertEquals("{},null)", write(id, "write", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP)));
		// An unknown save id is reported as no longer active.
		assertEquals("null,\"Ukladanie súboru už nie je aktívne.\")", write(UUID_A, "write", "BAUG"));
		// Both malformed or badly sized chunks are refused and add nothing, as the size check
		// after them shows.
		assertEquals("null,\"Neplatná časť súboru.\")", write(id, "write", "BAV="));
		assertEquals("null,\"Neplatná časť súboru.\")", write(id, "write", "BAUGBw=="));
		// Finishing after only three of six bytes fails on the size check.
		assertEquals("null,\"Veľkosť súboru sa nezhoduje.\")", write(id, "finish", ""));
		assertEquals("{},null)", write(id, "write", "BAUG"));
		assertEquals("{},null)", write(id, "finish", ""));
		// The document holds exactly the bytes of the two accepted chunks, in order.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, Files.readAllBytes(Documents.file(uri).toPath()));

		var cancelled = Uri.parse("content://documents.test/document/cancelled.pdf");
		id = begin("cancelled.pdf", 6, cancelled);
		// Begin already creates the document, so cancel has a file to remove.
		assertTrue(Documents.file(cancelled).exists());
		assertEquals("{},null)", write(id, "cancel", ""));
		assertFalse(Documents.file(cancelled).exists());

		var left = Uri.parse("content://documents.test/document/left.pdf");
		id = begin("left.pdf", 6, left);
		// A new page start drops the active save, and the partial file is deleted in the
		// background, hence the wait.
		shadowOf(webView()).getWebViewClient().onPageStarted(webView(), CHAT_URL, null);
		await(() -> !Documents.file(left).exists());
		assertEquals("null,\"Ukladanie súboru už nie je aktívne.\")", write(id, "write", "BAUG"));
	}
}
