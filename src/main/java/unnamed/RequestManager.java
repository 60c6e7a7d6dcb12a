/*
 * Queues outgoing request packets for an HTTP endpoint. The constructor probes the URL with a POST
 * and throws unless the response is 200. submit gives each packet a fresh id and appends it to
 * pending. If the command's bit is set in FLAG_MASK, submit also records the command and submit
 * time in the static pendingRequests table. purge removes records older than 60000
 * RequestQueue.now() units and posts a synthetic timeout packet for each. close queues command
 * 0x5b and marks the manager closed.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class RequestManager implements Runnable, Listener {
	public final byte[] SIGNATURE = { 'U', 'W', 'A', 'P', '2' };

	public int statusCode = -1;
	public String url = null;

	private boolean closed = false;
	private boolean running = false;

	private static int counter = 1;

	private Vector pending = new Vector();

	private byte state = 0;
	private long startTime = System.currentTimeMillis();
	public static Hashtable pendingRequests = new Hashtable();
	public static final Integer NO_ID = new Integer(-1);
	public static final int[] FLAG_MASK = { 260554752, 0, -2081944384, -24963, 50312 };

	public RequestManager(String url) throws IOException {
		this.url = url;
		// pendingRequests is static, so building a new manager forgets requests tracked by any
		// earlier one.
		pendingRequests.clear();
		HttpConnection conn = PacketBuffer.openConnection(url, Registry.getInt("httpproxy") == 2);
		try {
			conn.setRequestMethod("POST");
			int code = conn.getResponseCode();
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException();
			}
		} finally {
			// The connection is only a probe and is closed whether or not the check passed.
			conn.close();
		}
	}

	public void start() {
		new Thread(this).start();
	}

	public void purge() {
		if (pendingRequests.size() > 0) {
			// Expired keys are collected first so the Hashtable is not changed while its key
			// Enumeration is in use.
			Vector keysToRemove = new Vector();
			Enumeration keys = pendingRequests.keys();
			int now = RequestQueue.now();
			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				int[] entry = (int[]) pendingRequests.get(key);
				// entry[1] is the time recorded by track, and entry[0] is the command.
				if (now - entry[1] > 60000) {
					keysToRemove.addElement(key);
				}
			}
			for (int i = 0; i < keysToRemove.size(); i++) {
				Integer key = (Integer) keysToRemove.elementAt(i);
				int[] entry = (int[]) pendingRequests.get(key);
				pendingRequests.remove(key);
				sendTimeoutNotice(entry[0], key.intValue());
			}
		}
	}

	public static void sendTimeoutNotice(int command, int requestId) {
		try {
			PacketBuffer resp = new PacketBuffer((short) -1);
			resp.writeByte((byte) 0);
			// The packet has command -1, a zero byte and a "server timeout" text naming the
			// command and request id.
			resp.writeString("Тайм-аут сервера:" + command + " , " + requestId);
			resp.finish();
			// The notice carries the timed-out request id in requestId.
			resp.requestId = requestId;
			GameTask.queueIncoming(resp);
		} catch (Exception e) {
		}
	}

	public static boolean isTracked(PacketBuffer req) {
		// Example: command 37 gives word 1, bit 5. FLAG_MASK[1] is 0, so it is not tracked.
		int cmd = req.command & 0xFFFF;
		int idx = cmd / 32;
		int bit = cmd % 32;
		// FLAG_MASK has five words, covering commands 0–159; any higher command is never tracked.
		if (idx >= FLAG_MASK.length) {
			return false;
		} else {
			return (FLAG_MASK[idx] & 1 << bit) != 0;
		}
	}

	public static void track(PacketBuffer req) {
		if (isTracked(req)) {
			Integer key = new Integer(req.requestId);
			int[] entry = { req.command & 0xFFFF, RequestQueue.now() };
			pendingRequests.put(key, entry);
		}
	}

	public int enqueue(PacketBuffer req, boolean assignId) {
		if (assignId) {
			synchronized (this) {
				// counter starts at 1 and is incremented before use, so the first id is 2. If the
				// counter overflows to negative, it restarts at 0.
				counter++;
				if (counter < 0) {
					counter = 0;
				}
				req.requestId = counter;
			}
		}
		// When assignId is false, the caller's existing requestId is used as is.
		track(req);
		pending.addElement(req);
		return req.requestId;
	}

	public int submit(PacketBuffer req) {
		return enqueue(req, true);
	}

	public void close() {
		PacketBuffer req = new PacketBuffer((short) 0x5b);
		submit(req);
		closed = true;
	}

	public void run() {
	}
}
