/*
 * Parses a palette-indexed multi-frame image: palettes first, then frames whose size, palette and
 * flags are packed into one int each and whose pixel bytes may be compressed. An RGB Image is
 * built for every palette and frame pair and cached at palette * frameCount + frame. Keys of 20
 * and above name palettes fetched from the server: setKey sends the request, and registerPalette
 * appends the palette and one more cache row. A colour transform chosen by a setter is applied to
 * the palette at the next image build, which bypasses the cache and resets the transform.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PipImage {

	private static final byte[] pipMagic = { 0x50, 0x49, 0x50 };
	private static final byte[] paletteTag = { 0x50, 0x4c, 0x54, 0x45 };
	private static final byte[] dataTag = { 0x44, 0x41, 0x54, 0x41 };
	private static final byte[] compressedTag = { 0x44, 0x55, 0x4e, 0x5a };

	public static final int[] transformFlags = { 0, 16384, 8192, 24576,
			8462, 90, 270,  8282 };
	// Images waiting for a palette to arrive, keyed by palette key
	public static Hashtable awaitingPalette = new Hashtable();

	private int[][] palettes;
	/**
	 * Maps a registered palette key (Byte) to its index in palettes (Integer).
	 */
	private Hashtable paletteIndexes = new Hashtable();
	/**
	 * Per frame: bits 28-30 the low three info bits, 20-27 palette ID, 10-19 width, 0-9 height;
	 * e.g. 32x16 packs to (32 << 10) | 16 = 32784. Sizes above 1023 wrap.
	 */
	private int[] frameInfo;
	private byte[][] pixelData;
	private int[] frameExtras;

	// A PipImage can keep one cached image per key per frame, for faster drawing
	private Object[] imageCache;

	/**
	 * 0 means no transform; 1 to 5 are set by the setters and cleared by applyTransform.
	 */
	private byte transformMode;
	private int transformArg;
	private int replacementColor;

	public byte currentKey = 0;
	public byte previousKey = 0;

	public PipImage(InputStream is) throws IOException  {
		super();
		DataInputStream dis;
		// An existing DataInputStream is used as is instead of being wrapped.
		if (is instanceof DataInputStream) {
			dis = ((DataInputStream) is);
		} else {
			dis = new DataInputStream(is);
		}
		readHeader(dis);
		buildImageCache();
	}
	public PipImage(String resource) throws IOException  {
		super();
		// Normalises the path, e.g. "hero" becomes "/hero.pip".
		if (!resource.startsWith("/")) {
			resource = "/" + resource;
		}
		if (!resource.endsWith(".pip")) {
			resource = resource + ".pip";
		}
		readHeader(new java.io.DataInputStream(this.getClass().getResourceAsStream(resource)));
		buildImageCache();
	}
	private void buildImageCache() {
		// One slot per palette and frame; with 3 frames, palette 1 frame 2 sits at 1 * 3 + 2 = 5.
		imageCache = new Object[palettes.length * pixelData.length];
		for (int i = 0; i < palettes.length; i++) {
			for (int j = 0; j < pixelData.length; j++) {
				imageCache[(i * pixelData.length) + j] = buildImage(i, j);
			}
		}
	}
	private void readHeader(DataInputStream dis) throws IOException {
		// Skips the three leading header bytes.
		dis.skip(3);

		// Counts are unsigned bytes, so 0 to 255 palettes and frames.
		int count = dis.readByte() & 0xff;

		palettes = new int[count][];
		for (int i = 0; i < count; i++) {
			palettes[i] = readPalette(dis);
		}

		count = dis.readByte() & 0xff;

		frameInfo = new int[count];
		pixelData = new byte[count][];
		frameExtras = new int[count];

		for (int i = 0; i < count; i++) {
			readFrame(dis, i);
		}

		dis.close();

	}
	private int[] readPalette(DataInputStream dis) throws IOException {
		// Entry count, four bytes skipped, then one ARGB int per entry.
		int size = dis.readInt();
		int[] result = new int[size];

		dis.skip(8 - 4);

		for (int i = 0; i < result.length; i++) {
			result[i] = dis.readInt();
		}
		return result;
	}
	private void readFrame(DataInputStream dis, int frame) throws IOException {
		// The length field minus six (type tag, info byte, palette byte) is taken as the number of
		// pixel bytes read after the other header fields.
		int size = dis.readInt() - (4 + 1 + 1);
		byte[] type = new byte[4];
		byte[] pixels;

		dis.readFully(type);
		byte info = dis.readByte();
		byte paletteID = dis.readByte();
		short w = dis.readShort();
		short h = dis.readShort();
		int extras = 0;
		byte hasExtras = dis.readByte();
		if (hasExtras == 1) {
			extras = dis.readInt();
		}
		pixels = new byte[size];
		dis.readFully(pixels);
		// A second type byte of 0x41 marks compressed pixels, inflated by GzipInflater.
		if (type[1] == 0x41) {
			pixels = GzipInflater.decompress(pixels);
		}
		pixelData[frame] = pixels;
		frameInfo[frame] = (info & 0x07) << 28 | (paletteID & 0xff) << 20 | (w & 0x3ff) << 10 | (h & 0x3ff);
		frameExtras[frame] = extras;
	}

	public int getWidth(int frame) {
		return ((frameInfo[frame] >> 10) & 0x3ff);
	}
	public int getHeight(int frame) {
		return (frameInfo[frame] & 0x3ff);
	}

	// Splits the frame's extra value into its four bytes
	public short[] getFrameExtras(int frame) {
		// Most significant byte first, e.g. 0x01020304 gives {1, 2, 3, 4}.
		int extras = frameExtras[frame];
		short[] result = new short[4];
		result[0] = (short) ((extras >> 24) & 0xff);
		result[1] = (short) ((extras >> 16) & 0xff);
		result[2] = (short) ((extras >> 8) & 0xff);
		result[3] = (short) (extras & 0xff);
		return result;
	}

	public int getFrameCount() {
		return frameInfo.length;
	}

	/**
	 * Keys below 20 are palette indexes from the file. Higher keys name palettes that arrive later
	 * through registerPalette. The request is sent once, and this image waits in awaitingPalette until
	 * the palette comes.
	 */
	public void setKey(byte key) {
		// Keys below 20, negative ones included, replace the key without keeping the previous one;
		// higher keys keep it so getKey can fall back while the palette is missing.
		if (key < 20) {
			currentKey = key;
		} else {
			previousKey = currentKey;
			currentKey = key;
			Byte pKey = new Byte(currentKey);
			if (paletteIndexes.containsKey(pKey)) {
				return;
			}
			// awaitingPalette is static, so a key already awaited by any image sends no second
			// request.
			if (awaitingPalette.containsKey(pKey)) {
				return;
			}
			Game.sendPacket((short) 11, new Object[] {
				GameTask.getDeviceModel(),
				new Short((short) -1),
				new Short((short) 7),
				new Short((short) currentKey)
			}, true, RequestQueue.packKey((short) 11, (short) 7, (short) currentKey), false);
			awaitingPalette.put(pKey, this);
		}
	}

	/**
	 * Resolves to a palette index: a file key as is, a registered key to its appended index,
	 * otherwise the previous file key, otherwise 0.
	 */
	public int getKey() {
		if (currentKey < 20) {
			return currentKey;
		}
		Byte pKey = new Byte(currentKey);
		if (paletteIndexes.containsKey(pKey)) {
			return ((Integer) paletteIndexes.get(pKey)).intValue();
		}
		if (previousKey < 20) {
			return previousKey;
		}
		return 0;
	}

	public void registerPalette(byte key, int[] palette) {
		Byte pKey = new Byte(key);
		// Removal happens even for a duplicate key, which is then ignored.
		awaitingPalette.remove(pKey);
		if (paletteIndexes.containsKey(pKey)) {
			return;
		}
		// The palette becomes the new last index; e.g. with 2 palettes and 3 frames it gets index
		// 2, existing slots 0-5 are copied and slots 6-8 are built now.
		int[][] newPalettes = new int[palettes.length + 1][];
		System.arraycopy(palettes, 0, newPalettes, 0, palettes.length);
		newPalettes[palettes.length] = palette;
		paletteIndexes.put(pKey, new Integer(palettes.length));
		palettes = newPalettes;
		Object[] newCache = new Object[palettes.length * pixelData.length];

		int base = (palettes.length - 1) * pixelData.length;
		System.arraycopy(imageCache, 0, newCache, 0, base);
		for (int i = 0; i < pixelData.length; i++) {
			newCache[base + i] = buildImage(palettes.length - 1, i);
		}
		imageCache = newCache;

	}

	public void drawFrame(javax.microedition.lcdui.Graphics g, int frame, int x, int y, int anchor) {
		drawFrame(g, frame, x, y, anchor, 0);
	}

	public void drawFrame(javax.microedition.lcdui.Graphics g, int frame, int x, int y, int anchor, int transform) {
		try {
			Object img = getImage(getKey(), frame);
			// Size comes from the frame taken modulo the frame count.
			int f = frame % (frameInfo.length);
			int w = (frameInfo[f] >> 10) & 0x3ff;
			int h = frameInfo[f] & 0x3ff;
		
			// Transforms 4 to 7 rotate by 90 or 270 degrees, so width and height swap when the
			// anchor is turned into a top-left corner.
			if (transform < 4) {
				if ((anchor & javax.microedition.lcdui.Graphics.HCENTER) > 0) {
					// e.g. HCENTER with width 20 at x = 100 draws from x = 90.
					x -= w / 2;
				} else if ((anchor & javax.microedition.lcdui.Graphics.RIGHT) > 0) {
					x -= w;
				}
				if ((anchor & javax.microedition.lcdui.Graphics.VCENTER) > 0) {
					y -= h / 2;
				} else if ((anchor & javax.microedition.lcdui.Graphics.BOTTOM) > 0) {
					y -= h;
				}
			} else {
				if ((anchor & javax.microedition.lcdui.Graphics.HCENTER) > 0) {
					x -= h / 2;
				} else if ((anchor & javax.microedition.lcdui.Graphics.RIGHT) > 0) {
					x -= h;
				}
				if ((anchor & javax.microedition.lcdui.Graphics.VCENTER) > 0) {
					y -= w / 2;
				} else if ((anchor & javax.microedition.lcdui.Graphics.BOTTOM) > 0) {
					y -= w;
				}
			}
			if (transform == 0) {
				g.drawImage((Image) img, x, y, javax.microedition.lcdui.Graphics.TOP
						| javax.microedition.lcdui.Graphics.LEFT);
			} else {
				g.drawRegion((Image) img, 0, 0, w, h, transform, x, y,
						javax.microedition.lcdui.Graphics.TOP
								| javax.microedition.lcdui.Graphics.LEFT);
			}
		} catch (Exception ex) {
			// A failed draw is printed and the frame skipped.
			ex.printStackTrace();
			return;
		}

	}
	private Object getImage(int key, int frame) {
		// The cache only serves untransformed frames; with a transform pending a fresh image is
		// built, which resets it, so it affects one draw.
		if (transformMode == 0) {
				if ((key * frameInfo.length) + frame > imageCache.length) {
				}
			return imageCache[(key * frameInfo.length) + frame];
		}
		return buildImage(key, frame);
	}

	private Object buildImage(int key, int frame) {
		int w = (frameInfo[frame] >> 10) & 0x3ff;
		int h = frameInfo[frame] & 0x3ff;
		int[] pixels = new int[w * h];
		int[] palette = palettes[key];
		int pos = 0;
		byte[] source = pixelData[frame];
		/* Transform palette when necessary instead of pixels for speed */
		if (transformMode != 0) {
			palette = applyTransform(palette);
		}
		// Colorize
		pos = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++, pos++) {
				// Each byte is an unsigned palette index, row-major over w * h.
				pixels[pos] = palette[source[pos] & 0x000000ff];
			}
		}
		// Alpha processing is on, so palette alpha is kept.
		return Image.createRGBImage(pixels, w, h, true);
	}

	private final static int makeArgb(int alpha, int red, int green, int blue) {
		// Clamps each channel to 0 to 255 before packing.
		if (alpha > 255) {
			alpha = 255;
		}
		if (alpha < 0) {
			alpha = 0;
		}
		if (red > 255) {
			red = 255;
		}
		if (green > 255) {
			green = 255;
		}
		if (blue > 255) {
			blue = 255;
		}
		if (red < 0) {
			red = 0;
		}
		if (green < 0) {
			green = 0;
		}
		if (blue < 0) {
			blue = 0;
		}
		return (alpha << 24 | red << 16 | green << 8 | blue);
	}

	private final static int[] splitChannels(int argb) {
		return new int[] {
				((argb >> 24) & 0xff), ((argb >> 16) & 0xff),
				((argb >> 8) & 0xff), (argb & 0xff) };
	}

	public final static int brighten(int argb, int level) {
		int[] chan = splitChannels(argb);
		// Adds 3 * level to each colour channel, alpha unchanged; level 10 raises 128 to 158.
		chan[1] += (level) * 3;
		chan[2] += (level) * 3;
		chan[3] += (level) * 3;
		return makeArgb(chan[0], chan[1], chan[2], chan[3]);
	}

	public final static int darken(int argb, int level) {
		int[] chan = splitChannels(argb);
		chan[1] -= (level) * 3;
		chan[2] -= (level) * 3;
		chan[3] -= (level) * 3;
		return makeArgb(chan[0], chan[1], chan[2], chan[3]);
	}

	public final static int grayscale(int argb) {
		int[] chan = splitChannels(argb);
		// Weighted sum with integer division; pure red 255 gives 76.
		final int gray = (chan[1] * 299 / 1000) + (chan[2] * 587 / 1000) + (chan[3] * 114 / 1000);
		chan[1] = gray;
		chan[2] = gray;
		chan[3] = gray;
		return makeArgb(chan[0], chan[1], chan[2], chan[3]);
	}

	public void setBrighten(int level) {
		transformMode = 1;
		transformArg = level;
	}

	public void setDarken(int level) {
		transformMode = 2;
		transformArg = level;
	}

	public void setOrMask(int mask) {
		transformMode = 3;
		transformArg = mask;
	}
	public void setReplaceColor(int color, int newColor) {
		transformMode = 4;
		transformArg = color;
		replacementColor = newColor;
	}
	public void setGrayscale() {
		transformMode = 5;
	}

	private int[] applyTransform(int[] source) {
		int[] dest = new int[source.length];
		for (int i = 0; i < dest.length; i++) {
			switch (transformMode) {
				case 1:
					dest[i] = brighten(source[i], transformArg);
					break;
				case 2:
					dest[i] = darken(source[i], transformArg);
					break;
				case 3:
					// OR with the mask can only set bits, alpha included.
					dest[i] = source[i] | transformArg;
					break;
				case 4:
					// Matches on RGB alone and keeps the source alpha.
					if ((source[i] & 0x00ffffff) == transformArg) {
						dest[i] = replacementColor | (source[i] & 0xff000000);
					} else {
						dest[i] = source[i];
					}
					break;
				case 5:
					dest[i] = grayscale(source[i]);
					break;
			}
		}
		// Reset so the next getImage uses the cache again.
		transformMode = 0;
		return dest;
	}
}
