/*
 * A drawable image frame: either a whole image loaded from a PNG resource, optionally with its
 * palette recoloured, or a sub-rectangle or transformed view sharing another frame's image.
 * setAnchor precomputes drawing offsets that place a whole image inside a larger area, and drawAt
 * uses a plain drawImage for untransformed whole images or drawRegion otherwise. The palette
 * rewrite recomputes the PNG chunk CRC so Image.createImage still accepts the altered bytes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageFrame {
   public Image image;
   private boolean isRegion = false;

   private int srcX;
   private int srcY;
   public int width;
   public int height;
   private int offsetX;
   private int offsetY;
   public int transform = 0;

   /**
    * Selects cell (column, row) of a grid of equal cells inside the source; with column 2, width
    * 16 and source srcX 0 the region starts at x 32.
    */
   public ImageFrame(ImageFrame source, int column, int row, int width, int height) {
      this.image = source.image;
      this.width = width;
      this.height = height;
      this.srcX = column * width + source.srcX;
      this.srcY = row * height + source.srcY;
      this.isRegion = true;
   }

   /**
    * Flag bits are tested in order 1, 2, 4, 8, 16, and the first one set picks the transform; with
    * none set it stays 0 and the copy draws like the source.
    */
   public ImageFrame(ImageFrame source, int flags) {
      this.image = source.image;
      this.width = source.width;
      this.height = source.height;
      this.srcX = source.srcX;
      this.srcY = source.srcY;
      this.offsetX = source.offsetX;
      this.offsetY = source.offsetY;
      this.isRegion = source.isRegion;
      if((flags & 1) != 0) {
         this.transform = Sprite.TRANS_MIRROR;
      } else if((flags & 2) != 0) {
         this.transform = Sprite.TRANS_MIRROR_ROT180;
      } else if((flags & 4) != 0) {
         this.transform = Sprite.TRANS_ROT270;
      } else if((flags & 8) != 0) {
         this.transform = Sprite.TRANS_ROT180;
      } else {
         if((flags & 16) == 0) {
            return;
         }

         this.transform = Sprite.TRANS_ROT90;
      }

   }

   public ImageFrame(String name) throws Exception {
      this.image = Image.createImage(GameBase.resourceUrl(name + ".png"));
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
      this.isRegion = false;
      GameBase.releaseLoadBuffer();
   }

   /**
    * Region frames keep zero offsets. LEFT and TOP leave the offsets untouched, RIGHT and BOTTOM
    * align the far edges, and the centres halve the spare space; shift binds after subtraction, so
    * an area 32 wide and a frame 20 wide give offsetX (32 - 20) >> 1 = 6.
    */
   public final void setAnchor(int anchor, int areaWidth, int areaHeight) {
      if(this.isRegion) {
         return;
      }

      int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
      int vertical = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
      // mirrored transforms swap the matching anchor sides
      if(this.transform == Sprite.TRANS_MIRROR) {
         if((horizontal & Graphics.LEFT) != 0) {
            horizontal = Graphics.RIGHT;
         } else if((horizontal & Graphics.RIGHT) != 0) {
            horizontal = Graphics.LEFT;
         }
      } else if(this.transform == Sprite.TRANS_MIRROR_ROT180) {
         if((vertical & Graphics.TOP) != 0) {
            vertical = Graphics.BOTTOM;
         } else if((vertical & Graphics.BOTTOM) != 0) {
            vertical = Graphics.TOP;
         }
      }

      int combined;
      if(((combined = horizontal | vertical) & Graphics.RIGHT) != 0) {
         this.offsetX = areaWidth - this.width;
      } else if((combined & Graphics.HCENTER) != 0) {
         this.offsetX = areaWidth - this.width >> 1;
      }

      if((combined & Graphics.BOTTOM) != 0) {
         this.offsetY = areaHeight - this.height;
      } else {
         if((combined & Graphics.VCENTER) == 0) {
            return;
         }

         this.offsetY = areaHeight - this.height >> 1;
      }

   }

   public final void draw(Graphics g, int x, int y) {
      this.drawAt(g, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawAt(Graphics g, int x, int y, int anchor) {
      // Whole untransformed images take the simpler drawImage; every other frame needs drawRegion
      // for its source rectangle and transform.
      if(!this.isRegion && this.transform == 0) {
         g.drawImage(this.image, x + this.offsetX, y + this.offsetY, anchor);
      } else {
         g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, this.transform, x + this.offsetX, y + this.offsetY, anchor);
      }
   }

   public ImageFrame(String name, int mode) throws Exception {
      byte[] data = GameBase.readResourceBytes(name + ".png");
      if(mode != 0) {
         // The palette is rewritten in a copy, so the bytes returned by readResourceBytes stay
         // unmodified.
         byte[] copy = new byte[data.length];
         System.arraycopy(data, 0, copy, 0, data.length);
         rewritePng(copy, mode);
         data = copy;
      }

      this.image = Image.createImage(data, 0, data.length);
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
      GameBase.releaseLoadBuffer();
   }

   // Recolours the PLTE chunk of a PNG in place (mode 1 lightens it) and rewrites the chunk's CRC.
   private static void rewritePng(byte[] data, int mode) {
      try {
         int chunkStart = 33;
         int limit = data.length - 3;

         for(int i = 0; i < limit; ++i) {
            // Matches the first three bytes of the chunk type; the chunk starts 4 bytes earlier at
            // its length field. If nothing matches, the default start of 33 is used.
            if(data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84) {
               chunkStart = i - 4;
               break;
            }
         }

         int pos = chunkStart;
         int length = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
         pos += 4;
         int crc = -1;

         // The CRC covers the 4 type bytes and then the chunk data, starting from all ones and
         // inverted at the end.
         for(int i = 0; i < 4; ++i) {
            crc = updateCrc(data[pos + i], crc);
         }

         pos += 4;

         // Each palette entry is three bytes; mode 1 maps a channel c to 204 + c * 2 / 10, so 100
         // becomes 224 and 255 stays 255. Every entry feeds the CRC even when nothing is
         // recoloured.
         for(int i = pos; i < pos + length; i += 3) {
            int red = data[i] & 255;
            int green = data[i + 1] & 255;
            int blue = data[i + 2] & 255;
            if(mode == 1) {
               data[i] = (byte)(204 + red * 2 / 10);
               data[i + 1] = (byte)(204 + green * 2 / 10);
               data[i + 2] = (byte)(204 + blue * 2 / 10);
            }

            int crcRed = updateCrc(data[i], crc);
            int crcGreen = updateCrc(data[i + 1], crcRed);
            crc = updateCrc(data[i + 2], crcGreen);
         }

         int finalCrc = ~crc;
         // The stored CRC follows the 8 header bytes and length data bytes and is written
         // big-endian.
         int crcPos = chunkStart + 8 + length;
         data[crcPos] = (byte)(finalCrc >> 24);
         data[crcPos + 1] = (byte)(finalCrc >> 16);
         data[crcPos + 2] = (byte)(finalCrc >> 8);
         data[crcPos + 3] = (byte)finalCrc;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * A bitwise CRC-32 step that folds one byte into the running value by eight shift-and-xor
    * rounds, without a lookup table.
    */
   private static int updateCrc(byte value, int crc) {
      int result = crc ^ value & 255;

      for(int bit = 0; bit < 8; ++bit) {
         if((result & 1) != 0) {
            result = -306674912 ^ result >>> 1;
         } else {
            result = result >>> 1;
         }
      }

      return result;
   }
}
