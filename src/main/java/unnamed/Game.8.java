package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pip.WuLin2MIDLet;

/**
 * Full-screen canvas whose static fields and helpers are shared game-wide. Menus, sprite caches
 * and the random source all live here as statics, so they persist across screens.
 */
public class Game extends FullCanvas implements Runnable
{
  public long lastTick;
  public static long animTick;
  public static Avatar player;
  public static short screenWidth;
  public static short screenHeight;
  public static short[] pendingEvents = new short[20];
  public static byte[] buffer = new byte[10];
  public static byte speedLevel = 1;
  private static short[][] cells;
  public static short currentChapter = -1;
  private static Actor[] effectList = null;
  public static Actor[] dialogs = null;
  public static boolean chatSubmitPending = false;
  public static int[][] boardCoords = null;
  public static PipImage[] animations = null;
  // gap sequence for shellSort
  private static int[] expThresholds = { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316,
      1035711, 2330349 };
  private static int mapLayer;
  private static Hashtable imageCache2 = new Hashtable();
  private static Hashtable soundCache = new Hashtable();
  private static Sprite[] animations2 = null;
  public static PipImage[] defaultNpcSets = new PipImage[6];
  public static boolean active2 = true;
  public static Sprite attackAnim;
  public static Vector activeSprites = new Vector();
  public static SeededRandom clock = new SeededRandom(System.currentTimeMillis());
  private static int menuCursor;
  public static boolean canExit = false;
  /**
   * Index of the top visible row of whichever menu is drawn. It is one static shared by every
   * menu, and a selection of 0 resets it.
   */
  public static int frameCount;
  /**
   * Pixel height revealed so far by a menu's opening animation. resetReveal sets it back to 0.
   */
  public static int enemyCount = 0;
  public static boolean blinking;
  public static int blinkTimer;

  /**
   * A name ending in ".p" is cut back to its base, so "x" and "x.p" both load x.p with x.s. The
   * cache is keyed by the image name, so both spellings share one entry.
   */
  public static Sprite loadSprite(String name, boolean useCache)
  {
    String dataName;
    String imageName;
    if (name.endsWith(".p"))
    {
      String baseName = name.substring(0, name.indexOf(".p"));
      dataName = new StringBuffer().append(baseName).append(".s").toString();
      imageName = new StringBuffer().append(baseName).append(".p").toString();
    }
    else
    {
      imageName = new StringBuffer().append(name).append(".p").toString();
      dataName = new StringBuffer().append(name).append(".s").toString();
    }
    Sprite sprite = null;
    if (useCache)
    {
      sprite = (Sprite)imageCache2.get(imageName);
      if (sprite != null)
        return sprite;
    }
    DataInputStream in = null;
    try
    {
      Image image = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
      in = new DataInputStream(WuLin2MIDLet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(dataName).toString()));
      sprite = Sprite.read(image, in);
      if (useCache)
        imageCache2.put(imageName, sprite);
    }
    catch (Exception e)
    {
      // a resource that fails to load leaves the sprite as it was
    }
    finally
    {
      // Closing is best-effort. Any failure here is swallowed, so the method still returns
      // whatever sprite was built, or null.
      try
      {
        in.close();
      }
      catch (Exception e)
      {
      }
    }
    return sprite;
  }

  public static Sprite getSprite(String key)
  {
    return (Sprite)soundCache.get(key);
  }

  private static InputStream openStream(String key)
  {
    byte[] data = (byte[])soundCache.get(key);
    return new ByteArrayInputStream(data);
  }

  public static void setItemImage(short id, PipImage image, byte[] data)
  {
    // Effects of kind 6 are saved under set 4, all others under set 0. Board entries are always
    // saved under set 4.
    for (int i = 0; i < effectList.length; i++)
      if (effectList[i].faction == id)
      {
        effectList[i].sprite = image;
        if (effectList[i].kind == 6)
          ImageCache.queueSave(4, id, data, image);
        else
          ImageCache.queueSave(0, id, data, image);
      }
    // animations is indexed in step with boardCoords. Only rows whose column 4 is 2 and column 10
    // matches the id take the image.
    for (int i = 0; i < boardCoords.length; i++)
      if ((boardCoords[i][4] == 2) && (boardCoords[i][10] == id))
      {
        animations[i] = image;
        ImageCache.queueSave(4, id, data, image);
      }
  }

  public static void setDialogImage(short id, PipImage image, byte[] data)
  {
    int found = 0;
    for (int i = 0; i < dialogs.length; i++)
      if (dialogs[i].variant == id)
      {
        dialogs[i].sprite = image;
        found = 1;
        ImageCache.queueSave(3, id, data, image);
      }
    // This runs only when no dialog matched. Images assigned here are not queued for saving.
    if (found == 0)
    {
      for (int i = 0; i < activeSprites.size(); i++)
      {
        Actor actor = (Actor)activeSprites.elementAt(i);
        if ((actor.facing == -1) && (actor.variant == id))
        {
          dialogs[i].sprite = image;
          break;
        }
      }
      return;
    }
  }

  public static void setFrameData(short id, PipImage image, byte[][] frames)
  {
    // Only the first actor with facing -1 and a matching variant is updated.
    for (int i = 0; i < activeSprites.size(); i++)
    {
      Actor actor = (Actor)activeSprites.elementAt(i);
      if ((actor.facing == -1) && (actor.variant == id))
      {
        actor.sprite = image;
        actor.setAnimTable(frames);
        break;
      }
    }
  }

  /**
   * The cached image wins. Otherwise a default set is used when the index is in range; anything
   * else gives null.
   */
  public static PipImage findImage(short set, short id)
  {
    PipImage image = ImageCache.getImage(set, id);
    if (image != null)
      return image;
    if ((set >= 0) && (set < defaultNpcSets.length))
      return defaultNpcSets[set];
    return null;
  }

  /**
   * Uses strict comparisons, so rectangles that merely touch do not overlap. For example x1=0,
   * w1=10, x2=10 gives left=10 and right=10, which returns false.
   */
  public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    int top = y1 > y2 ? y1 : y2;
    int bottom = y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2;
    if (top < bottom)
    {
      int left = x1 > x2 ? x1 : x2;
      int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
      if (left < right)
        return true;
    }
    return false;
  }

  // entries are four shorts wide; the first three of each are compared and moved
  private void shellSort(short[] data, int length)
  {
    // length counts shorts; each entry is four of them.
    int count = length >> 2;
    int gapIndex;
    // start from the largest gap not above a ninth of the entry count
    for (gapIndex = 7; (gapIndex < 17) && (expThresholds[gapIndex] <= count / 9); gapIndex++);
    // The search starts at index 7, so no run starts above gap 701 unless count/9 reaches it. Gaps
    // of count or more do nothing, because the inner loop needs i < count. For count=100 the first
    // gap that moves anything is 57.
    for (; gapIndex >= 0; gapIndex--)
    {
      int gap = expThresholds[gapIndex];
      for (int i = gap; i < count; i++)
      {
        int offset = i << 2;
        short[] entry = { data[offset], data[(offset + 1)], data[(offset + 2)] };
        int j = i - gap;
        // Strict > keeps equal entries in their existing order.
        while ((j >= 0) && (compareByDepth(new short[] { data[(j << 2)], data[((j << 2) + 1)], data[((j << 2) + 2)] }, entry) > 0))
        {
          // In "j + gap << 2" addition binds first, giving (j+gap)*4, the first short of the
          // target entry.
          data[((j + gap << 2))] = data[(j << 2)];
          data[((j + gap << 2) + 1)] = data[((j << 2) + 1)];
          data[((j + gap << 2) + 2)] = data[((j << 2) + 2)];
          j -= gap;
        }
        data[((j + gap << 2))] = entry[0];
        data[((j + gap << 2) + 1)] = entry[1];
        data[((j + gap << 2) + 2)] = entry[2];
      }
    }
  }

  private static boolean isSolid(byte layer, int tile)
  {
    // A negative tile counts as solid. Flag bit 0x80 in the layer's tile flags marks a tile as
    // passable.
    if (tile < 0)
      return true;
    if ((animations2[layer].flags[tile] & 0x80) != 0)
      return false;
    return true;
  }

  public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color)
  {
    drawTextShadowed(graphics, text, x, y, anchor, color, 0);
  }

  /**
   * Level 2 draws a one-pixel drop shadow and level 3 plain text. Every other level draws a
   * four-way outline with the text at x+1, one pixel right of the requested x.
   */
  public static void drawTextShadowed(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor)
  {
    if (speedLevel == 2)
    {
      graphics.setColor(0);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
    }
    else if (speedLevel == 3)
    {
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
    }
    else
    {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x, y, anchor);
      graphics.drawString(text, x + 2, y, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x + 1, y, anchor);
    }
  }

  /**
   * Swapping reversed bounds keeps max - min + 1 at least 1. randomRange(5, 2) behaves like
   * randomRange(2, 5).
   */
  public static int randomRange(int min, int max)
  {
    if (min > max)
    {
      int tmp = min;
      min = max;
      max = tmp;
    }
    return clock.nextInt(max - min + 1) + min;
  }

  public static int[] drawMenu(Graphics graphics, Object[] items, int[] colors, int x, int y, int selected, int extra, byte style, byte reveal, int layout, String title, boolean numbered, int numberOffset)
  {
    // Style 3 always ignores the caller's reveal and layout, using no reveal and layout 1.
    if (style == 3)
      return drawMenuPanel(graphics, items, colors, x, y, selected, extra, false, (byte)3, (byte)0, 1, title, numbered, numberOffset);
    return drawMenuPanel(graphics, items, colors, x, y, selected, extra, false, style, reveal, layout, title, numbered, numberOffset);
  }

  public static void resetReveal()
  {
    enemyCount = 0;
  }

  public static int maxItemWidth(Object[] items, boolean detailed)
  {
    int maxWidth = 0;
    int itemWidth = 0;
    for (int i = 0; i < items.length; i++)
    {
      if ((items[i] instanceof String))
        itemWidth = GameTask.fontHeightFont.stringWidth((String)items[i]);
      else if ((items[i] instanceof Item))
        itemWidth = GameTask.fontHeightFont.stringWidth(((Item)items[i]).buildName(detailed, -1));
      else if ((items[i] instanceof MapData))
        itemWidth = GameTask.fontHeightFont.stringWidth(((MapData)items[i]).name);
      if (maxWidth < itemWidth)
        maxWidth = itemWidth;
    }
    return maxWidth;
  }

  /**
   * Returns the final top-left corner after auto-centering and clamping.
   */
  public static int[] drawMenuPanel(Graphics graphics, Object[] items, int[] colors, int x, int y, int selected, int extra, boolean detailed, byte style, byte reveal, int layout, String title, boolean numbered, int numberOffset)
  {
    // When y is -1 the panel is placed automatically. It is re-centered if it later has to shrink.
    int autoY = 0;
    int visibleRows = -1;
    int width = maxItemWidth(items, detailed);
    if (items.length == 0)
      width = GameTask.fontHeightFont.stringWidth("Это то, что");
    if (style == 1)
      width += 30;
    else if (style == 2)
      width += 20;
    else if ((style == 3) || (style == 4))
      width += 10;
    if (numbered)
      width += GameTask.cjkCharWidth;
    int lineHeight = GameTask.lineStep - 1;
    int height = 0;
    // Style 2 shows at most four rows and scrolls the rest. A title takes one extra row, and 6
    // pixels pad the frame.
    if ((items.length > 4) && (style == 2))
      height = 4 * lineHeight + 6;
    else if ((title != null) && (title.length() > 0))
      height = (items.length + 1) * lineHeight + 6;
    else
      height = items.length * lineHeight + 6;
    if (y == -1)
    {
      autoY = 1;
      if (style == 2)
        y = screenHeight - height - 30;
      else
        y = (screenHeight - height) / 2;
    }
    if (y < 0)
      y = 0;
    int autoX = 0;
    if (x == -1)
    {
      autoX = 1;
      x = (screenWidth - width) / 2;
    }
    if (x < 0)
      x = 0;
    if (x + width > screenWidth)
      width = screenWidth - x;
    // shrink to whole rows when the panel would run off the screen
    if (y + height > screenHeight - 10)
    {
      // For example, screenHeight 208, y 150 and lineHeight 15 give 48/15*15 = 45, so three rows
      // and a height of 51 after padding.
      height = (screenHeight - y - 10) / lineHeight * lineHeight;
      if (height > screenHeight - 10)
        height = (screenHeight - 10) / lineHeight * lineHeight;
      visibleRows = height / lineHeight;
      if ((title != null) && (title.length() > 0))
        visibleRows--;
      if (visibleRows > items.length)
        visibleRows = items.length;
      height += 6;
      if (y + height > screenHeight)
        y = screenHeight - height;
      if (autoY != 0)
        y = (screenHeight - height) / 2;
    }
    // An empty list always sits 35 pixels above the bottom.
    if (items.length == 0)
      y = screenHeight - 35;
    if (visibleRows == -1)
      if ((items.length > 4) && (style == 2))
      {
        visibleRows = 4;
      }
      else
      {
        int fitRows;
        if ((title != null) && (title.length() > 0))
          fitRows = (height - 6) / lineHeight - 1;
        else
          fitRows = (height - 6) / lineHeight;
        visibleRows = items.length;
        if (visibleRows > fitRows)
          visibleRows = fitRows;
      }
    // Layout 2 replaces the computed geometry with a fixed three-row strip above the bottom edge.
    if (layout == 2)
    {
      x = 20;
      y = screenHeight - (lineHeight * 3 + attackAnim.getFrameHeight(7) * 2) + 4;
      width = screenWidth - 40;
      height = lineHeight * 3 + 3;
      visibleRows = 3;
    }
    if (items.length <= 0)
      selected = 0;
    // scroll so that the selected row stays visible
    if (selected == 0)
      frameCount = 0;
    else if (selected >= frameCount + visibleRows)
      frameCount = selected - visibleRows + 1;
    else if (selected < frameCount)
      frameCount = selected;
    int upArrowY = -1;
    int downArrowY = -1;
    if (frameCount > 0)
    {
      // (animTick / 5) % 2 * 5 alternates between 0 and 5 every five ticks, which bobs the arrow.
      upArrowY = y + 4 + (int)(animTick / 5L) % 2 * 5;
      if (autoX != 0)
        x = (screenWidth - width) / 2;
    }
    if (frameCount + visibleRows < items.length)
    {
      downArrowY = y + height - 4 - (int)(animTick / 5L) % 2 * 5;
      if ((upArrowY == -1) && (autoX != 0))
        x = (screenWidth - width) / 2;
    }
    // reveal 1 grows the panel downwards, reveal 2 upwards
    if (reveal == 1)
      if (enemyCount >= height)
      {
        drawMenuBody(graphics, items, colors, x, y, width, height, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
      }
      else
      {
        drawMenuBody(graphics, items, colors, x, y, width, enemyCount, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
        // Grows the revealed height each frame until it reaches the full height. Later frames then
        // draw the whole panel.
        enemyCount += scaleByFrame(height, 400L);
      }
    else if (reveal == 2)
      if (enemyCount >= height)
      {
        drawMenuBody(graphics, items, colors, x, y, width, height, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
      }
      else
      {
        drawMenuBody(graphics, items, colors, x, y + height - enemyCount, width, enemyCount, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
        enemyCount += scaleByFrame(height, 400L);
      }
    else
      drawMenuBody(graphics, items, colors, x, y, width, height, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
    return new int[] { x, y };
  }

  public static void drawMenuBody(Graphics graphics, Object[] items, int[] colors, int x, int y, int width, int height, int lineHeight, int visibleRows, int upArrowY, int downArrowY, int selected, int extra, boolean detailed, byte style, int layout, String title, boolean numbered, int numberOffset)
  {
    // Styles other than 1, 2 and 3 draw nothing.
    if ((style != 1) && (style != 2))
    {
      if (style == 3)
      {
        graphics.setColor(16777155);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setFont(GameTask.fontHeightFont);
        graphics.setClip(x, y, width, height);
        for (int i = frameCount; i < frameCount + visibleRows; i++)
        {
          int rowY = y + lineHeight * (i - frameCount) + 3 + (GameTask.lineStep - GameTask.fontHeight) / 2;
          if ((items[i] instanceof String))
          {
            graphics.setColor(0);
            graphics.drawString(items[i].toString(), x + 19, rowY, 20);
          }
          else if ((items[i] instanceof Item))
          {
            ((Item)items[i]).drawName(graphics, x + 19, rowY, detailed, false, width - 6, false, 0);
          }
        }
        // The clip is widened 16 pixels above and below so the arrows and frame border are not cut
        // off.
        graphics.setClip(x, y - 16, width, height + 32);
        if (upArrowY != -1)
          attackAnim.drawFrame(graphics, 65, x + width / 2, y - 3, 17);
        if (downArrowY != -1)
          attackAnim.drawFrame(graphics, 64, x + width / 2, y + height + 3, 33);
        GameTask.drawFrame(graphics, 0, x - 21, y - 16, width + 42, height + 17 + 16 - 2, false, 0, (byte)3);
      }
    }
    else
    {
      graphics.setClip(x, y - 15, width + 20, height + 20);
      int frameWidth = width + attackAnim.getFrameWidth(7) * 2;
      int frameHeight = height + attackAnim.getFrameHeight(7) * 2;
      GameTask.drawFrame(graphics, 0, x - attackAnim.getFrameWidth(7), y - attackAnim.getFrameHeight(7) + 1, frameWidth, frameHeight, true, 0, (byte)1);
      int rowY = y + 3 + (GameTask.lineStep - GameTask.fontHeight) / 2;
      if ((title != null) && (title.length() > 0))
      {
        int maxTitleWidth = width - attackAnim.getFrameWidth(57) * 2;
        int titleWidth = GameTask.fontHeightFont.stringWidth(title);
        int shownWidth = titleWidth > maxTitleWidth ? maxTitleWidth : titleWidth;
        TextUtil.drawMarkupLine(graphics, title, x + width / 2 - shownWidth / 2 - attackAnim.getFrameWidth(57), rowY, shownWidth + attackAnim.getFrameWidth(57) * 2, true, 4005888, false);
      }
      graphics.setFont(GameTask.fontHeightFont);
      int textWidth = 0;
      // Stops before a row that would not fit a full line above the bottom edge.
      for (int i = frameCount; (i < frameCount + visibleRows) && (i < items.length) && (rowY < y + height - lineHeight); i++)
      {
        // rows move down by one when a title is shown
        if ((title == null) || (title.length() == 0))
          rowY = y + lineHeight * (i - frameCount) + 3 + (GameTask.lineStep - GameTask.fontHeight) / 2;
        else
          rowY = y + lineHeight * (i - frameCount + 1) + 3 + (GameTask.lineStep - GameTask.fontHeight) / 2;
        int textX = x + width / 2 - GameTask.fontHeightFont.stringWidth(items[i].toString()) / 2;
        if (i == selected)
        {
          graphics.setColor(14587473);
          graphics.fillRoundRect(x + 2, rowY, width - 4, GameTask.fontHeight, 4, 4);
        }
        if (colors != null)
          graphics.setColor(colors[i]);
        else
          graphics.setColor(0);
        int textOffsetY = (lineHeight - GameTask.fontHeight) / 2;
        if ((items[i] instanceof String))
        {
          int badgeFrame = i == selected ? 69 : 68;
          // Numbered badges cover only the first ten positions on screen, counted from
          // numberOffset. Later rows show plain text.
          if ((!numbered) || (i + numberOffset - frameCount > 9))
          {
            if (layout == 2)
              graphics.drawString(items[i].toString(), x + 8 + attackAnim.getFrameWidth(59), rowY + textOffsetY, 20);
            else
              graphics.drawString(items[i].toString(), textX, rowY + textOffsetY, 20);
          }
          else
          {
            // number badge; frame 26 shows the tenth entry, frames 27 on the first nine
            attackAnim.drawFrame(graphics, badgeFrame, x + 10, rowY + (GameTask.fontHeight - 8) / 2 - 2, 20);
            // Position 9 uses frame 26, and positions 0 to 8 map to frames 27 to 35.
            int digitFrame = i + numberOffset - frameCount == 9 ? 26 : i + numberOffset - frameCount + 27;
            attackAnim.drawFrame(graphics, digitFrame, x + 12, rowY + (GameTask.fontHeight - 8) / 2, 20);
            graphics.drawString(items[i].toString(), textX + GameTask.cjkCharWidth / 2, rowY + textOffsetY, 20);
          }
          textWidth = GameTask.fontHeightFont.stringWidth(items[i].toString());
        }
        else if ((items[i] instanceof Item))
        {
          Item item = (Item)items[i];
          textX = x + 8 + attackAnim.getFrameWidth(59);
          if (layout == 2)
          {
            // In layout 2, frame 59 marks the item already in its slot. Frame 71 marks one that is
            // not ready and not equipped.
            if ((Game.player.slots[item.slot].variant == item.variant) && (Game.player.slots[item.slot].kind != -1))
              attackAnim.drawFrame(graphics, 59, x + 8, rowY + (lineHeight - attackAnim.getFrameWidth(59)) / 2, 20);
            if ((!TextUtil.isSkillReady(Game.player.skillLevel, Game.player.skillType, item)) && (Game.player.slots[item.slot].variant != item.variant))
              attackAnim.drawFrame(graphics, 71, x + 8, rowY + (lineHeight - attackAnim.getFrameWidth(59)) / 2, 20);
          }
          item.drawName(graphics, textX, rowY + textOffsetY, detailed, false, width - attackAnim.getFrameWidth(7) * 2, i == selected, 1);
          textWidth = GameTask.fontHeightFont.stringWidth(item.name);
          if ((!item.bonusActive) && (item.linkState == 1))
          {
            textWidth += GameTask.fontHeightFont.stringWidth("[Загружено связали]");
            // Caps the width used to place the pulse icon so it stays inside the frame.
            if (textWidth > width - attackAnim.getFrameWidth(7) * 2)
              textWidth = width - attackAnim.getFrameWidth(7) * 2;
          }
        }
        else if ((items[i] instanceof MapData))
        {
          MapData map = (MapData)items[i];
          textX = x + width / 2 - GameTask.fontHeightFont.stringWidth(map.name) / 2;
          graphics.drawString(map.name, textX, rowY + textOffsetY, 20);
          textWidth = GameTask.fontHeightFont.stringWidth(map.name);
        }
        if (i == selected)
        {
          TextUtil.drawPulseIcon(graphics, textX + textWidth + 5, rowY + GameTask.fontHeight / 2 - attackAnim.getFrameHeight(4), 20);
          if (blinking)
          {
            attackAnim.drawFrame(graphics, 5, x + 14, y + lineHeight * (i - frameCount) + (GameTask.lineStep - GameTask.fontHeight) / 2 + GameTask.lineStep / 2, 6);
            if (blinkTimer % 1 > 0)
              blinkTimer += 1;
            else
            {
              blinking = false;
              resetReveal();
            }
          }
        }
      }
      if (upArrowY != -1)
        if ((title != null) && (title != ""))
          attackAnim.drawFrame(graphics, 65, x + width / 2, y + lineHeight, 17);
        else
          attackAnim.drawFrame(graphics, 65, x + width / 2, y, 17);
      if (downArrowY != -1)
        attackAnim.drawFrame(graphics, 64, x + width / 2, y + height + 3, 33);
      // The clip is restored so later drawing is not confined to the panel.
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  public Vector loadQuestItems(int index)
    throws IOException
  {
    Vector result = new Vector();
    Actor actor = dialogs[index];
    // roll each trigger against its percent chance
    int[] picks = new int[actor.triggers.length];
    for (int i = 0; i < actor.triggers.length; i++)
      if (randomRange(1, 100) <= actor.triggers[i][1])
        picks[i] = actor.triggers[i][0];
      else
        picks[i] = -1;
    ByteArrayInputStream bytes = new ByteArrayInputStream((byte[])soundCache.get("m.d"));
    DataInputStream in = new DataInputStream(bytes);
    // The count is a signed byte, so the data may hold at most 127 templates.
    byte count = in.readByte();
    AvatarSprite[] templates = new AvatarSprite[count];
    for (int i = 0; i < count; i++)
    {
      templates[i] = new AvatarSprite();
      templates[i].readFrom(in);
      // The chapter goes above the low four bits and the template number (1-based) goes in them.
      // Chapter 3 and i=0 give 3<<4|1 = 49; a template number of 16 or more would spill into the
      // chapter bits.
      templates[i].pixelRef = ((short)(currentChapter << 4 | i + 1));
    }
    for (int i = 0; i < picks.length; i++)
      if (picks[i] >= 0)
      {
        templates[picks[i]].reloadSprite();
        AvatarSprite sprite = new AvatarSprite(templates[picks[i]]);
        sprite.facing2 = ((byte)picks[i]);
        // The quadrant follows the trigger's position, not the pick's order, so skipped triggers
        // leave gaps.
        sprite.setQuadrant((byte)(i + 1));
        result.addElement(sprite);
      }
    // A lone result is always moved to quadrant 2.
    if (result.size() == 1)
      ((AvatarSprite)result.elementAt(0)).setQuadrant((byte)2);
    return result;
  }
}
