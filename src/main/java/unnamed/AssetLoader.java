/*
 * Loads layered ETF resources and keeps them in a stack of pending layers that the game loop
 * drives. enqueue reuses a cached layer, tries a load on the caller's thread, or queues the name
 * for one background loader thread. That thread loads each queued name, asking for missing files
 * through Game.sendName and polling for them. On failure it clears the queue and shows an error
 * dialog. update ticks only the top layer, resumes every layer and removes disposed ones, but only
 * while no loader thread runs.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AssetLoader extends Thread {

	/**
	 * -1 means no loader thread is running and 1 means one is; it changes only under the class
	 * lock.
	 */
	private static byte state = -1;
	/**
	 * Stack of loaded layers; the last element is the top, the only one update ticks.
	 */
	private static Vector pending = new Vector();
	/**
	 * Names waiting for the loader thread, taken from the front.
	 */
	private static Vector queued = new Vector();
	/**
	 * Layers kept for reuse by name; only names GameTask.isMainMenuKey accepts are stored.
	 */
	private static Hashtable loaded = new Hashtable();
	public static TextScroller waitDialog = null;

	public synchronized static void enqueue(String resource, boolean firstTry) {
		// A cached layer is revived by clearing disposed and pushed on top again without
		// reloading.
		if (loaded.containsKey(resource)) {
			EtfLayer layer = (EtfLayer) loaded.get(resource);
			layer.disposed = false;
			pending.addElement( layer);
			return;
		}
		// loadResource throws at once when the file is not stored locally, so any failure here
		// falls through to queuing.
		if (firstTry) {
			try {
				loadResource(resource, true);
				return;
			} catch (Exception ex) {
			}
		}

		queued.addElement(resource);
		// Only one thread is started; names added while it runs are picked up by its loop.
		if (state == -1) {
			waitDialog = new TextScroller("Подождите ...");
			waitDialog.autoHide = false;
			state = 1;
			new AssetLoader().start();
		}
	}

	public static void update() {
		// Read once: the loader thread may clear it at any moment.
		TextScroller dialog = waitDialog;
		if (dialog != null) {
			dialog.update();
			if (dialog.isFinished()) {
				waitDialog = null;
			}
		}
		int count = pending.size();
		if (state == -1 && count > 0) {
			// Walks top-down so removeElementAt(i) never shifts an index still to be visited.
			for (int i = (count - 1); i >= 0; i--) {
				EtfLayer etf = (EtfLayer) pending.elementAt(i);
				try {
					etf.resume();
				} catch (Exception ex) {
					etf.dispose();
				}
				if (i == (count - 1)) {
					try {
						etf.update();
					} catch (Exception ex) {
						etf.dispose();
					}
					Game.keepAliveTime = 0L;
				}
				if (etf.isDisposed()) {
					// Cached layers are not released, so enqueue can revive them.
					if (!loaded.containsKey(etf.name)) {
						try {
							etf.release();
						} catch (Exception ex) {
						}
					}
					pending.removeElementAt( i);
				}

			}
		}
	}

	public static boolean isIdle() {
		int count = pending.size();
		for (int i = 0; i < count; i++) {
			if (!((EtfLayer) pending.elementAt(i)).isHidden()) {
				return false;
			}
		}
		return true;
	}

	public static void drawPending(Graphics g) {
		int count = pending.size();
		int i = count - 1;
		// Stops at the topmost non-hidden layer; painting starts there, so layers below it are
		// skipped, and if all are hidden all are painted.
		for (; i >= 0 && ((EtfLayer) pending.elementAt(i)).isHidden(); i--) {
		}

		if (i < 0) {
			i = 0;
		}
		for (; i < count; i++) {
			((EtfLayer) pending.elementAt(i)).paint(g);
		}
		TextScroller dialog = waitDialog;
		if (dialog != null) {
			dialog.paint(g);

		}
	}

	public static void visitAll(PacketBuffer packet) {
		// The packet is rewound before each layer, top-down, and the walk stops once
		// packet.consumed is set.
		for (int i = (pending.size() - 1); i >= 0; i--) {
			EtfLayer etf = (EtfLayer) pending.elementAt(i);
			packet.rewind();
			etf.pause();
			if (packet.consumed) {
				return;
			}
		}
	}
	public static void unwindTo(EtfLayer etf, int mode) {
		for (int i = (pending.size() - 1); i >= 0; i--) {
			EtfLayer layer = (EtfLayer) pending.elementAt(i);
			// In mode 1 the stack is disposed down to, but not including, etf; any other mode
			// disposes every layer. update later removes them.
			if (mode == 1 && layer == etf ) {
				return;
			}
			layer.dispose();
		}
	}

	public static boolean isPending(String pageName) {
		int count = pending.size();
		for (int i = count - 1; i >= 0; i--) {
			EtfLayer etf = (EtfLayer) pending.elementAt(i);
			if (etf.name.equals(pageName) && !etf.isDisposed()) {
				return true;
			}
		}
		// Names still queued count as pending before their layer exists.
		for (int i = queued.size() - 1; i >= 0; i--) {
			if (((String) queued.elementAt(i)).equals(pageName)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasWork() {
		if (pending.size() > 0) {
			return true;
		}
		if (queued.size() > 0) {
			return true;
		}
		return false;
	}

	public void run() {
		try {
			while (queued.size() > 0) {
				String name = (String) queued.elementAt(0);
				try {
					loadResource(name, false);
				} finally {
					// The head is dropped even when its load throws.
					queued.removeElementAt( 0);
				}
			}
			waitDialog = null;
		} catch (Throwable th) {
			// Any failure drops every remaining name and replaces the wait dialog with a
			// five-second error dialog.
			queued.removeAllElements();
			waitDialog = new TextScroller("Проблемы со связью! Повторите попытку!");
			waitDialog.setOnce();
			waitDialog.setTimeout(5000L);
		}
		// Under enqueue's lock, so that a name queued after the loop ended starts a new thread.
		synchronized (AssetLoader.class) {
			state = -1;
			if (queued.size() > 0) {
				state = 1;
				new AssetLoader().start();
			}
		}
	}

	private static void loadResource(String name, boolean firstTry) throws Exception {
		String fileName;
		// Names without the suffix get the render profile, e.g. "menu" with profile P gives
		// "menu_P.etf.gz".
		if (name.endsWith(".etf.gz")) {
			fileName = name ;
		} else {
			fileName = name + "_"+ GameTask.getRenderProfile() +".etf.gz";
		}

		byte[] data = Game.getResource(fileName, false);
		if (data == null) {
			if (firstTry) {
				throw new Exception();
			}

			// Asks for the file, then polls every 300 ms for up to 60 s.
			Game.sendName(fileName);
			long deadline = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < deadline) {
				try {
					Thread.sleep(300);
				} catch (Exception ex) {
				}
				data = Game.getResource(fileName, false);
				if (data != null) {
					break;
				}
			}
			if (data == null) {
				throw new Exception();
			}
		}
		final EtfLayer etf = EtfLayer.load(name, data);
		pending.addElement(etf);
		if (GameTask.isMainMenuKey(name)) {
			loaded.put(name, etf);
		}
	}

}
