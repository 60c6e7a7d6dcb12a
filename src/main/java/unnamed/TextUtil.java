/*
 * Static helpers for the game's interface and data: big-endian byte packing, a length-prefixed
 * string reader, panel, frame and tab drawing, a small markup language for coloured text with
 * inline numbers, wrapping, number formatting, and some item and combat calculations. Markup goes
 * from wrapMarkup, which splits text into {row, colour, text, column} segments, to drawMarkupText
 * and drawMarkupLine. Those use splitMarkup to separate "$N digits" tokens and draw them through
 * drawNumberWithIcon and drawNumericText. In that path a null Graphics measures widths without
 * drawing. The methods share static state in Game and GameTask, such as sprite sets, the small
 * font, screen size and the text scroll offset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextUtil
{
    public static final byte[] codes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 25, 26 };
    public static final int[] tierColors = { 14299904, 13677979, 16773240, 16756277, 16745270 };
    public static final int[] rankColors = { 1326514, 9879551, 14221268, 10216088, 6322687 };
    /**
     * Bit masks indexed by the classId argument of isEquipable; bit n set means bonus value n is
     * accepted. 7 accepts 0, 1 and 2.
     */
    public static final int[] skillMaskA = { 7, 3, 1 };
    /**
     * Indexed by classId like skillMaskA, but isEquipable consults it only for items in slot 7,
     * against bonus 127. Example: 5 accepts bonus values 0 and 2; 9 accepts 0 and 3.
     */
    public static final int[] skillMaskB = { 7, 5, 9 };
    /**
     * Colours for drawGradientBar: entries 0 to 3 paint its four top lines, and entries 1 and 0
     * its two bottom lines. Entry 4 is the fill used by drawHeaderBar and drawTabBackground.
     */
    public static int[] borderColors = { 0, 10776922, 14590792, 16373143, 14857583 };
    /**
     * Rows of {base, multiplier} read by calcDefense, where the multiplier scales the bonus
     * argument; the row order is the reverse of bonusTableReverse.
     */
    public static int[][] bonusTable = { { 24, 6 }, { 12, 8 }, { 0, 10 } };
    /**
     * The same rows as bonusTable in reverse order, read by calcAttack, where the multiplier
     * scales level. Type 0 here is {0, 10}, while bonusTable type 0 is {24, 6}.
     */
    public static int[][] bonusTableReverse = { { 0, 10 }, { 12, 8 }, { 24, 6 } };
    public static String[] classNames = { "Рыцарь", "Killer", "Warlock" };
    public static String[] classDescriptions = { "Обладает сильным наступательных и оборонительных возможностей занятий, рукопашный борьбу в качестве основного пути, можно практике клинок, меч, Stick работы, как, например, боевые искусства типа сил.", "Agile квалификации различных профессиональных навыков и скорость ее наибольшие преимущества; может практики боевых искусств, скрытые оружие, мяо типа боевых искусств живой операций.", "С мощной магической атаки оккупации, магические навыки повреждения великий; на практике фитотерапии наука, медицина, магия, наркотики и другие операции пациенты военного категории." };
    /**
     * Unit words that formatNumber inserts between four-digit groups: entry 0 goes before the last
     * group, entry 1 before the second-to-last and entry 2 before the third-to-last.
     */
    public static String[] numberUnits = { "Миллион", "Миллиард", "Триллионов" };

    /**
     * Big-endian: data[pos] is the high byte. Example: bytes 0x01 0x02 give 258, and 0xFF 0xFE
     * give -2 because the cast to short keeps the sign. pos + 1 must lie inside the array.
     */
    public static short readShortAt( byte[] data, int pos )
    {
        return (short)( ( ( data[pos] & 255 ) << 8 ) | ( data[pos + 1] & 255 ) );
    }

    /**
     * Writes the high byte first, matching readShortAt: -2 becomes 0xFF 0xFE.
     */
    public static void writeShort( byte[] data, int pos, short value )
    {
        data[pos] = (byte)( value >> 8 & 255 );
        data[pos + 1] = (byte)( value & 255 );
    }

    /**
     * Reads four bytes, high byte first. Each byte is masked with 255 so the sign extension of a
     * negative byte cannot spill into higher bits. Example: 0x00 0x00 0x01 0x00 gives 256.
     */
    public static int readIntAt( byte[] data, int pos )
    {
        return ( data[pos] & 255 ) << 24 | ( data[pos + 1] & 255 ) << 16 | ( data[pos + 2] & 255 ) << 8 | data[pos + 3] & 255;
    }

    /**
     * Inverse of readIntAt: the most significant byte goes to pos and the least to pos + 3, so a
     * value written here reads back unchanged.
     */
    public static void writeInt( byte[] data, int pos, int value )
    {
        data[pos] = (byte)( value >> 24 & 255 );
        data[pos + 1] = (byte)( value >> 16 & 255 );
        data[pos + 2] = (byte)( value >> 8 & 255 );
        data[pos + 3] = (byte)( value & 255 );
    }

    /**
     * Reads a length-prefixed string of UTF-16 chars, each taken by readChar as two bytes.
     */
    public static String readString( DataInputStream dis ) throws IOException
    {
        // length is one byte, or two bytes when the high bit is set
        int length = dis.readByte();
        // readByte is signed, so a prefix byte of 0x80 or above arrives negative, but the & 128
        // test still sees its top bit. The low seven bits then become the high byte of a 15-bit
        // length: prefix 0x81 followed by 0x02 gives 1 * 256 + 2 = 258 chars. A single prefix byte
        // covers lengths 0 to 127.
        if ( ( length & 128 ) != 0 )
        {
            length = ( ( length & 127 ) << 8 ) + ( dis.readByte() & 255 );
        }

        char[] chars = new char[length];
        for ( int i = 0; i < length; ++i )
        {
            chars[i] = dis.readChar();
        }

        return new String( chars );
    }

    /**
     * Shorthand for drawStyledPanel with style 0 and no colour change.
     */
    public static void drawPanel( Graphics g, int x, int y, int width, int height )
    {
        drawStyledPanel( g, x, y, width, height, 0, 0 );
    }

    /**
     * Five colours drive one filled rectangle and four outlines, each inset one pixel more than
     * the last; style picks the palette and how amount changes it.
     */
    public static void drawStyledPanel( Graphics g, int x, int y, int width, int height, int style, int amount )
    {
        int[] colors = { 16373143, 12612645, 14853212, 14922598, 15254928 };
        // Style 0, and any style without a case, keeps the default palette unchanged. Style 1 uses
        // a second palette and passes it through PipImage.brighten only when amount is non-zero.
        // Styles 2 and 4 always brighten by amount and style 3 darkens by it; styles 2 and 3 work
        // on the default palette and style 4 on a third one.
        switch (style)
        {
            case 0:
                colors = new int[]{ 16373143, 12612645, 14853212, 14922598, 15254928 };
                break;
            case 1:
                colors = new int[]{ 13421772, 7566195, 10526880, 11119017, 12566463 };
                if ( amount != 0 )
                {
                    for (int i = 0; i < colors.length; i++) {
                        colors[i] = PipImage.brighten(colors[i], amount);
                    }
                }
                break;
            case 2:
                colors = new int[]{ 16373143, 12612645, 14853212, 14922598, 15254928 };
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = PipImage.brighten(colors[i], amount);
                }
                break;
            case 3:
                colors = new int[]{ 16373143, 12612645, 14853212, 14922598, 15254928 };
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = PipImage.darken(colors[i], amount);
                }
                break;
            case 4:
                colors = new int[]{ 9959840, 2408244, 6153066, 6742899, 9496729 };
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = PipImage.brighten(colors[i], amount);
                }
                break;
        }

        // colors[0] fills the whole area first so the outlines land on top of it. Each later
        // outline moves in one pixel and shrinks by two, so the innermost, at inset 3, shrinks by
        // 6 and all four borders stay concentric.
        g.setColor( colors[0] );
        g.fillRect( x, y, width, height );
        g.setColor( colors[1] );
        g.drawRect( x, y, width, height );
        g.setColor( colors[2] );
        g.drawRect( x + 1, y + 1, width - 2, height - 2 );
        g.setColor( colors[3] );
        g.drawRect( x + 2, y + 2, width - 4, height - 4 );
        g.setColor( colors[4] );
        g.drawRect( x + 3, y + 3, width - 6, height - 6 );
    }

    /**
     * Fills the body inset 6 pixels from each side, adds four outlines at insets 7 to 10, then
     * draws sprite corners, tiled top and bottom edges and side ornaments from Game.uiSprite.
     * Anchor 20 is TOP | LEFT in MIDP, so each sprite position is its top-left corner.
     */
    public static void drawOrnateFrame( Graphics g, int x, int y, int width, int height )
    {
        int[] colors = { 16770204, 12612645, 14853212, 14922598, 15254928 };
        g.setColor( colors[0] );
        g.fillRect( x + 6, y, width - 12, height );
        g.setColor( colors[1] );
        g.drawRect( x + 7, y, width - 14, height );
        g.setColor( colors[2] );
        g.drawRect( x + 8, y, width - 16, height );
        g.setColor( colors[3] );
        g.drawRect( x + 9, y, width - 18, height );
        g.setColor( colors[4] );
        g.drawRect( x + 10, y, width - 20, height );
        g.setColor( 16777215 );
        g.drawLine( x + 6, y + 9, x + 6, y + height - 9 );
        g.drawLine( x + width - 6, y + 9, x + width - 6, y + height - 9 );
        Game.uiSprite.draw( g, 7, x, y, 20 );
        Game.uiSprite.draw( g, 48, x + width - 13, y, 20 );
        Game.uiSprite.draw( g, 47, x, y + height - 10, 20 );
        Game.uiSprite.draw( g, 49, x + width - 13, y + height - 10, 20 );

        // Tiles edge frames 53 and 54 every 6 pixels between the 13-pixel corner zones. Example:
        // width 100 gives (100 - 26) / 6 = 12 tiles starting at x + 13, the last at x + 79.
        for ( int i = 0; i < ( width - 26 ) / 6; ++i )
        {
            Game.uiSprite.draw( g, 53, x + 13 + 6 * i, y, 20 );
            Game.uiSprite.draw( g, 54, x + 13 + 6 * i, y + height - 9, 20 );
        }

        // One extra tile, placed flush against the right corner, covers the gap that integer
        // division leaves at the end of the run.
        Game.uiSprite.draw( g, 53, x + width - Game.uiSprite.getFrameWidth( 7 ) - Game.uiSprite.getFrameWidth( 53 ), y, 20 );
        Game.uiSprite.draw( g, 54, x + width - Game.uiSprite.getFrameWidth( 7 ) - Game.uiSprite.getFrameWidth( 53 ), y + height - 9, 20 );
        g.setColor( 14590792 );
        g.drawLine( x + 12, y + 6, x + 12, y + height - 6 );
        g.drawLine( x + width - 13, y + 6, x + width - 13, y + height - 6 );
        // The side ornaments are centred vertically: frame 6 sits 16 pixels above the middle and
        // frame 55 starts at the middle.
        Game.uiSprite.draw( g, 6, x + Game.uiSprite.getFrameWidth( 7 ) - 3, y + height / 2 - 16, 20 );
        Game.uiSprite.draw( g, 55, x + Game.uiSprite.getFrameWidth( 7 ) - 3, y + height / 2, 20 );
        Game.uiSprite.draw( g, 6, x + width - Game.uiSprite.getFrameWidth( 7 ) - 2, y + height / 2 - 16, 20 );
        Game.uiSprite.draw( g, 55, x + width - Game.uiSprite.getFrameWidth( 7 ) - 2, y + height / 2, 20 );
    }

    /**
     * An item counts only when non-empty (kind != -1), its level requirement is met, durability is
     * above zero and daysLeft is not negative. Its bonus value is then a bit index into the mask
     * for classId, which must be 0 to 2. Slot 7 tests bonus 127 against skillMaskB, other slots
     * bonus 124 against skillMaskA. Example: bonus 2 gives bit 4; skillMaskA[0] = 7 accepts it,
     * skillMaskA[1] = 3 does not.
     */
    public static boolean isEquipable( int classId, int level, Item item )
    {
        if ( item.kind != -1 && item.levelReq <= level && item.durability > 0 && item.daysLeft >= 0 )
        {
            return item.slot == 7 ? ( 1 << item.getBonus( (byte) 127 ) & skillMaskB[classId] ) != 0 : ( 1 << item.getBonus( (byte) 124 ) & skillMaskA[classId] ) != 0;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns null when the text holds no usable "$" token. Otherwise it returns an array whose
     * even entries are plain text and odd entries are digit strings; e.g. "Cost $3 150 gold" gives
     * {"Cost ", "150", " gold"}.
     */
    public static String[] splitMarkup( String text )
    {
        int length = text.length();
        // text format
        // $<digit count> <digits>, e.g. $10 1111111111
        int dollarIdx = text.indexOf( "$" );
        // isValidMarkup vets only the first "$"; later ones are handled by the recursive call on
        // the remaining text.
        if ( dollarIdx != -1 && ( dollarIdx == -1 || isValidMarkup( text, dollarIdx + 1 ) ) )
        {
            Vector result = new Vector();
            String prefix = "";
            // Text before the "$" becomes entry 0. An empty string is kept when "$" opens the
            // text, so numbers stay at odd indexes.
            if ( dollarIdx > 0 )
            {
                prefix = text.substring( 0, dollarIdx );
            }

            int spaceIdx = text.indexOf( " ", dollarIdx );
            int end;
            if ( spaceIdx - dollarIdx == 1 )
            {
                // $ 11111
                if ( spaceIdx + 1 < length )
                {
                    char sign = text.charAt( spaceIdx + 1 );
                    if ( sign == '-' || sign == '+' )
                    {
                        prefix = prefix + sign;
                        ++dollarIdx;
                        ++spaceIdx;
                    }
                }

                result.addElement( prefix );
                for ( end = spaceIdx + 1; end < text.length(); ++end )
                {
                    char ch = text.charAt( end );
                    if ( ch < 48 || ch > 57 )
                    {
                        break;
                    }
                }

                result.addElement( text.substring( spaceIdx + 1, end ) );
                if ( end < text.length() )
                {
                    result.addElement( text.substring( end + 1, text.length() ) );
                }
            }
            else
            {
                result.addElement( prefix );
                // Counted form: the number between "$" and the space gives how many characters
                // after the space form the number. In the example, "$3 150" takes the three chars
                // "150", and the rest " gold" keeps its leading space.
                int digitCount = Integer.parseInt( text.substring( dollarIdx + 1, spaceIdx ) );
                result.addElement( text.substring( spaceIdx + 1, spaceIdx + 1 + digitCount ) );
                String rest = text.substring( spaceIdx + 1 + digitCount );
                // A token that ends the text adds no trailing entry, so the array can end on a
                // number. The recursive call then gets the digits, finds no "$" and returns null.
                if ( rest.length() > 0 )
                {
                    result.addElement( rest );
                }
            }
            String[] parts = new String[result.size()];
            result.copyInto( parts );

            // Splits any further tokens in the last entry; the recursion ends once a piece
            // contains no valid token.
            String[] tail = splitMarkup( parts[parts.length - 1] );
            if ( tail == null )
            {
                return parts;
            }
            else
            {
                // One slot is shared: tail[0] overwrites parts' last element, which keeps the
                // text/number alternation.
                String[] merged = new String[parts.length + tail.length - 1];
                System.arraycopy( parts, 0, merged, 0, parts.length );
                // Example: parts {"a", "1", "b $1 2"} and tail {"b ", "2"} merge into {"a", "1",
                // "b ", "2"}.
                System.arraycopy( tail, 0, merged, parts.length - 1, tail.length );
                return merged;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * start is the index just after "$". Returns true only when a space follows, the text between
     * start and that space parses as a count, and that many characters after the space exist and
     * parse as an int. Example: "$3 150 gold" with start 1 reads count 3 and parses "150".
     */
    public static boolean isValidMarkup( String text, int start )
    {
        int whitespaceIdx = text.substring( start ).indexOf( " " );
        if ( whitespaceIdx == -1 ) // none
        {
            return false;
        }
        else
        {
            try
            {
                String num = text.substring( start + whitespaceIdx + 1, start + whitespaceIdx + Integer.parseInt( text.substring( start, start + whitespaceIdx ) ) + 1 );
                Integer.parseInt( num );
                return true;
            }
            catch ( Exception e )
            {
                return false;
            }
        }
    }

    /**
     * Lays text out on one line. The width of 100000 keeps wrapMarkup from wrapping, so only
     * newlines and colour tags split segments. Each segment is drawn right after the previous one,
     * ignoring its row and column, and a segment colour overrides fontColor. Returns the x after
     * the last segment. With g null it only measures, which drawBox and drawClippedText use to
     * size text.
     */
    public static int drawMarkupText( Graphics g, String text, int x, int y, int fontColor, boolean shadow )
    {
        Vector segments = wrapMarkup( text, 100000, GameTask.smallFont );

        int count = segments.size();
        for ( int i = 0; i < count; ++i )
        {
            Object[] segment = (Object[])segments.elementAt( i );
            int color = fontColor;
            if ( segment[1] != null )
            {
                color = ( (Integer)segment[1] ).intValue();
            }

            x = drawMarkupLine( g, (String)segment[2], x, y, 20, color, shadow, true );
        }

        return x;
    }

    /**
     * Draws one run of text with inline numbers and returns the x just past it. g may be null to
     * measure only, because both branches still advance cursorX.
     */
    public static int drawMarkupLine( Graphics g, String text, int x, int y, int align, int fontColor, boolean shadow, boolean icon )
    {
        int cursorX = x;
        String[] parts = splitMarkup( text );
        // Only the shadow path replaces a fontColor of 0; without shadow, 0 is used as given.
        if ( fontColor == 0 && shadow )
        {
            fontColor = 16777215;
        }

        if ( parts == null )
        {
            if ( g != null )
            {
                if ( shadow )
                {
                    Game.drawText( g, text, x, y, align, fontColor );
                }
                else
                {
                    g.setColor( fontColor );
                    g.drawString( text, x, y, align );
                }
            }

            // The width comes from GameTask.smallFont whatever font g holds, so measurements match
            // the drawing only when that font is in use.
            cursorX += GameTask.smallFont.stringWidth( text );
        }
        else
        {
            // even parts are text, odd parts are numbers drawn with digit glyphs
            int i = 0;
            while ( true )
            {
                if ( i < parts.length )
                {
                    if ( i % 2 == 0 )
                    {
                        if ( g != null )
                        {
                            if ( shadow )
                            {
                                Game.drawText( g, parts[i], cursorX, y, align, fontColor );
                            }
                            else
                            {
                                g.setColor( fontColor );
                                g.drawString( parts[i], cursorX, y, align );
                            }
                        }

                        // Each text part is followed by a 2-pixel gap before the next part.
                        cursorX += GameTask.smallFont.stringWidth( parts[i] ) + 2;
                        ++i;
                        continue;
                    }

                    // Numbers are left-anchored at cursorX and centred vertically half a line step
                    // below y, then followed by a 2-pixel gap. Example: for "Cost ", "150" the
                    // cursor advances by the text width + 2, then by the number width (which
                    // already includes 2) + 2.
                    cursorX += drawNumberWithIcon( g, Integer.parseInt( parts[i] ), cursorX, y + GameTask.lineStep / 2, Graphics.LEFT, Graphics.VCENTER, icon ) + 2;
                    ++i;
                    continue;
                }

                return cursorX;
            }
        }

        return cursorX;
    }

    /**
     * Sizes and draws a message box and returns its height. Rows can be Strings, Items, or {row,
     * colour, text, column} segments, with an optional portrait and buttons. The first loop only
     * measures and the second draws. An x or y of -1 centres the box; an x of -2 also centres it
     * and widens it to at least Game.menuWidth.
     */
    public static int drawBox( Graphics g, int x, int y, Object[] items, Hashtable rowColors, PipImage portrait, int buttons )
    {
        int maxWidth = 0;
        int rowCount = 0;
        int lastRow = -1;

        for ( int i = 0; i < items.length; ++i )
        {
            if ( items[i] instanceof String )
            {
                int width = drawMarkupText( null, (String)items[i], 0, 0, 0, true );
                if ( width > maxWidth )
                {
                    maxWidth = width;
                }

                ++rowCount;
            }
            else if ( items[i] instanceof Item )
            {
                Item item = (Item)items[i];
                int width = GameTask.smallFont.stringWidth( item.buildName( true, Game.screenWidth ) );
                if ( item.kind == 1 )
                {
                    width += GameTask.smallFont.stringWidth( Game.buildTaskHint( item ) );
                }
                if ( item.linkState == 2 )
                {
                    width += GameTask.smallFont.stringWidth( "[Встреча]" );
                }

                if ( width > maxWidth )
                {
                    maxWidth = width;
                }

                ++rowCount;
            }
            else if ( items[i] instanceof Object[] )
            {
                Object[] segment = (Object[])items[i];
                // segment[3] is the column offset, so the segment's right edge is its column plus
                // its measured text width.
                int width = ( (Integer)segment[3] ).intValue() + drawMarkupText( null, (String)segment[2], 0, 0, 0, true );
                if ( width > maxWidth )
                {
                    maxWidth = width;
                }

                int row = ( (Integer)segment[0] ).intValue();
                // Segments that share a row number count as one row; a new row is counted only
                // when the row number rises past the last one seen.
                if ( lastRow == -1 || row > lastRow )
                {
                    ++rowCount;
                }

                lastRow = row;
            }
        }

        int textWidth = maxWidth;
        if ( portrait != null )
        {
            // The portrait takes its own width plus a 4-pixel gap to the left of the text.
            maxWidth += portrait.getWidth( 0 ) + 4;
        }

        // The box stays 4 pixels inside each screen edge; textWidth is the space left beside the
        // portrait.
        if ( maxWidth > Game.screenWidth - 8 )
        {
            maxWidth = Game.screenWidth - 8;
            if ( portrait != null )
            {
                textWidth = maxWidth - portrait.getWidth( 0 ) - 4;
            }
            else
            {
                textWidth = maxWidth;
            }
        }

        int boxWidth = maxWidth + 8;
        // The height is one fontHeight per counted row plus 2 pixels of padding top and bottom.
        // The width adds 8 for 4 pixels of frame on each side.
        int boxHeight = rowCount * GameTask.fontHeight + 2 + 2;
        int iconOffsetY = 0;
        if ( portrait != null )
        {
            // The box grows by whole lines until the portrait, the button strip and two 2-pixel
            // gaps fit. Example: with fontHeight 12 and boxHeight 28, a 30-pixel portrait and
            // 12-pixel buttons need 46, so the box grows to 40 and then to 52.
            if ( portrait.getHeight( 0 ) + 2 + GameTask.getButtonRenderer().getFrameHeight( 0 ) + 2 > boxHeight )
            {
                while ( portrait.getHeight( 0 ) + 2 + GameTask.getButtonRenderer().getFrameHeight( 0 ) + 2 > boxHeight )
                {
                    boxHeight += GameTask.fontHeight;
                }
            }

            // This offset is passed to portrait.drawFrame with anchor 6, which is VCENTER | LEFT
            // in MIDP terms.
            iconOffsetY = boxHeight / 2;
        }

        if ( buttons != 0 )
        {
            // Buttons add their frame height plus 3 pixels, on top of any growth made for the
            // portrait.
            boxHeight += GameTask.getButtonRenderer().getFrameHeight( 0 ) + 3;
        }

        if ( boxWidth > Game.screenWidth )
        {
            boxWidth = Game.screenWidth;
        }

        if ( boxHeight > Game.screenHeight )
        {
            boxHeight = Game.screenHeight;
        }

        // An x of -2 becomes -1 after widening, so it falls into the centring step below.
        if ( x == -2 )
        {
            x = -1;
            if ( boxWidth < Game.menuWidth )
            {
                boxWidth = Game.menuWidth;
            }
        }

        if ( x == -1 )
        {
            x = ( Game.screenWidth - boxWidth ) / 2;
        }

        if ( y == -1 )
        {
            y = ( Game.screenHeight - boxHeight ) / 2;
            // A centred box whose top would be more than 60 pixels down is raised by 20, placing
            // it above centre.
            if ( y > 60 )
            {
                y -= 20;
            }
        }

        if ( y < 0 )
        {
            y = 0;
        }

        int boxX = x;
        int boxY = y;
        GameTask.drawFrame( g, 0, x, y, boxWidth, boxHeight, true, 0, (byte)3 );
        // Content starts 4 pixels right of and 1 pixel below the frame's corner.
        x += 4;
        ++y;
        int currentRow = -1;
        int lineIndex = 0;

        for ( int i = 0; i < items.length; ++i )
        {
            int color;
            if ( rowColors != null )
            {
                // rowColors is keyed by the item's index in items, boxed as an Integer. A missing
                // key and a null table both mean colour 0.
                Integer stored = (Integer)rowColors.get( new Integer( i ) );
                if ( stored == null )
                {
                    color = 0;
                }
                else
                {
                    color = stored.intValue();
                }
            }
            else
            {
                color = 0;
            }

            g.setColor( color );
            g.setFont( GameTask.smallFont );
            int rowX = x;
            if ( portrait != null )
            {
                rowX += portrait.getWidth( 0 ) + 2;
            }

            int rowY = y + 2 + lineIndex * GameTask.fontHeight;
            if ( items[i] instanceof String )
            {
                String line = (String)items[i];
                // "|" is a plain marker, "&" highlights the row
                if ( line.startsWith( "|" ) )
                {
                    line = line.substring( 1 );
                }
                else if ( line.startsWith( "&" ) )
                {
                    line = line.substring( 1 );
                    g.setColor( 14590792 );
                    // The highlight is one line high and spans textWidth, the text area beside the
                    // portrait.
                    g.fillRoundRect( rowX, rowY, textWidth, GameTask.fontHeight, 5, 5 );
                }

                // Shadow is used for any colour other than 0 and 255. A String row resets
                // currentRow, so the next segment starts a fresh row group.
                drawMarkupText( g, line, rowX, rowY, color, color != 0 && color != 255 );
                currentRow = -1;
                ++lineIndex;
            }
            else if ( items[i] instanceof Object[] )
            {
                Object[] segment = (Object[])items[i];
                int row = ( (Integer)segment[0] ).intValue();
                // When the row number changes, lineIndex and rowY advance together. Segments on
                // the same row stay on one line and are placed by their column.
                if ( currentRow == -1 )
                {
                    currentRow = row;
                }
                else if ( row != currentRow )
                {
                    ++lineIndex;
                    rowY += GameTask.fontHeight;
                    currentRow = row;
                }

                int segmentColor = color;
                if ( segment[1] != null )
                {
                    segmentColor = ( (Integer)segment[1] ).intValue();
                }

                rowX += ( (Integer)segment[3] ).intValue();
                // Shadow is switched on only for two specific segment colours.
                boolean shadow = segmentColor == 16777215 || segmentColor == 12632256;
                drawMarkupLine( g, (String)segment[2], rowX, rowY, 20, segmentColor, shadow, true );
            }
            else if ( items[i] instanceof Item )
            {
                Item item = (Item)items[i];
                boolean showDetails = true;
                // Items whose uses equals 1 are named without details.
                if ( item.uses == 1 )
                {
                    showDetails = false;
                }
                if ( item.kind == 1 )
                {
                    String name = item.buildName( showDetails, boxWidth );
                    Game.drawText( g, name + Game.buildTaskHint( item ), rowX, rowY, 20, item.getColor( false ) );
                }
                else
                {
                    item.drawName( g, rowX, rowY, showDetails, false, boxWidth, false, 2 );
                }

                ++lineIndex;
            }
        }

        if ( portrait != null )
        {
            portrait.drawFrame( g, 0, x, y + iconOffsetY, 6 );
        }

        GameTask.getButtonRenderer().getFrameWidth( 0 );
        GameTask.getButtonRenderer().getFrameHeight( 0 );
        // Buttons sit on the bottom edge of the box. When any button bit is set, a separator line
        // is drawn 2 pixels above them.
        int buttonY = boxY + boxHeight - GameTask.getButtonRenderer().getFrameHeight( 0 ) - 1;
        if ( buttons != 0 )
        {
            g.setColor( 0 );
            g.drawLine( boxX, buttonY - 2, boxX + boxWidth - 1, buttonY - 2 );
        }

        // buttons is a bit set: bits 1 and 4 place buttons 0 and 5 at the left, and bit 2 places
        // button 1 at the right edge.
        if ( ( buttons & 1 ) != 0 )
        {
            GameTask.drawButton( g, (byte)0, boxX + 2, buttonY );
        }

        if ( ( buttons & 4 ) != 0 )
        {
            GameTask.drawButton( g, (byte)5, boxX + 2, buttonY - 1 );
        }

        if ( ( buttons & 2 ) != 0 )
        {
            GameTask.drawButton( g, (byte)1, boxX + boxWidth - GameTask.getButtonRenderer().getFrameWidth( 0 ) - 3, buttonY );
        }

        return boxHeight;
    }

    /**
     * Draws frame 4 in place for five ticks and 2 pixels lower for the next five, so the icon bobs
     * with a period of 10 Game.animTick values.
     */
    public static void drawPulseIcon( Graphics g, int x, int y, int align )
    {
        if ( Game.animTick % 10L < 5L )
        {
            Game.uiSprite.draw( g, 4, x, y, align );
        }
        else if ( Game.animTick % 10L <= 9L )
        {
            Game.uiSprite.draw( g, 4, x, y + 2, align );
        }
    }

    /**
     * Draws a frame from colour bands inset 6 to 10 pixels from the top and bottom, sprite
     * corners, tiled sprite sides and decorative pairs chosen by style. Style 2 puts a pair in
     * each corner region, style 1 puts one centred pair at the top and one at the bottom, and any
     * other style draws none.
     */
    public static void drawDialogFrame( Graphics g, int x, int y, int width, int height, int style )
    {
        g.setColor( 16373143 );
        g.fillRect( x, y + 6, width, height - 12 );
        g.setColor( 12612645 );
        g.drawRect( x, y + 7, width, height - 14 );
        g.setColor( 14853212 );
        g.drawRect( x, y + 8, width, height - 16 );
        g.setColor( 14922598 );
        g.drawRect( x, y + 9, width, height - 18 );
        g.setColor( 15254928 );
        g.drawRect( x, y + 10, width, height - 20 );
        g.setColor( 16777215 );
        g.drawLine( x + 9, y + 6, x + width - 9, y + 6 );
        g.drawLine( x + 9, y + height - 6, x + width - 10, y + height - 6 );
        Game.uiSprite.draw( g, 41, x, y, 20 );
        Game.uiSprite.draw( g, 42, x, y + height - 14, 20 );
        Game.uiSprite.draw( g, 11, x + width - 10, y, 20 );
        Game.uiSprite.draw( g, 40, x + width - 10, y + height - 14, 20 );

        // Tiles the sides with frames 44 and 43 starting below the top corner. The count is one
        // more than fits between the corners, and the two draws after the loop butt a tile against
        // the bottom corner so no gap remains.
        for ( int i = 0; i < ( height - Game.uiSprite.getFrameHeight( 11 ) * 2 ) / Game.uiSprite.getFrameHeight( 43 ) + 1; ++i )
        {
            Game.uiSprite.draw( g, 44, x, y + Game.uiSprite.getFrameHeight( 11 ) + i * Game.uiSprite.getFrameHeight( 43 ), 20 );
            Game.uiSprite.draw( g, 43, x + width - 10, y + Game.uiSprite.getFrameHeight( 11 ) + i * Game.uiSprite.getFrameHeight( 43 ), 20 );
        }

        Game.uiSprite.draw( g, 44, x, y + height - Game.uiSprite.getFrameHeight( 11 ) - Game.uiSprite.getFrameHeight( 43 ) + 2, 20 );
        Game.uiSprite.draw( g, 43, x + width - 10, y + height - Game.uiSprite.getFrameHeight( 11 ) - Game.uiSprite.getFrameHeight( 43 ) + 2, 20 );
        g.setColor( 14590792 );
        g.drawLine( x + 9, y + 12, x + width - 10, y + 12 );
        g.drawLine( x + 9, y + height - 12, x + width - 10, y + height - 12 );
        if ( style == 2 )
        {
            Game.uiSprite.draw( g, 13, x + 9, y + 10, 20 );
            Game.uiSprite.draw( g, 45, x + 25, y + 10, 20 );
            Game.uiSprite.draw( g, 13, x + 9, y + height - 14, 20 );
            Game.uiSprite.draw( g, 45, x + 25, y + height - 14, 20 );
            Game.uiSprite.draw( g, 13, x + width - 43, y + 10, 20 );
            Game.uiSprite.draw( g, 45, x + width - 27, y + 10, 20 );
            Game.uiSprite.draw( g, 13, x + width - 43, y + height - 14, 20 );
            Game.uiSprite.draw( g, 45, x + width - 27, y + height - 14, 20 );
        }
        else if ( style == 1 )
        {
            int centerX = x + width / 2;
            Game.uiSprite.draw( g, 13, centerX - Game.uiSprite.getFrameWidth( 13 ), y + 10, 20 );
            Game.uiSprite.draw( g, 45, centerX, y + 10, 20 );
            Game.uiSprite.draw( g, 13, centerX - Game.uiSprite.getFrameWidth( 13 ), y + height - 14, 20 );
            Game.uiSprite.draw( g, 45, centerX, y + height - 14, 20 );
        }
    }

    /**
     * Draws lines as rows inside a frame with two buttons below: leftLabel at 3/8 and rightLabel at
     * 5/8 of the width. colors may be null for black text; otherwise it needs an entry per line.
     * selected 0 or 1 outlines that button; any other value outlines none.
     */
    public static void drawChoiceDialog( Graphics g, String[] lines, int[] colors, int width, int selected, String leftLabel, String rightLabel )
    {
        // The frame width is the text width plus the side sprites on both sides. The height holds
        // one line per entry, one more line for the buttons, 6 pixels of spacing, and the top and
        // bottom sprites.
        int totalWidth = width + ( Game.uiSprite.getFrameWidth( 44 ) << 1 );
        int totalHeight = ( lines.length + 1 ) * GameTask.fontHeight + 6 + ( Game.uiSprite.getFrameHeight( 42 ) << 1 );
        int x = ( Game.screenWidth - totalWidth ) / 2;
        // Multiplying the free height by 4/9 places the dialog a little above centre. Example: 40
        // free pixels give y = 17.
        int y = ( Game.screenHeight - totalHeight ) * 4 / 9;
        int textX = x + Game.uiSprite.getFrameWidth( 44 );
        int textY = y + Game.uiSprite.getFrameHeight( 42 );
        // Both button boxes are sized from leftLabel, so rightLabel must be no wider to stay inside
        // its box.
        int labelWidth = GameTask.smallFont.stringWidth( leftLabel );
        drawDialogFrame( g, x, y, totalWidth, totalHeight, 1 );

        for ( int i = 0; i < lines.length; ++i )
        {
            drawMarkupText( g, lines[i], textX, textY, colors == null ? 0 : colors[i], false );
            textY += GameTask.fontHeight;
        }
        // Each label's left edge is its centre point, at 3/8 or 5/8 of the frame width, minus half
        // of labelWidth.
        int leftX = x + totalWidth * 3 / 8 - labelWidth / 2;
        int rightX = x + totalWidth * 5 / 8 - labelWidth / 2;
        int buttonY = textY + 3;
        g.setColor( 16777215 );
        g.fillRoundRect( leftX - 3, buttonY, labelWidth + 6, GameTask.fontHeight + 2, 5, 5 );
        g.fillRoundRect( rightX - 3, buttonY, labelWidth + 6, GameTask.fontHeight + 2, 5, 5 );
        if ( selected == 0 || selected == 1 )
        {
            g.setColor( 16711680 );
            g.drawRoundRect( ( selected == 0 ? leftX : rightX ) - 3, buttonY, labelWidth + 6, GameTask.fontHeight + 2, 5, 5 );
        }

        g.setColor( 0 );
        g.drawString( leftLabel, leftX, buttonY + 1, 20 );
        g.drawString( rightLabel, rightX, buttonY + 1, 20 );
    }

    /**
     * Removes characters from the end until the text plus ".." fits width, then appends ".."; text
     * that already fits is returned unchanged. The first test measures the text without the dots
     * and later tests include them. Example: if "Sword" is too wide but "Swo.." fits, the result
     * is "Swo..".
     */
    public static String truncateText( String text, int width )
    {
        int textWidth = GameTask.smallFont.stringWidth( text );
        boolean truncated = false;
        while ( textWidth > width )
        {
            text = text.substring( 0, text.length() - 1 );
            textWidth = GameTask.smallFont.stringWidth( text + "." + "." );
            truncated = true;
        }

        if ( truncated )
        {
            text = text + "." + ".";
        }

        return text;
    }

    public static void drawHeaderBar( Graphics g, int x, int y, int width, int height )
    {
        drawGradientBar( g, x, y, width, height, borderColors[4] );
    }

    /**
     * Draws four fixed top lines, a fill in the given colour, and two shading lines on the last
     * two rows. The fill covers rows y + 4 to y + height - 3, so a height of 6 or less leaves no
     * fill.
     */
    public static void drawGradientBar( Graphics g, int x, int y, int width, int height, int color )
    {
        int i;
        for ( i = 0; i <= 3; ++i )
        {
            g.setColor( borderColors[i] );
            g.drawLine( x, y + i, x + width - 1, y + i );
        }

        g.setColor( color );
        g.fillRect( x, y + 4, width, height - 6 );
        g.setColor( borderColors[1] );
        g.drawLine( x, y + height - 2, x + width - 1, y + height - 2 );
        g.setColor( borderColors[0] );
        g.drawLine( x, y + height - 1, x + width - 1, y + height - 1 );
    }

    public static void drawTabBackground( Graphics g, int x, int y, int width, boolean highlighted )
    {
        drawFramedBox( g, x, y, width, highlighted, borderColors[4] );
    }

    /**
     * Draws cap frame 73 at the left and frame 72 at the right, both placed using frame 72's size,
     * with a gradient bar of that height between them. A highlighted box gets a round outline one
     * pixel outside on every side.
     */
    public static void drawFramedBox( Graphics g, int x, int y, int width, boolean highlighted, int color )
    {
        int capWidth = Game.uiSprite.getFrameWidth( 72 );
        int capHeight = Game.uiSprite.getFrameHeight( 72 );
        Game.uiSprite.draw( g, 73, x, y, 20 );
        drawGradientBar( g, x + capWidth, y, width - capWidth * 2, capHeight, color );
        Game.uiSprite.draw( g, 72, x + width - capWidth, y, 20 );
        if ( highlighted )
        {
            g.setColor( 15726343 );
            g.drawRoundRect( x - 1, y - 1, width + 1, capHeight + 1, 2, 2 );
        }
    }

    /**
     * Works like drawFramedBox with frames 2 and 56 as caps, an inner frame 3 just before the
     * right cap, and text centred in both directions. When highlighted, the text goes through
     * Game.drawText in the outline colour; otherwise it is drawn plainly in a fixed colour.
     */
    public static void drawLabeledTab( Graphics g, int x, int y, int width, int height, boolean highlighted, String text )
    {
        int tabHeight = Game.uiSprite.getFrameHeight( 2 );
        int capWidth = Game.uiSprite.getFrameWidth( 2 );
        int innerCapWidth = Game.uiSprite.getFrameWidth( 3 );
        int textWidth = GameTask.smallFont.stringWidth( text );
        Game.uiSprite.draw( g, 2, x, y, 20 );
        Game.uiSprite.draw( g, 56, x + width - capWidth, y, 20 );
        drawHeaderBar( g, x + capWidth, y, width - capWidth * 2, tabHeight );
        Game.uiSprite.draw( g, 3, x + width - capWidth - innerCapWidth, y, 20 );
        if ( highlighted )
        {
            g.setColor( 16640638 );
            g.drawRoundRect( x - 1, y - 1, width + 1, tabHeight + 1, 2, 2 );
            Game.drawText( g, text, x + ( width - textWidth ) / 2, y + ( tabHeight - GameTask.fontHeight ) / 2 + 1, 20, 16640638 );
        }
        else
        {
            g.setColor( 5377319 );
            g.drawString( text, x + ( width - textWidth ) / 2, y + ( tabHeight - GameTask.fontHeight ) / 2 + 1, 20 );
        }
    }

    /**
     * GameTask.connection is cleared before close is called, so a second call returns at once
     * instead of closing the same listener again.
     */
    public static void closeConnection()
    {
        if ( GameTask.connection != null )
        {
            Listener listener = GameTask.connection;
            GameTask.connection = null;
            listener.close();
        }
    }

    /**
     * Places arrow frames 36 and 37 2 pixels in from the bottom-left and bottom-right screen
     * corners; both positions use frame 36's size.
     */
    public static void drawScrollArrows( Graphics g, boolean leftVisible, boolean rightVisible )
    {
        int arrowWidth = Game.uiSprite.getFrameWidth( 36 );
        int arrowHeight = Game.uiSprite.getFrameHeight( 36 );
        int leftX = 2;
        int rightX = Game.screenWidth - 2 - arrowWidth;
        int arrowY = Game.screenHeight - 2 - arrowHeight;
        if ( leftVisible )
        {
            Game.uiSprite.draw( g, 36, leftX, arrowY, 20 );
        }

        if ( rightVisible )
        {
            Game.uiSprite.draw( g, 37, rightX, arrowY, 20 );
        }
    }

    /**
     * Draws one line of markup clipped to a box and restores the caller's clip before returning;
     * null text draws nothing. Wide text scrolls when scroll is set, fitting text is centred when
     * center is set, and otherwise the text starts at x.
     */
    public static void drawClippedText( Graphics g, String text, int x, int y, int width, int height, boolean scroll, boolean center, int textColor, boolean shadow )
    {
        if ( text != null )
        {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            g.setClip( x, y, width, height );
            int textWidth = drawMarkupText( null, text, 0, 0, 0, true );
            g.setColor( textColor );
            if ( textWidth > width && scroll )
            {
                // text wider than the box scrolls back and forth
                drawMarkupLine( g, text, x + Game.textScrollX, y, 20, textColor, shadow, false );
                // Game.textScrollX is the scroll offset and Game.hpPoints its step per frame; both are
                // shared static fields, so all scrolling text shares one offset. The text moves
                // left until its right end is 10 pixels inside the box, then right until the
                // offset passes 10.
                if ( Game.hpPoints == 0 )
                {
                    Game.hpPoints = 1;
                }

                // Example: with width 80 and textWidth 120, the offset falls by 1 per call until
                // textScrollX + 130 < 80, i.e. below -50. It then rises until it exceeds 10.
                if ( Game.textScrollX + textWidth + 10 < width )
                {
                    Game.hpPoints = -1;
                }
                else if ( Game.textScrollX > 10 )
                {
                    Game.hpPoints = 1;
                }

                Game.textScrollX -= Game.hpPoints;
            }
            else if ( textWidth <= width && center )
            {
                drawMarkupLine( g, text, x + ( width - textWidth ) / 2, y, 20, textColor, shadow, false );
            }
            else
            {
                drawMarkupLine( g, text, x, y, 20, textColor, shadow, false );
            }

            g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
        }
    }

    /**
     * Steps forward with wrap-around: wrapNext(4, 5) is 0.
     */
    public static int wrapNext( int index, int size )
    {
        int next = index + 1;
        if ( next >= size )
        {
            next = 0;
        }

        return next;
    }

    /**
     * Steps back with wrap-around: wrapPrevious(0, 5) is 4. The byte cast keeps the wrapped value
     * right for sizes 1 to 128.
     */
    public static int wrapPrevious( int index, int size )
    {
        int previous = index - 1;
        if ( previous < 0 )
        {
            previous = (byte)( size - 1 );
        }

        return previous;
    }

    /**
     * Formats value with formatNumber's default limit of 9, measures it with a null Graphics, then
     * draws it. The measuring pass is what lets RIGHT alignment shift x left by the width. The
     * returned width includes 2 pixels of padding.
     */
    public static int drawNumberWithIcon( Graphics g, int value, int x, int y, int align, int anchor, boolean icon )
    {
        // the trailing 'j' is drawn as glyph 22
        String text = formatNumber( value, -1 ) + "j";
        int width = drawNumericText( text, null, x, y, Graphics.LEFT | anchor ) + 2;
        if ( align == Graphics.RIGHT )
        {
            x -= width;
        }

        drawNumericText( text, g, x, y, Graphics.LEFT | anchor );
        return width;
    }

    /**
     * Draws a bordered label lineStep + 8 pixels high, with battleUiSet corner frames and the text
     * centred horizontally 5 pixels below the top. A negative y is pulled to 0.
     */
    public static void drawLabelBox( Graphics g, String text, int x, int y, int width )
    {
        int height = GameTask.lineStep + 8;
        if ( y < 0 )
        {
            y = 0;
        }

        g.setColor( 16373143 );
        g.drawRect( x + 2, y + 2, width - 4, height - 4 );
        g.fillRect( x + 4, y + 4, width - 6, height - 6 );
        g.setColor( 5191176 );
        g.drawRect( x, y, width, height );
        g.drawRect( x + 3, y + 3, width - 6, height - 6 );
        g.setColor( 12228436 );
        g.drawRect( x + 1, y + 1, width - 2, height - 2 );
        // Corner frames 50, 51 and 52 are all offset by the height of frame 50, including the
        // horizontal offset of the right-hand corners.
        Game.battleUiSet.drawFrame( g, 9, x, y, 20 );
        Game.battleUiSet.drawFrame( g, 50, x, y + height - Game.battleUiSet.getHeight( 50 ) + 1, 20 );
        Game.battleUiSet.drawFrame( g, 51, x + width - Game.battleUiSet.getHeight( 50 ) + 2, y, 20 );
        Game.battleUiSet.drawFrame( g, 52, x + width - Game.battleUiSet.getHeight( 50 ) + 2, y + height - Game.battleUiSet.getHeight( 50 ) + 1, 20 );
        g.setColor( 0 );
        g.drawString( text, x + ( width - GameTask.smallFont.stringWidth( text ) ) / 2 + 1, y + 5, 20 );
    }

    /**
     * Draws text in the number sprite set, or only measures it when g is null, and returns the
     * total advance. Digits map to glyphs 0 to 9. The ASCII symbols / ) % * # + - ( map to 10 to
     * 17 and . to 21. 'w' and one other code point map to 18, two more code points to 19 and 20,
     * and 'J' or 'j' to 22.
     */
    public static int drawNumericText( String text, Graphics g, int x, int y, int align )
    {
        // maps characters to glyph indices of the number sprite set
        int offset = 0;
        for ( int i = 0; i < text.length(); ++i )
        {
            char ch = text.charAt( i );
            int glyph = 0;
            if ( ch >= 48 && ch <= 57 )
            {
                glyph = ch - 48;
            }
            else if ( ch == 47 )
            {
                glyph = 10;
            }
            else if ( ch == 37 )
            {
                glyph = 12;
            }
            else if ( ch == 41 )
            {
                glyph = 11;
            }
            else if ( ch == 42 )
            {
                glyph = 13;
            }
            else if ( ch == 35 )
            {
                glyph = 14;
            }
            else if ( ch == 43 )
            {
                glyph = 15;
            }
            else if ( ch == 45 )
            {
                glyph = 16;
            }
            else if ( ch == 40 )
            {
                glyph = 17;
            }
            else if ( ch == 119 || ch == 19975 )
            {
                glyph = 18;
            }
            else if ( ch == 20159 )
            {
                glyph = 19;
            }
            else if ( ch == 20806 )
            {
                glyph = 20;
            }
            else if ( ch == 46 )
            {
                glyph = 21;
            }
            else if ( ch != 74 && ch != 106 )
            {
                // Any other character draws nothing but still advances by glyph 1's width, so
                // spaces and unknown letters keep their slot.
                offset += Game.numberSet.getWidth( 1 );
                continue;
            }
            else
            {
                glyph = 22;
            }

            // A null g skips only the draw; the advance is the same, so measured and drawn widths
            // agree.
            if ( g != null )
            {
                Game.numberSet.drawFrame( g, glyph, x + offset, y, align );
            }

            offset += Game.numberSet.getWidth( glyph );
        }

        return offset;
    }

    /**
     * Combines single-target attack results into one. The first entry supplies the owner, effect,
     * mode, status and animation fields. Every entry, in vector order, adds its target and element
     * 0 of each per-target array; only index 0 of each entry is read. An empty vector yields a
     * fresh AttackResult with zero-length per-target arrays.
     */
    public static AttackResult mergeEntries( Vector entries )
    {
        // combines single-target results into one result with all targets
        AttackResult merged = new AttackResult();
        boolean initialized = false;
        byte[] outcomes = new byte[entries.size()];
        byte[] outcomeSubtypes = new byte[entries.size()];
        int[] hitDigits = new int[entries.size()];
        int[] counts = new int[entries.size()];
        int[] extras = new int[entries.size()];
        int[] critDigits = new int[entries.size()];

        for ( int i = 0; i < entries.size(); ++i )
        {
            AttackResult entry = (AttackResult)entries.elementAt( i );
            // initialized makes the shared fields come from the first entry only; later entries'
            // values for these fields are ignored.
            if ( !initialized )
            {
                merged.owner = entry.owner;
                merged.effectId = entry.effectId;
                merged.ownerHpChange = entry.ownerHpChange;
                merged.ownerMpChange = entry.ownerMpChange;
                merged.mode = entry.mode;
                merged.extraMode = entry.extraMode;
                initialized = true;
                merged.statusText = entry.statusText;
                merged.statusFrame = entry.statusFrame;
                merged.recordId = entry.recordId;
                merged.isAnimated = entry.isAnimated;
                merged.frameB = entry.frameB;
                merged.frameA = entry.frameA;
                merged.frameRects = entry.frameRects;
                merged.frameImagesA = entry.frameImagesA;
                merged.frameImagesB = entry.frameImagesB;
                merged.frameFlags = entry.frameFlags;
                merged.frameIdsA = entry.frameIdsA;
                merged.frameIdsB = entry.frameIdsB;
                merged.variant = entry.variant;
            }

            merged.targets.addElement( entry.targets.elementAt( 0 ) );
            outcomes[i] = entry.outcomes[0];
            outcomeSubtypes[i] = entry.outcomeSubtypes[0];
            // mpChanges goes into critDigits and hpChanges into hitDigits. After the loop each
            // array is assigned back to the field it was read from.
            critDigits[i] = entry.mpChanges[0];

            hitDigits[i] = entry.hpChanges[0];
            counts[i] = entry.counts[0];
            extras[i] = entry.extras[0];
        }

        merged.outcomes = outcomes;
        merged.outcomeSubtypes = outcomeSubtypes;
        merged.hpChanges = hitDigits;
        merged.mpChanges = critDigits;
        merged.counts = counts;
        merged.extras = extras;
        return merged;
    }

    public static void drawSliderTrack( Graphics g, int x, int y, int width, int capWidth )
    {
        // Centres the track vertically within one lineStep: cap frames 57 and 58 at the ends and a
        // fill between them, all at frame 57's height.
        int trackY = y + ( GameTask.lineStep - Game.uiSprite.getFrameHeight( 57 ) ) / 2;
        Game.uiSprite.draw( g, 57, x, trackY, 20 );
        Game.uiSprite.draw( g, 58, x + width - capWidth, trackY, 20 );
        g.setColor( 14590792 );
        g.fillRect( x + capWidth, trackY, width - ( capWidth << 1 ), Game.uiSprite.getFrameHeight( 57 ) );
    }

    public static void drawCenteredLabel( Graphics g, String text, int x, int y, int width, boolean center, int color, boolean shadow )
    {
        // Places clipped text between the track's caps, centred vertically in the line step; text
        // wider than the inner span scrolls through drawClippedText.
        int capWidth = Game.uiSprite.getFrameWidth( 57 );
        drawSliderTrack( g, x, y, width, capWidth );
        drawClippedText( g, text, x + capWidth, y + ( GameTask.lineStep - GameTask.fontHeight ) / 2, width - ( capWidth << 1 ), GameTask.fontHeight, true, center, color, shadow );
    }

    /**
     * Appends source's elements to target in order and returns target itself, so calls can be
     * chained; source is not modified.
     */
    public static Vector appendAll( Vector target, Vector source )
    {
        for ( int i = 0; i < source.size(); ++i )
        {
            target.addElement( source.elementAt( i ) );
        }

        return target;
    }

    /**
     * Decides whether player may use item. A null item fails, and kind 2 with flag bit 1 passes
     * before any level check. Otherwise player.baseLevel must reach levelReq, and the first entry
     * of the item's template, if present, adds a skill rule.
     */
    public static boolean isUsable( Item item, Avatar player )
    {
        if ( item == null )
        {
            return false;
        }
        else if ( item.kind == 2 && ( item.flags & 1 ) != 0 )
        {
            return true;
        }
        else if ( item.levelReq <= player.baseLevel )
        {
            if ( item.template.entries.size() > 0 )
            {
                // The first template entry holds the skill id at [0], the skill level at [1] and a
                // flag at [3]. A flag of 1 blocks use while a scene exists whose mode is not 18.
                // Skill id 0 needs no skill; any other id needs that skill learned at the given
                // level or higher.
                int[] requirement = (int[])item.template.entries.elementAt( 0 );
                int skillId = requirement[0];
                if ( Game.scene != null && Game.scene.mode != 18 && requirement[3] == 1 )
                {
                    return false;
                }
                else if ( requirement[0] == 0 )
                {
                    return true;
                }
                else
                {
                    short requiredLevel = (short)requirement[1];

                    // Each learnedSkills row is {skill id, level}, read from Game.player.
                    for ( int i = 0; i < Game.player.learnedSkills.length; ++i )
                    {
                        if ( Game.player.learnedSkills[i][0] == skillId && Game.player.learnedSkills[i][1] >= requiredLevel )
                        {
                            return true;
                        }
                    }

                    return false;
                }
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    public static String formatPrice( int value )
    {
        // builds the "$<length> <digits>" form read by splitMarkup
        String digits = String.valueOf( value );
        // Example: 150 gives "$3 150", and -5 gives "$2 -5"; the count includes the minus sign,
        // which Integer.parseInt still accepts.
        return "$" + digits.length() + " " + digits;
    }

    public static int countSquareSteps( int value, int max )
    {
        // Starts at 1 and adds a step each time MapData.rollAtMost(value, 0, 100) returns true,
        // squaring value and dividing by 100 after each step, so it shrinks fast: 50, 25, 6, 0.
        // The result is capped at max.
        int steps = 1;

        while ( MapData.rollAtMost( value, 0, 100 ) )
        {
            ++steps;
            value = value * value / 100;
        }

        if ( steps > max )
        {
            steps = max;
        }

        return steps;
    }

    /**
     * Attack value: the base and per-level multiplier from bonusTableReverse[type], plus rank
     * squared over 3 and 15 per rank. Out-of-range types use row 0. Example: type 0, level 5, rank
     * 3 give 0 + 3 + 50 + 45 = 98.
     */
    public static int calcAttack( int type, int level, int unused2, int unused3, int unused4, int bonus, int rank )
    {
        if ( type < 0 || type >= bonusTableReverse.length )
        {
            type = 0;
        }

        return bonusTableReverse[type][0] + rank * rank / 3 + level * bonusTableReverse[type][1] + rank * 15;
    }

    /**
     * Defense value from bonusTable[type]: the base, plus bonus times the row multiplier, plus the
     * same rank terms as calcAttack. Example: type 0, bonus 5, rank 3 give 24 + 3 + 30 + 45 = 102.
     * The range check uses bonusTableReverse, which has the same three rows.
     */
    public static int calcDefense( int type, int level, int unused2, int unused3, int unused4, int bonus, int rank )
    {
        if ( type < 0 || type >= bonusTableReverse.length )
        {
            type = 0;
        }

        return bonusTable[type][0] + rank * rank / 3 + bonus * bonusTable[type][1] + rank * 15;
    }

    public static void drawHud(Graphics g) {
        // Draws the top-left status area: the buff icon grid, the HP and MP bars, the numbers
        // beside them, the level badge and the frame lines.
        Avatar player = Game.player;
        // iconsPerRow is how many 10-pixel icons fit in the left half of the screen beside frame 0;
        // the grid is centered in that space.
        int iconsPerRow = (Game.screenWidth / 2 - Game.battleUiSet.getWidth(0) - 3) / 10;
        int gridY = Game.battleUiSet.getHeight(2) + 1;
        drawIconGrid( g, Game.battleUiSet.getWidth( 0 ) + 3 + ( Game.screenWidth / 2 - Game.battleUiSet.getWidth( 0 ) - 3 - iconsPerRow * 10 ) / 2 + GameTask.cjkCharWidth + 2, gridY, player, iconsPerRow );
        // Negative snapshots are shown as 0.
        int hp = player.hpSnapshot > 0 ? player.hpSnapshot : 0;
        int maxHp = player.getStat( Combatant.MAX_HP );
        int mp = player.mpSnapshot > 0 ? player.mpSnapshot : 0;
        int maxMp = player.getStat( Combatant.MAX_MP );
        drawStatBars( g, Game.uiSprite.getFrameWidth( 0 ), 2, 51, 5, hp, maxHp, Game.colorsA );
        drawStatBars( g, Game.uiSprite.getFrameWidth( 0 ), 9, 51, 5, mp, maxMp, Game.colorsB );
        StringBuffer hpText = new StringBuffer();
        hpText.append( maxHp ).append( "/" ).append( maxHp );
        int hpTextLength = hpText.toString().length();
        StringBuffer mpText = new StringBuffer();
        mpText.append( maxMp ).append( "/" ).append( maxMp );
        int mpTextLength = mpText.toString().length();
        int longest = hpTextLength < mpTextLength ? mpTextLength : hpTextLength;
        // The number column is 4 pixels per character of the longer of the two strings built
        // above. Example: a max HP of 1200 gives "1200/1200", 9 characters, 36 pixels.
        int textWidth = longest * 4;
        g.setColor( 11495191 );
        g.fillRect( Game.uiSprite.getFrameWidth( 0 ) + 53, 2, textWidth + 2, 15 );
        // The "/" sits 2 pixels left of the column's centre. The current value ends there at 4
        // pixels per digit, and the max starts 2 pixels right of centre.
        GameTask.drawText( String.valueOf( hp ), g, Game.uiSprite.getFrameWidth( 0 ) + 53 + ( textWidth + 2 ) / 2 - 2 - String.valueOf( hp ).length() * 4, 3, 1, 20 );
        GameTask.drawText( "/", g, Game.uiSprite.getFrameWidth( 0 ) + 53 + ( textWidth + 2 ) / 2 - 2, 3, 1, 20 );
        GameTask.drawText( String.valueOf( maxHp ), g, Game.uiSprite.getFrameWidth( 0 ) + 53 + ( textWidth + 2 ) / 2 + 2, 3, 1, 20 );
        GameTask.drawText( String.valueOf( mp ), g, Game.uiSprite.getFrameWidth( 0 ) + 53 + ( textWidth + 2 ) / 2 - 2 - String.valueOf( mp ).length() * 4, 10, 1, 20 );
        GameTask.drawText( "/", g, Game.uiSprite.getFrameWidth( 0 ) + 53 + ( textWidth + 2 ) / 2 - 2, 10, 1, 20 );
        GameTask.drawText( String.valueOf( maxMp ), g, Game.uiSprite.getFrameWidth( 0 ) + 53 + ( textWidth + 2 ) / 2 + 2, 10, 1, 20 );
        drawLevelBadge( g );
        Game.uiSprite.draw( g, 1, Game.uiSprite.getFrameWidth( 0 ) + 53 + textWidth + 3, 0, 20 );
        g.setColor( 16770164 );
        g.drawLine( Game.uiSprite.getFrameWidth( 0 ) + 52, 0, Game.uiSprite.getFrameWidth( 0 ) + 52, 15 );
        g.drawLine( Game.uiSprite.getFrameWidth( 0 ) + 52 + textWidth + 3, 0, Game.uiSprite.getFrameWidth( 0 ) + 52 + textWidth + 3, 15 );
        g.fillRect( Game.uiSprite.getFrameWidth( 0 ), 0, 52 + textWidth + 3, 2 );
        g.fillRect( Game.uiSprite.getFrameWidth( 0 ), 7, 52, 2 );
        g.drawLine( Game.uiSprite.getFrameWidth( 0 ), 8, Game.uiSprite.getFrameWidth( 0 ) + 51 + textWidth + 3, 8 );
        g.drawLine( Game.uiSprite.getFrameWidth( 0 ), 14, Game.uiSprite.getFrameWidth( 0 ) + 51, 14 );
        g.drawLine( Game.uiSprite.getFrameWidth( 0 ), 15, Game.uiSprite.getFrameWidth( 0 ) + 51 + textWidth + 3, 15 );
        g.setColor( 10112019 );
        g.drawLine( Game.uiSprite.getFrameWidth( 0 ), 16, Game.uiSprite.getFrameWidth( 0 ) + 52 + textWidth + 3, 16 );
        g.setColor( 0 );
        g.drawLine( Game.uiSprite.getFrameWidth( 0 ), 17, Game.uiSprite.getFrameWidth( 0 ) + 52 + textWidth + 3, 17 );
    }

    /**
     * grid[0] and grid[1] are drawn as one run: the second list continues where the first stopped.
     * Each list breaks to a new line once, after its iconsPerRow-th icon; iconsPerRow of 0 or
     * less never breaks.
     */
    public static void drawIconGrid( Graphics g, int x, int y, Combatant combatant, int iconsPerRow )
    {
        int indent = GameTask.cjkCharWidth + 2;
        // Icons start cjkCharWidth + 2 pixels left of x and 2 pixels above y, and each one
        // advances 10 pixels.
        int iconX = x - indent;
        int iconY = y - 2;
        // grid[0] and grid[1] are read as lists of icon ids. An id of 0 draws nothing in drawIcon
        // but still takes a 10-pixel slot.
        int[][] grid = combatant.buildSkillGrid( 1 );

        int i;
        for ( i = 0; i < grid[0].length; ++i )
        {
            drawIcon( g, iconX, iconY, grid[0][i] );
            iconX += 10;
            if ( iconsPerRow > 0 && i == iconsPerRow - 1 )
            {
                iconX = x - indent;
                iconY += 10;
            }
        }

        for ( i = 0; i < grid[1].length; ++i )
        {
            drawIcon( g, iconX, iconY, grid[1][i] );
            iconX += 10;
            if ( iconsPerRow > 0 && i == iconsPerRow - 1 )
            {
                iconX = x - indent;
                iconY += 10;
            }
        }
    }

    /**
     * iconId 0 draws nothing; other ids are 1-based frame numbers. The sheet is loaded on first
     * use and kept in Combatant.buffIcons.
     */
    public static void drawIcon( Graphics g, int x, int y, int iconId )
    {
        if ( iconId != 0 )
        {
            --iconId;
            if ( Combatant.buffIcons == null )
            {
                Combatant.buffIcons = Game.loadSprite( "buff.p", true );
            }

            Combatant.buffIcons.draw( g, iconId, x, y, 20 );
        }
    }

    // portrait frame and player level in the top-left corner
    public static void drawLevelBadge(Graphics g) {
        // Draws frame 76 or 75 by gender, then frames 0, 74 and 77 over it, then the level text.
        // The text's x moves 3 pixels left per digit to stay roughly centred near 16.
        Game.uiSprite.draw(g, Game.player.gender == 1 ? 76 : 75, 4, 0, 20);
        Game.uiSprite.draw(g, 0, 0, 0, 20);
        Game.uiSprite.draw(g, 74, 0, 20, 20);
        Game.uiSprite.draw(g, 77, Game.uiSprite.getFrameWidth(74), 19, 20);
        GameTask.drawText(String.valueOf(Game.player.baseLevel), g, 16 - String.valueOf(Game.player.baseLevel).length() * 3, 24, 1, 20);
    }

    /**
     * Draws a bar up to five rows high: frame rows first, then a fill of current * width / max
     * pixels over them. Rows 0 and 4 are one pixel shorter at each end than rows 1 to 3, giving
     * rounded ends. height must be 1 to 5, since both colour arrays are read up to index height -
     * 1, and max must not be 0.
     */
    public static void drawStatBars( Graphics g, int x, int y, int width, int height, int current, int max, int[] fillColors ) {
        int[] frameColors = { 3214857, 7764345, 14607551, 14607551, 7764345 };

        int i;
        for (i = 0; i < height; ++i) {
            g.setColor(frameColors[i]);
            if (i == 0 || i == 4) {
                g.drawLine(x, y + i, x + width, y + i);
            } else {
                g.drawLine(x - 1, y + i, x + width + 1, y + i);
            }
        }

        // Example: current 30, max 100 and width 51 give 15 filled pixels; a result of 0 or less
        // leaves the frame empty.
        int filled = current * width / max;
        if (filled > 0) {
            g.setColor(fillColors[0]);
            g.drawLine(x, y, x + filled, y);
            if (height != 1) {
                g.setColor(fillColors[1]);
                g.drawLine(x - 1, y + 1, x + filled + 1, y + 1);
                if (height != 2) {
                    g.setColor(fillColors[2]);
                    g.drawLine(x - 1, y + 2, x + filled + 1, y + 2);
                    if (height != 3) {
                        g.setColor(fillColors[3]);
                        g.drawLine(x - 1, y + 3, x + filled + 1, y + 3);
                        if (height != 4) {
                            g.setColor(fillColors[4]);
                            g.drawLine(x, y + 4, x + filled, y + 4);

                        }

                    }

                }

            }

        }

    }

    /**
     * Measures how each stat in statIds changes when item is put in slotIndex, or when the slot is
     * emptied if item is null. It reads the stats, swaps the item in, refreshes and reads again.
     * It then puts the earlier item back, into slotIndex when item is null and into item.slot
     * otherwise, and refreshes again. Each result entry is the new value minus the old one.
     */
    public static int[] calcStatDiff( byte[] statIds, Item item, int slotIndex )
    {
        int[] before = new int[statIds.length];
        int[] diff = new int[statIds.length];

        int i;
        for ( i = 0; i < statIds.length; ++i )
        {
            before[i] = Game.player.getStat( statIds[i] );
        }

        Item previous;
        if ( item == null )
        {
            previous = Game.player.slots[slotIndex];
            Game.player.slots[slotIndex] = new Item( (byte)-1 );
        }
        else
        {
            previous = Game.player.slots[slotIndex];
            Game.player.slots[slotIndex] = item;
        }

        Game.player.refreshStats();

        for ( i = 0; i < statIds.length; ++i )
        {
            diff[i] = Game.player.getStat( statIds[i] ) - before[i];
        }

        if ( item == null )
        {
            Game.player.slots[slotIndex] = previous;
        }
        else
        {
            Game.player.slots[item.slot] = previous;
        }

        Game.player.refreshStats();
        return diff;

    }

    public static int[] getSlotStates() {
        // One state per slot 0 to 11: 0 when the slot is filled, 1 when it is empty and
        // collectByType finds items of that type, 2 when it is empty and none are found. The slot
        // index doubles as the item type.
        int[] states = new int[12];

        for (int i = 0; i < 12; ++i) {
            if (Game.player.slots[i].kind == -1) {
                if (Game.player.collectByType((byte) i).length > 0) {
                    states[i] = 1;
                } else {
                    states[i] = 2;
                }
            } else {
                states[i] = 0;
            }
        }

        return states;
    }

    public static short[] buildSkillArray( Item item )
    {
        // Packs bonuses with ids below 120 as {count, id, value, id, value, ...}, or returns null
        // when there are none. Example: bonuses {{5, 3}, {121, 9}, {7, 2}} give {2, 5, 3, 7, 2}.
        short count = 0;

        for ( int i = 0; i < item.bonuses.length; ++i )
        {
            if ( item.bonuses[i][0] < 120 )
            {
                ++count;
            }
        }

        if ( count > 0 )
        {
            short[] result = new short[count * 2 + 1];
            result[0] = count;

            int pos = 0;
            for ( int i = 0; i < item.bonuses.length; ++i )
            {
                if ( item.bonuses[i][0] < 120 )
                {
                    result[2 * pos + 1] = item.bonuses[i][0];
                    result[2 * pos + 2] = item.bonuses[i][1];
                    ++pos;
                }
            }

            return result;
        }
        else
        {
            return null;
        }
    }

    public static String[] describeStats( Item item )
    {
        // Builds the stat lines for an item, or returns null for no item or an empty one (kind
        // -1). The array is sized by how many of bonuses 120, 122 and 126 are positive. Slot 7
        // items fill ranges 122 to 121 and 126 to 125; other slots fill bonus 120.
        if ( item != null && item.kind != -1 )
        {
            int count = 0;
            if ( item.getBonus( (byte)122 ) > 0 )
            {
                ++count;
            }

            if ( item.getBonus( (byte)126 ) > 0 )
            {
                ++count;
            }

            if ( item.getBonus( (byte)120 ) > 0 )
            {
                ++count;
            }

            String[] lines = new String[count];
            int pos = 0;
            if ( item.slot == 7 )
            {
                if ( item.getBonus( (byte)122 ) > 0 )
                {
                    lines[pos++] = "Боевые:" + item.getBonus( (byte)122 ) + "-" + item.getBonus( (byte)121 );
                }

                if ( item.getBonus( (byte)126 ) > 0 )
                {
                    lines[pos++] = "Физ. урон:" + item.getBonus( (byte)126 ) + "-" + item.getBonus( (byte)125 );
                }
            }
            else if ( item.getBonus( (byte)120 ) > 0 )
            {
                lines[pos++] = "Защита:" + item.getBonus( (byte)120 );
            }

            return lines;
        }
        else
        {
            return null;
        }
    }

    public static String[] splitLines( String text )
    {
        return splitByChar( text, '\n' );
    }

    public static String[] splitByChar( String text, char ch )
    {
        // Splits on every occurrence of ch and keeps empty pieces: "a\n\nb" gives {"a", "", "b"},
        // and a trailing separator adds a trailing "". The result always has at least one entry.
        int start = 0;
        Vector parts = new Vector();
        while ( true )
        {
            int found = text.indexOf( ch, start );
            if ( found == -1 )
            {
                parts.addElement( text.substring( start ) );
                String[] result = new String[parts.size()];
                parts.copyInto( result );
                return result;
            }

            parts.addElement( text.substring( start, found ) );
            start = found + 1;
        }
    }

    // splits markup text into segments { row, color, text, column offset }
    public static Vector wrapMarkup( String text, int maxWidth, Font font )
    {
        // word holds the characters gathered since the last flush, wordWidth is their width, and
        // col is the x where that run starts. Breaks can fall between any two characters, not only
        // at spaces.
        Vector result = new Vector();
        int length = text.length();
        Integer color = null;
        int row = 0;
        int col = 0;
        String word = "";
        int wordWidth = 0;

        for ( int i = 0; i < length; ++i )
        {
            char ch = text.charAt( i );
            if ( ch == 36 ) // $
            {
                int spaceIdx = text.indexOf( 32, i + 1 );
                // A "$" starts a number token only when a space follows within three characters,
                // so the digit count has at most two characters; otherwise the "$" is ordinary
                // text. A count that does not parse leaves digitCount at -1 and also falls through
                // to ordinary text.
                if ( spaceIdx != -1 && spaceIdx <= i + 3 )
                {
                    int digitCount = -1;

                    try
                    {
                        digitCount = Integer.parseInt( text.substring( i + 1, spaceIdx ) );
                    }
                    catch ( Exception e )
                    {
                    }

                    if ( digitCount != -1 )
                    {
                        // Pending text is flushed as its own segment before the number, so the
                        // number gets its own column.
                        if ( wordWidth > 0 )
                        {
                            result.addElement( new Object[] { new Integer( row ), color, word, new Integer( col ) } );
                            col += wordWidth;
                            word = "";
                        }

                        // The number's width comes from drawNumberWithIcon with a null Graphics.
                        // The segment text keeps the whole "$N digits" token for drawMarkupLine to
                        // split again. If the number does not fit after col, it moves to column 0
                        // of the next row.
                        int numberWidth = drawNumberWithIcon( null, Integer.parseInt( text.substring( spaceIdx + 1, spaceIdx + 1 + digitCount ) ), 0, 0, 16, 4, true );
                        Object[] entry = new Object[4];
                        entry[1] = color;
                        entry[2] = text.substring( i, spaceIdx + 1 + digitCount );
                        if ( col + numberWidth > maxWidth )
                        {
                            col = 0;
                            ++row;
                        }

                        entry[0] = new Integer( row );
                        entry[3] = new Integer( col );
                        col += numberWidth;
                        result.addElement( entry );
                        // i lands on the last digit, and the loop's ++i steps past it.
                        i = spaceIdx + digitCount;
                        wordWidth = 0;
                        continue;
                    }
                }
            }

            if ( ch == 60 ) // <
            {
                String hex;
                // "<c" opens a colour: after any text in the previous colour is flushed, the hex
                // digits up to ">" become the segment colour. Example: "<c1f>" sets colour 0x1F. i
                // is left on ">", so the loop's ++i skips it.
                if ( text.charAt( i + 1 ) == 99 ) // c
                {
                    i += 2;
                    hex = "";

                    while ( text.charAt( i ) != 62 ) // >
                    {
                        hex = hex + text.charAt( i );
                        ++i;
                    }

                    if ( wordWidth > 0 )
                    {
                        result.addElement( new Object[] { new Integer( row ), color, word, new Integer( col ) } );
                        col += wordWidth;
                    }

                    color = new Integer( Integer.parseInt( hex, 16 ) );
                    word = "";
                    wordWidth = 0;
                    continue;
                }

                if ( text.charAt( i + 1 ) == 47 ) // /
                {
                    // A "</" is treated as the four-character "</c>": i moves onto its ">", the
                    // loop's ++i skips it, and the colour returns to null so the caller's default
                    // applies.
                    i += 3;
                    if ( wordWidth > 0 )
                    {
                        result.addElement( new Object[] { new Integer( row ), color, word, new Integer( col ) } );
                        col += wordWidth;
                        word = "";
                        wordWidth = 0;
                    }

                    color = null;
                    continue;
                }
            }

            // A "|" or "&" at the very start of a run becomes its own null-colour segment at the
            // current column without taking any width. Later in a run it is ordinary text.
            if ( ch == 124 || ch == 38 )
            {
                if ( word.length() == 0 )
                {
                    result.addElement( new Object[] { new Integer( row ), null, "" + ch, new Integer( col ) } );
                    continue;
                }
            }

            // "\r" characters are dropped. "\n" flushes the run, even when it is empty, and starts
            // a new row at column 0.
            if ( ch != 13 )
            {
                if ( ch == 10 )
                {
                    result.addElement( new Object[] { new Integer( row ), color, word, new Integer( col ) } );
                    col = 0;
                    word = "";
                    wordWidth = 0;
                    ++row;
                }
                else
                {
                    int charWidth = font.charWidth( ch );
                    // On overflow the run so far is flushed and the current character starts the
                    // next row, so wrapping is per character. Example: with maxWidth 30 and
                    // 6-pixel characters, five fit on a row and the sixth starts the next.
                    if ( col + wordWidth + charWidth > maxWidth )
                    {
                        // When the segment two back is a "|" or "&" marker, the row is not
                        // wrapped: the character is appended without adding to wordWidth, so that
                        // run keeps growing on its row.
                        if ( result.size() > 2 )
                        {
                            Object[] marker = (Object[])result.elementAt( result.size() - 2 );
                            if ( ((String)marker[2]).equals( "&" ) || ((String)marker[2]).equals( "|" ) )
                            {
                                word = word + ch;
                                continue;
                            }
                        }

                        result.addElement( new Object[] { new Integer( row ), color, word, new Integer( col ) } );
                        col = 0;
                        word = "" + ch;
                        wordWidth = charWidth;
                        ++row;
                    }
                    else
                    {
                        word = word + ch;
                        wordWidth += charWidth;
                    }
                }

                // After the final character has been handled, the pending run is flushed as the
                // last segment.
                if ( i == text.length() - 1 )
                {
                    result.addElement( new Object[] { new Integer( row ), color, word, new Integer( col ) } );
                    col = 0;
                    word = "";
                    wordWidth = 0;
                    ++row;
                }
            }
        }

        return result;
    }

    public static String[] wrapToStrings( String text, int width, Font font )
    {
        // Wraps markup with wrapMarkup and rebuilds one string per row. Coloured segments are
        // wrapped again in "<c" hex ">" and "</c>" tags so each line is valid markup on its own. A
        // line is emitted each time the row number changes, and the last line is kept only if it
        // is non-empty.
        Vector segments = wrapMarkup( text, width, font );
        Vector lines = new Vector();
        int count = segments.size();
        int currentRow = 0;
        String line = "";

        for ( int i = 0; i < count; ++i )
        {
            Object[] segment = (Object[])segments.elementAt( i );
            int row = ( (Integer)segment[0] ).intValue();
            String part;
            if ( segment[1] == null )
            {
                part = (String)segment[2];
            }
            else
            {
                int color = ( (Integer)segment[1] ).intValue();
                part = "<c" + Integer.toHexString( color ) + ">" + segment[2] + "</c>";
            }

            if ( row != currentRow )
            {
                lines.addElement( line );
                line = part;
                currentRow = row;
            }
            else
            {
                line += part;
            }
        }

        if ( line.length() > 0 )
        {
            lines.addElement( line );
        }

        String[] result = new String[lines.size()];
        lines.copyInto( result );
        return result;
    }

    public static String[] wrapText( String text, int width, Font font )
    {
        // Wraps plain text to width in font. It breaks at "\n", dropping a "\r" right before it,
        // and wherever the next character would overflow. Overflow is checked only when lineWidth
        // is non-zero, so every line gets at least one character.
        Vector lines = new Vector();
        int lineStart = 0;
        int lineWidth = 0;
        int length = text.length();

        for ( int i = 0; i < length; ++i )
        {
            char ch = text.charAt( i );
            if ( ch == 10 )
            {
                if ( i > 0 && text.charAt( i - 1 ) == 13 )
                {
                    lines.addElement( text.substring( lineStart, i - 1 ) );
                }
                else
                {
                    lines.addElement( text.substring( lineStart, i ) );
                }

                lineStart = i + 1;
                lineWidth = 0;
            }
            else
            {
                int charWidth = font.charWidth( ch );
                if ( lineWidth != 0 && lineWidth + charWidth > width )
                {
                    // punctuation does not start a line; move the previous char down with it
                    if ( ",.?:\"!;,??:“”!;".indexOf( ch ) >= 0 )
                    {
                        --i;
                        charWidth += font.charWidth( text.charAt( i ) );
                    }

                    // The line before the break ends just before i; the new line starts at i, with
                    // lineWidth set to the width already placed on it.
                    lines.addElement( text.substring( lineStart, i ) );
                    lineStart = i;
                    lineWidth = charWidth;
                }
                else
                {
                    lineWidth += charWidth;
                }
            }
        }

        // Trailing text after the last break is kept only when it has width, so text ending in
        // "\n" adds no empty last line.
        if ( lineWidth > 0 )
        {
            lines.addElement( text.substring( lineStart ) );
        }

        String[] result = new String[lines.size()];
        lines.copyInto( result );
        return result;
    }

    /**
     * Formats value for the number glyph font; max -1 means 9.
     */
    public static String formatNumber( long value, int max )
    {
        if ( max == -1 )
        {
            max = 9;
        }

        StringBuffer buffer = new StringBuffer();
        // numbers of 5 or more digits are written in groups of 4 with unit names
        if ( value < 10000 )
        {
            buffer.append( value );

        }
        else
        {
            String digits = String.valueOf( value );
            int length = digits.length();
            // The first group takes the leftover digits so the rest split evenly into fours.
            // Example: 123456 has 6 digits, so the first group is "12" and the second "3456", with
            // groups 2, giving "12" + numberUnits[0] + "3456".
            int groupEnd = length % 4;
            if ( groupEnd == 0 )
            {
                groupEnd = 4;
            }

            int groups = ( length - 1 ) / 4 + 1;
            int groupStart = 0;

            while ( groups > 0 )
            {
                buffer.append( digits.substring( groupStart, groupEnd ) );
                // Groups beyond what numberUnits covers are separated by a space instead of a
                // unit.
                if ( groups > 1 && groups <= numberUnits.length + 1 )
                {
                    buffer.append( numberUnits[groups - 2] );
                }
                else if ( groups > 1 )
                {
                    buffer.append( " " );
                }

                groupStart = groupEnd;
                groupEnd += 4;
                --groups;
            }
        }

        int length = buffer.length();
        // A result longer than max drops whole trailing groups with the unit before each, until
        // the length fits. If room remains it keeps a decimal part of the last dropped group, then
        // ends with the unit that preceded it. Example: the 13-character result above with max 9
        // becomes "12"; keep is 9 - 2 - 1 - 7 = -1, so the result is "12" + numberUnits[0]. A max
        // below 4 never shortens.
        if ( max >= 4 && length > max )
        {
            String removed = null;
            int unit;
            for ( unit = 0; unit < numberUnits.length && length > max; ++unit )
            {
                length -= 4 + numberUnits[unit].length();
                removed = buffer.toString().substring( length + numberUnits[unit].length() );
                buffer.setLength( length );
            }

            int keep = max - length - 1 - numberUnits[unit - 1].length();
            if ( keep > 0 )
            {
                buffer.append( "." );
                buffer.append( removed.substring( 0, keep ) );
            }

            buffer.append( numberUnits[unit - 1] );
            return buffer.toString();
        }
        else
        {
            return buffer.toString();
        }

    }

    public static int countByType( byte type )
    {
        // Counts the Game.activeSprites entries whose kind equals type; every entry is cast to
        // Actor.
        int count = 0;

        for ( int i = 0; i < Game.activeSprites.size(); ++i )
        {
            if ( ((Actor) Game.activeSprites.elementAt( i )).kind == type )
            {
                ++count;
            }
        }

        return count;
    }

}
