/*
 * Saves a file that arrives in chunks of JSON requests into a document the user picks with the
 * system create-document picker. A begin request records the declared size and opens the picker,
 * selected opens the chosen document on a single background thread and replies with a random id,
 * and later write, finish and cancel requests must carry that id. Every answer goes back through
 * Reply under the caller's request id.
 */
package sk.torvitor.chat.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class AttachmentSaver {
	static final int REQUEST_CODE = 0x1008;
	/**
	 * A single decoded chunk may hold at most 256 KiB, and a declared file may be at most 500 MiB.
	 */
	private static final int MAX_WRITE_BYTES = 256 * 1024;
	private static final long MAX_FILE_BYTES = 500L * 1024 * 1024;

	interface Reply {void send(String request, JSONObject result, String error);}

	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final Activity activity;
	private final Reply reply;
	/**
	 * Request id of the begin whose picker result is still awaited; it is cleared once used, so a
	 * late or repeated picker result is ignored.
	 */
	private String pending;
	private String id;
	private OutputStream output;
	private Uri destination;
	private long expected;
	private long written;
	/**
	 * Set from begin until the save is finished, canceled or cleaned up, and a second begin is
	 * refused meanwhile; the background thread clears it only through runOnUiThread.
	 */
	private boolean busy;

	AttachmentSaver(Activity activity, Reply reply) {
		this.activity = activity;
		this.reply = reply;
	}

	void handle(JSONObject data) {
		var request = data.optString("request", "");
		// A request without a 36-character hex-and-hyphen id gets no reply at all, since there is
		// nothing to answer it with.
		if (!request.matches("[a-f0-9-]{36}")) return;
		var action = data.optString("action", "");
		if ("begin".equals(action)) {
			if (busy) {reply.send(request, null, "Počkaj na dokončenie ukladania."); return;}
			var name = data.optString("name", "");
			var size = data.optLong("size", -1);
			if (name.isEmpty() || name.length() > 255 || size < 0 || size > MAX_FILE_BYTES) {
				reply.send(request, null, "Neplatný názov alebo veľkosť súboru.");
				return;
			}
			busy = true;
			pending = request;
			expected = size;
			written = 0;
			// Slashes, backslashes and control characters in the suggested name become
			// underscores, so a/b.txt is offered as a_b.txt.
			var intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
					.setType("application/octet-stream")
					.putExtra(Intent.EXTRA_TITLE, name.replaceAll("[\\\\/\\p{Cntrl}]", "_"));
			try {activity.startActivityForResult(intent, REQUEST_CODE);}
			catch (RuntimeException failure) {
				busy = false;
				pending = null;
				Log.e("TorvitorChat", "Could not open attachment destination", failure);
				reply.send(request, null, "Android nedokázal otvoriť výber miesta na uloženie.");
			}
			return;
		}
		io.execute(() -> {
			try {
				if (id == null || !id.equals(data.optString("id", "")) || output == null)
					throw new IOException("Ukladanie súboru už nie je aktívne.");
				if ("write".equals(action)) {
					// With 262144 as MAX_WRITE_BYTES, the length cap below is (262146 / 3) * 4 =
					// 87382 * 4 = 349528 characters.
					var encoded = data.optString("data", "");
					// Longest Base64 text that can encode MAX_WRITE_BYTES.
					if (encoded.length() > (MAX_WRITE_BYTES + 2) / 3 * 4) throw new IOException("Časť súboru je príliš veľká.");
					var bytes = Base64.decode(encoded, Base64.NO_WRAP);
					// Re-encoding rejects non-canonical Base64 input.
					if (bytes.length > MAX_WRITE_BYTES || written + bytes.length > expected
							|| !Base64.encodeToString(bytes, Base64.NO_WRAP).equals(encoded))
						throw new IOException("Neplatná časť súboru.");
					// The checks above keep written within expected: with size 10 and 6 bytes
					// written, a 5-byte chunk is rejected because 6 + 5 > 10.
					output.write(bytes);
					written += bytes.length;
				} else if ("finish".equals(action)) {
					// A short file is refused here, but it stays open, so a cancel can still
					// remove it.
					if (written != expected) throw new IOException("Veľkosť súboru sa nezhoduje.");
					output.close();
					output = null;
					destination = null;
					id = null;
					activity.runOnUiThread(() -> busy = false);
				} else if ("cancel".equals(action)) {
					cleanup();
				} else {
					throw new IOException("Neplatná operácia ukladania.");
				}
				reply.send(request, new JSONObject(), null);
			} catch (IOException | IllegalArgumentException failure) {
				Log.e("TorvitorChat", "Attachment save failed", failure);
				reply.send(request, null, failure.getMessage());
			}
		});
	}

	void selected(int resultCode, Intent data) {
		// pending is taken and cleared first, so each begin is answered by selected at most once.
		var request = pending;
		if (request == null) return;
		pending = null;
		// A dismissed picker is reported as canceled true rather than as an error.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			busy = false;
			try {reply.send(request, new JSONObject().put("canceled", true), null);}
			catch (JSONException impossible) {throw new IllegalStateException(impossible);}
			return;
		}
		var selected = data.getData();
		io.execute(() -> {
			try {
				// destination is set before opening, so cleanup can delete the document even if
				// opening fails.
				destination = selected;
				output = activity.getContentResolver().openOutputStream(selected, "wt");
				if (output == null) throw new IOException("Vybraný súbor nemožno otvoriť na zápis.");
				id = UUID.randomUUID().toString();
				reply.send(request, new JSONObject().put("id", id), null);
			} catch (IOException | SecurityException | JSONException failure) {
				Log.e("TorvitorChat", "Attachment destination failed", failure);
				cleanup();
				reply.send(request, null, "Vybrané miesto neumožňuje uloženie súboru.");
			}
		});
	}

	/**
	 * Runs only on the io thread; after finish, destination is already null, so a completed file
	 * is never deleted, while a partial one is, with a toast if deletion fails.
	 */
	private void cleanup() {
		try {if (output != null) output.close();}
		catch (IOException failure) {Log.e("TorvitorChat", "Could not close partial attachment", failure);}
		output = null;
		if (destination != null) try {
			if (!DocumentsContract.deleteDocument(activity.getContentResolver(), destination))
				throw new IOException("Partial attachment was not deleted");
		} catch (IOException | RuntimeException failure) {
			Log.e("TorvitorChat", "Could not remove partial attachment", failure);
			activity.runOnUiThread(() -> Toast.makeText(activity,
					"Neúplný súbor sa nepodarilo odstrániť. Odstráň ho z vybraného priečinka.",
					Toast.LENGTH_LONG).show());
		}
		destination = null;
		id = null;
		activity.runOnUiThread(() -> busy = false);
	}

	void destroy() {
		pending = null;
		io.execute(this::cleanup);
		io.shutdown();
	}

	/**
	 * busy is set at once, so no begin starts before the queued cleanup clears it again.
	 */
	void pageChanged() {
		pending = null;
		busy = true;
		io.execute(this::cleanup);
	}
}
