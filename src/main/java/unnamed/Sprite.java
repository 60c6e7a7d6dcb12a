/*
 * Loads sprite images and draws single frames from them. A sprite is backed either by a decoder
 * for non-PNG data, to which drawing is handed off, or by an Image cut into frames whose source
 * rectangles are packed into longs. The metadata loader reads one of three formats: grids with a
 * per-entry index, flag and palette colour; explicit rectangles; or grids with entry groups.
 * Drawing maps a logical frame through indices when present, clamps it, takes the transform from
 * the flag's low three bits, and shifts the position by the anchor before calling drawRegion.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   public int frameCount;
   public Image image;
   public PipImage decoder;
   public byte format;
   /**
    * Each long packs x, y, width and height into 16-bit fields, from the top bits down.
    */
   public long[] frameRects;
   public byte[] indices;
   public byte[] flags;
   public long[] overlayRects;
   public byte[][] groups;
   public int[] colors;
   /**
    * Palette indexed by bits 3 to 6 of an entry's flag.
    */
   public static int[] PALETTE = new int[]{0, 8421504, 12632256, 16777215, 16711680, 16776960, 65280, 65535, 7322617, 16711935, 16777088, 65408, 8454143, 8421631, 16711808, 16744512};

   public Sprite() {
   }

   public Sprite(String path, int rows, int columns) {
      byte[] bytes = Game.getResource(path, false);
      Image image = Image.createImage(bytes, 0, bytes.length);
      // Frame size is the image size divided by the grid, so a 64x32 image with 2 rows and 4
      // columns gives 16x16 frames.
      this.setupFrames(image, image.getWidth() / columns, image.getHeight() / rows, rows, columns);
   }

   /**
    * Frame i sits at column i % columns and row i / columns. For example, with columns=4 and 16x16 frames,
    * frame 5 is at x=16, y=16.
    */
   private void setupFrames(Image image, int frameWidth, int frameHeight, int rows, int columns) {
      this.image = image;
      this.frameCount = rows * columns;
      this.frameRects = new long[this.frameCount];
      long width = frameWidth;
      long height = frameHeight;

      for (int i = 0; i < this.frameCount; ++i) {
         long x = (i % columns) * width;
         long y = (i / columns) * height;
         // Each field gets 16 bits; a value wider than that spills into the neighbouring field.
         this.frameRects[i] = x << 48 | y << 32 | width << 16 | height;
      }

   }

   public Sprite(String path) {
      try {
         byte[] data = Game.getResource(path, false);
         // If the first four bytes match the PNG signature, the data is a plain image shown as one
         // frame; anything else goes to the decoder.
         if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
            Image image = Image.createImage(data, 0, data.length);
            this.setupFrames(image, image.getWidth(), image.getHeight(), 1, 1);
         } else {
            this.decoder = new PipImage(new ByteArrayInputStream(data));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public Sprite(byte[] data) {
      try {
         if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
            Image image = Image.createImage(data, 0, data.length);
            this.setupFrames(image, image.getWidth(), image.getHeight(), 1, 1);
         } else {
            this.decoder = new PipImage(new ByteArrayInputStream(data));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static Sprite load(String baseName) {
      try {
         String imagePath = baseName + ".p";
         String metaPath = baseName + ".s";
         byte[] imageData = Game.getResource(imagePath, false);
         byte[] metaData = Game.getResource(metaPath, false);
         // Returns null if either resource or the image fails to load.
         return load(Image.createImage(imageData, 0, imageData.length), new DataInputStream(new ByteArrayInputStream(metaData)));
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static Sprite load(Image image, DataInputStream in) throws IOException {
      Sprite sprite = new Sprite();
      sprite.image = image;
      // Without metadata, the whole image is one frame and format stays 0.
      if (in == null) {
         sprite.setupFrames(image, image.getWidth(), image.getHeight(), 1, 1);
         return sprite;
      }

      sprite.format = in.readByte();
      // The entry count is an unsigned byte, from 0 to 255.
      int count = in.readByte() & 255;
      int i;
      int j;
      int member;

      // Format values other than 1, 2 or 3 read nothing more, leaving the sprite without frame
      // rectangles.
      if (sprite.format == 1) {
         sprite.indices = new byte[count];
         sprite.flags = new byte[count];
         sprite.colors = new int[count];
         byte frameWidth = in.readByte();
         byte frameHeight = in.readByte();
         // Grid size comes from dividing the image by the frame size, so rows is the image height
         // over the frame height.
         sprite.setupFrames(image, frameWidth, frameHeight, image.getHeight() / frameHeight, image.getWidth() / frameWidth);

         for (i = 0; i < count; ++i) {
            sprite.indices[i] = in.readByte();
            sprite.flags[i] = in.readByte();
            // Bits 3 to 6 of the flag pick the palette entry; for example, flag 40 gives 40 >> 3 =
            // 5, and the mask also removes the sign extension of negative flags.
            sprite.colors[i] = PALETTE[sprite.flags[i] >> 3 & 15];
         }
      } else if (sprite.format == 2) {
         // Rectangles here are explicit, so indices is empty and no index mapping applies.
         sprite.indices = new byte[0];
         sprite.flags = new byte[count];
         sprite.overlayRects = new long[count];
         sprite.frameCount = count;
         sprite.frameRects = new long[count];

         for (i = 0; i < count; ++i) {
            long x = in.readByte() & 255;
            long y = in.readByte() & 255;
            long width = in.readByte() & 255;
            long height = in.readByte() & 255;
            sprite.frameRects[i] = x << 48 | y << 32 | width << 16 | height;
            sprite.flags[i] = in.readByte();
            // A marker byte of 1 means an overlay rectangle follows; otherwise that entry's
            // overlay stays 0.
            if (in.readByte() == 1) {
               x = in.readByte() & 255;
               y = in.readByte() & 255;
               width = in.readByte() & 255;
               height = in.readByte() & 255;
               sprite.overlayRects[i] = x << 48 | y << 32 | width << 16 | height;
            }
         }
      } else if (sprite.format == 3) {
         sprite.indices = new byte[count];
         sprite.flags = new byte[count];
         sprite.colors = new int[count];
         byte[] groupMapping = new byte[count];
         sprite.groups = new byte[count][];
         byte frameWidth = in.readByte();
         byte frameHeight = in.readByte();
         sprite.setupFrames(image, frameWidth, frameHeight, image.getHeight() / frameHeight, image.getWidth() / frameWidth);

         for (i = 0; i < count; ++i) {
            sprite.indices[i] = in.readByte();
            sprite.flags[i] = in.readByte();
            sprite.colors[i] = PALETTE[sprite.flags[i] >> 3 & 15];
            groupMapping[i] = in.readByte();
         }

         // groups[i] lists, in ascending order, the entries j >= i whose mapping byte equals i;
         // mappings {0, 0, 1} give groups {0, 1}, {2} and null.
         for (i = 0; i < count; ++i) {
            int groupCount = 0;

            for (j = i; j < count; ++j) {
               // Only entries at or after i are scanned, so an entry mapped to a higher index than
               // its own is never collected.
               if (groupMapping[j] == i) {
                  ++groupCount;
               }
            }

            if (groupCount > 0) {
               sprite.groups[i] = new byte[groupCount];
               member = 0;

               for (j = i; j < count; ++j) {
                  if (groupMapping[j] == i) {
                     sprite.groups[i][member++] = (byte)(j & 255);
                  }
               }
            } else {
               sprite.groups[i] = null;
            }
         }
      }

      if (in != null) {
         in.close();
      }

      return sprite;
   }

   public int getFrameHeight(int frameIndex) {
      // Height is the low 16 bits of the packed rectangle; width, below, takes the next 16.
      return this.decoder != null ? this.decoder.getHeight(frameIndex) : (int)(this.frameRects[frameIndex] & 65535L);
   }

   public int getFrameWidth(int frameIndex) {
      return this.decoder != null ? this.decoder.getWidth(frameIndex) : (int)(this.frameRects[frameIndex] >> 16 & 65535L);
   }

   public int getColor(int index) {
      // Indices outside colors, or a sprite without colors (format 2), give 0.
      return this.colors != null && index >= 0 && index <= this.colors.length - 1 ? (this.format == 2 ? 0 : this.colors[index]) : 0;
   }

   public boolean isFlagged(int index) {
      // Tests bit 7, which is the sign bit of the stored byte.
      return (this.flags[index] & 128) != 0;
   }

   public boolean hasGroups() {
      // Only format 3 has groups; it returns true when at least one entry heads a group.
      if (this.format != 3) {
         return false;
      } else {
         for (int i = 0; i < this.groups.length; ++i) {
            if (this.groups[i] != null) {
               return true;
            }
         }

         return false;
      }
   }

   public void draw(Graphics g, int frameIndex, int x, int y, int anchor) {
      // The flag is that of the frame drawn, which drawFrame and drawRaw clamp to the last one.
      int flag = this.flags == null ? 0 : this.flags[frameIndex < 0 ? 0 : Math.min(frameIndex, this.flags.length - 1)];
      this.drawFrame(g, frameIndex, x, y, anchor, flag);
   }

   public void drawFrame(Graphics g, int frameIndex, int x, int y, int anchor, int flags) {
      // The low three bits of the flag select the drawRegion transform.
      int transform = flags & 7;
      if (this.decoder != null) {
         this.decoder.drawFrame(g, frameIndex, x, y, anchor, transform);
      } else {
         // Formats 1 and 3 treat frameIndex as an entry number and map it, after clamping, to a
         // grid frame through indices.
         if (this.indices != null && (this.format == 1 || this.format == 3)) {
            if (frameIndex < 0) {
               frameIndex = 0;
            } else if (frameIndex >= this.indices.length) {
               frameIndex = this.indices.length - 1;
            }

            frameIndex = this.indices[frameIndex] & 255;
         }

         this.drawRaw(g, frameIndex, x, y, anchor, transform);
      }
   }

   private void drawRaw(Graphics g, int frameIndex, int x, int y, int anchor, int transform) {
      // Clamping means out-of-range indices draw the first or last frame.
      if (frameIndex < 0) {
         frameIndex = 0;
      } else if (frameIndex >= this.frameCount) {
         frameIndex = this.frameCount - 1;
      }

      int screenX = x;
      int screenY = y;
      long frameData = this.frameRects[frameIndex];
      // Casting to short makes each field signed, so values above 32767 come out negative.
      short frameX = (short)(frameData >> 48);
      short frameY = (short)(frameData >> 32);
      short frameWidth = (short)(frameData >> 16);
      short frameHeight = (short)frameData;
      // Transforms 4 to 7 rotate by 90 degrees, so the drawn width is the frame height and the
      // other way round; a 20x10 frame drawn with transform 5 and HCENTER|VCENTER at (100, 50)
      // lands at (95, 40).
      if (transform < 4) {
         // HCENTER is checked before RIGHT, so centring wins if both bits are set.
         if ((anchor & Graphics.HCENTER) > 0) {
            screenX -= frameWidth / 2;
         } else if ((anchor & Graphics.RIGHT) > 0) {
            screenX -= frameWidth;
         }

         if ((anchor & Graphics.VCENTER) > 0) {
            screenY -= frameHeight / 2;
         } else if ((anchor & Graphics.BOTTOM) > 0) {
            screenY -= frameHeight;
         }
      } else {
         if ((anchor & Graphics.HCENTER) > 0) {
            screenX -= frameHeight / 2;
         } else if ((anchor & Graphics.RIGHT) > 0) {
            screenX -= frameHeight;
         }

         if ((anchor & Graphics.VCENTER) > 0) {
            screenY -= frameWidth / 2;
         } else if ((anchor & Graphics.BOTTOM) > 0) {
            screenY -= frameWidth;
         }
      }

      this.drawImageRegion(g, this.image, frameIndex, frameX, frameY, frameWidth, frameHeight, transform, screenX, screenY);
   }

   public void drawImageRegion(Graphics g, Image image, int frameIndex, int sourceX, int sourceY, int width, int height, int transform, int x, int y) {
      // The anchor is fixed at top-left because drawRaw has already applied the caller's anchor.
      g.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
