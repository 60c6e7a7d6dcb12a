/*
 * Runs a script engine (EtfVm) loaded from gzip-compressed .etf data and passes each lifecycle
 * event to it as a numeric code: 0 initialize, 1 resume, 2 pause, 3 update, 4 paint and 5 release.
 * The layer can also own one Animation and one TextScroller form. update advances both of these
 * before the engine's own step. When an animation finishes, its selected index is copied into
 * result. Painting draws the background panel unless hidden, then the engine, then the animation,
 * then the form.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class EtfLayer {

	public String name;
	private EtfVm engine;
	public Animation animation;
	public TextScroller form;
	private boolean hidden;
	public boolean disposed;
	/**
	 * -1 means no selection is available; any other value is the index an animation had selected
	 * when it finished.
	 */
	public int result = -1;

	public EtfLayer(String name, byte[] compressed, byte[] unused) throws Exception {
		this.name = name;
		engine = new EtfVm(this);
		// The bytes are inflated before the engine sees them, and the third constructor argument
		// is not read.
		byte[] data = GzipInflater.decompress(compressed);
		engine.load(data);
	}

	public static EtfLayer load(String resName, byte[] data) throws Exception {
		String path;
		if (resName.endsWith(".etf.gz")) {
			path = resName;
		} else {
			// Names without the suffix get "_", the render profile and ".etf.gz" appended, while
			// the layer keeps the bare resName as its name.
			path = resName + "_" + GameTask.getRenderProfile() + ".etf.gz";
		}
		if (data == null) {
			data = Game.getResource(path, true);
		}
		EtfLayer layer = new EtfLayer(resName, data, null);
		data = null;
		// The engine's init step (code 0) runs only after loading has finished.
		layer.initialize();
		return layer;
	}

	public void startAnimation(String title, Object[] items, int x, int y, int kind, boolean notifyEngine) {
		animation = new Animation(title, items, null, x, y, 0, (byte) 1, (byte) 1, kind, true, 0);
		if (notifyEngine) {
			animation.setListener(engine);
		}
		// Resets result so a selection left by an earlier animation is not read as this
		// animation's answer.
		result = -1;
		Game.invalidate();
	}

	/**
	 * once makes the form run once, timed gives it a 5000 ms timeout, and notifyEngine makes the engine
	 * its listener.
	 */
	public void startForm(String text, boolean once, boolean timed, boolean notifyEngine) {
		// Replaces any form that is already showing.
		form = new TextScroller(text);
		if (once) {
			form.setOnce();
		}
		if (timed) {
			form.setTimeout(5000L);
		}
		if (notifyEngine) {
			form.setListener(engine);
		}
	}

	public void pause() {
		if (engine != null && !disposed) {
			engine.run(2);
		}
	}

	public void update() {
		if (disposed) {
			return;
		}
		if (form != null) {
			form.update();
			if (form.isFinished()) {
				form = null;
			}
		}
		if (animation != null) {
			animation.handleInput();
			if (animation.isDone()) {
				// The selection is captured before the animation is dropped. On the next update
				// with no animation, result goes back to -1, so a finished selection can be read
				// for one tick only.
				result = animation.getSelected();
				animation = null;
			}
		} else {
			result = -1;
		}
		if (engine != null) {
			// The engine steps after the form and animation have updated, so the script sees this
			// tick's result.
			engine.run(3);
		}
	}

	public void resume() {
		if (disposed) {
			return;
		}
		if (engine != null) {
			engine.run(1);
		}
	}

	public void release() {
		if (engine != null) {
			// Not guarded by disposed. Once engine is null, pause, update, resume and paint skip
			// the engine.
			engine.run(5);
			engine.unload();
			engine = null;
		}
	}

	public void initialize() {
		// Needs the engine still present, so it must run before release.
		engine.run(0);
	}

	public static void paintBackground(Graphics g) {
		TextUtil.drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight);
	}

	public void paint(Graphics g) {
		if (disposed) {
			return;
		}
		if (!hidden) {
			// hidden suppresses only the full-screen panel; the engine, animation and form still
			// paint.
			paintBackground(g);
		}
		if (engine != null) {
			engine.run(4);
		}
		if (animation != null) {
			animation.paint(g);
		}
		if (form != null) {
			form.paint(g);
		}
	}

	public void dispose() {
		// Only sets the flag; the engine stays loaded until release is called.
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void clearAnimation() {
		animation = null;
	}

	public boolean hasAnimation() {
		return animation != null;
	}

	public int getResult() {
		return result;
	}

	public void setAnimationSelected(int index) {
		if (animation != null) {
			animation.selected = index;
		}
	}

	public boolean hasForm() {
		return form != null;
	}

	public void clearForm() {
		form = null;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean v) {
		hidden = v;
	}
}
