/*
 * Converts a timestamp string into epoch milliseconds once. It then paints how long ago that was
 * as a rounded count of minutes, hours or days, using pre-rendered, half-size white text images.
 * reset must run first: it fills the shared static digit, slash and label images that
 * paint and drawCounter index directly. Labels come from LanguageManager strings split
 * around a $NBR marker into text drawn before and after the number. paint paints right to
 * left from its x, while drawCounter paints a value/max pair left to right.
 */
package com.sonyericsson.twitter;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.LanguageManager;

/**
 * Class for painting how long ago something happened.
 */
public final class CounterPainter{
    
    /** Time stamp. */
    private long timestamp;

    /** Anchor. */
    private int anchor = Graphics.RIGHT | Graphics.TOP;

    /** Height offset of digits. */
    private static int digitOffset;

    /** Digits images. */
    private static Image[] digitImages = null;

    /** Labels images. */
    private static Image[][] labelImages = null;

    /** Slash image. */
    private static Image slashImage;

    /** Labels ids. */
    private static final int[] labelIds = {84, 85, 57, 58, 15, 16};
    
    /**
     * Creates a CounterPainter.
     * @param time The time string to read. Can be either 'Day Mth Date HH:MM:SS ZZZZZ YYYY'
     * or 'Day, DD Mth YYYY HH:MM:SS ZZ'.
     */
    public CounterPainter(final String time) {
        // The format is chosen by whether a comma is present, and each field is read from fixed
        // character positions. The zone text is never read; every time is taken as GMT.
        long temp = 0;
        if (time.indexOf(",") == -1) {
            int month = parseMonth(time.substring(4, 7));

            int date;
            // When the tens digit is '0', only the units digit is parsed; both paths yield the
            // same number.
            if (time.substring(8, 9).equalsIgnoreCase("0")) {
                date = Integer.parseInt(time.substring(9, 10));
            } else {
                date = Integer.parseInt(time.substring(8, 10));
            }

            int hour;
            if (time.substring(11, 12).equalsIgnoreCase("0")) {
                hour = Integer.parseInt(time.substring(12, 13));
            } else {
                hour = Integer.parseInt(time.substring(11, 13));
            }

            int minutes;
            if (time.substring(14, 15).equalsIgnoreCase("0")) {
                minutes = Integer.parseInt(time.substring(15, 16));
            } else {
                minutes = Integer.parseInt(time.substring(14, 16));
            }

            int seconds;
            if (time.substring(17, 18).equalsIgnoreCase("0")) {
                seconds = Integer.parseInt(time.substring(18, 19));
            } else {
                seconds = Integer.parseInt(time.substring(17, 19));
            }

            // The year sits at positions 26 to 29, after the five-character zone and the spaces
            // around it.
            int year = Integer.parseInt(time.substring(26, 30));

            // A GMT calendar makes the parsed clock time map to the same epoch value whatever the
            // device zone is. MILLISECOND is cleared because the instance starts from the current
            // time.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DATE, date);
            cal.set(Calendar.MINUTE, minutes);
            cal.set(Calendar.SECOND, seconds);
            cal.set(Calendar.MILLISECOND, 0);

            temp = cal.getTime().getTime();
        } else {
            // Comma form: the day is at 5 and 6, the month at 8 to 10, the year at 12 to 15 and
            // the time at 17 to 24.
            int month = parseMonth(time.substring(8, 11));

            int date;
            if (time.substring(5, 6).equalsIgnoreCase("0")) {
                date = Integer.parseInt(time.substring(6, 7));
            } else {
                date = Integer.parseInt(time.substring(5, 7));
            }

            int hour;
            if (time.substring(17, 18).equalsIgnoreCase("0")) {
                hour = Integer.parseInt(time.substring(18, 19));
            } else {
                hour = Integer.parseInt(time.substring(17, 19));
            }

            int minutes;
            if (time.substring(20, 21).equalsIgnoreCase("0")) {
                minutes = Integer.parseInt(time.substring(21, 22));
            } else {
                minutes = Integer.parseInt(time.substring(20, 22));
            }

            int seconds;
            if (time.substring(23, 24).equalsIgnoreCase("0")) {
                seconds = Integer.parseInt(time.substring(24, 25));
            } else {
                seconds = Integer.parseInt(time.substring(23, 25));
            }

            int year = Integer.parseInt(time.substring(12, 16));

            // Same as above, except the zone is set after creation instead of being passed to
            // getInstance.
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));

            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DATE, date);
            cal.set(Calendar.MINUTE, minutes);
            cal.set(Calendar.SECOND, seconds);
            cal.set(Calendar.MILLISECOND, 0);

            temp = cal.getTime().getTime();
        }

        timestamp = temp;
    }
    
    /** Create the images used for drawing. */
    public static synchronized void reset() {
        // Digits and the slash are rendered once and cached in static fields. digitImages is
        // assigned last, so the null check covers the whole set.
        if (digitImages == null) {
            Image[] retImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                retImages[i] = renderLabel(Integer.toString(i));
            }

            // Half the font height rounded up, matching the half-size images: a 15-pixel font
            // gives an image 16 pixels high, rendered down to 8, and (15 + 1) / 2 = 8.
            digitOffset = (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1) / 2;

            slashImage = renderLabel("/");

            digitImages = retImages;
        }

        // Labels are rebuilt on every call, even when the digits are cached, so the current
        // LanguageManager strings are used.
        labelImages = null;
        labelImages = new Image[6][2];
        for (int i = 0; i < 6; i++) {
            String labelString = LanguageManager.getString(labelIds[i]);
            // Entry [i][0] is drawn left of the number and [i][1] right of it, with null meaning
            // nothing on that side. For example, a string that starts with $NBR gets only a suffix
            // image made from the text after the four-character marker.
            int index = labelString.indexOf("$NBR");
            if (index == 0) {
                labelImages[i][0] = null;
                labelImages[i][1] = renderLabel(labelString.substring(4));
            } else if (index == labelString.length() - 4) {
                labelImages[i][0] = renderLabel(labelString.substring(0, labelString.length() - 4));
                labelImages[i][1] = null;
            } else {
                labelImages[i][0] = renderLabel(labelString.substring(0, index));
                labelImages[i][1] = renderLabel(labelString.substring(index + 4, labelString.length()));
            }
        }
    }
    
    /**
     * Draw the counter with the timestamp, right to left.
     * @param graphics The graphics to draw to
     * @param x Start X
     * @param y Start Y
     * @param disabled unused
     * @param currentTime The current time
     */
    public void paint(final Graphics graphics, final int x, final int y, boolean disabled, long currentTime) {
        int xPos = x;

        // Times up to one minute in the future are shown as no time elapsed; anything further in
        // the future draws nothing.
        long diff = currentTime - timestamp;
        // Change negative time to 0
        if (diff <= 0) {
            if (diff < -60000) {
                return;
            }
            diff = 0;
        }

        int time = 0;
        // type indexes labelImages: 0 or 1 for minutes, 2 or 3 for hours and 4 or 5 for days, with
        // the odd index used when the count is above 1.
        int type = 0;

        // Minutes
        if (diff < 3600000) { // 3600000 = 60*60*1000
            // Rounds to the nearest minute and never shows 0. A 20-second diff gives (20000 +
            // 30000) / 60000 = 0, which is raised to 1, and 90 seconds gives 2. Rounding can reach
            // 60: 3570000 ms gives 60 minutes.
            time = (int)((diff+30000) / 60000); // 60000 = 60*1000, 30000 = 0,5*60*1000
            if (time == 0) {
                time = 1;
            }
            type = 0;
        } else if (diff < 86400000) { // 86400000 = 24*60*60*1000
            // Rounds to the nearest hour, so 5400000 ms (1.5 hours) gives 2; values just under a
            // day can round up to 24.
            time = (int)((diff+1800000) / 3600000); // 3600000 = 60*60*1000, 1800000 = 0,5*60*60*1000
            type = 2;
        } else {
            time = (int)((diff+43200000) / 86400000); // 86400000 = 24*60*60*1000, 43200000 = 0,5*24*60*60*1000
            type = 4;
        }

        // A count above 1 moves to the next label row, while a count of 1 keeps the first.
        if (time > 1) {
            ++type;
        }

        // Counts the decimal digits of time; time is at least 1 here, and one place is the
        // minimum.
        int nbrPlaces = 1;
        int power10 = 10;
        while (time >= power10) {
            power10 *= 10;
            ++nbrPlaces;
        }

        // Drawn right to left: the suffix at x, then the digits from the least significant, then
        // the prefix, each step moving xPos left by the width just drawn.
        if (labelImages[type][1] != null) {
            graphics.drawImage(labelImages[type][1], xPos, y, anchor);
            xPos -= labelImages[type][1].getWidth();
        }
        for (int i = 0; i < nbrPlaces; ++i) {
            int digit = time % 10;
            graphics.drawImage(digitImages[digit], xPos, y, anchor);
            xPos -= digitImages[digit].getWidth();
            time /= 10;
        }
        if (labelImages[type][0] != null) {
            graphics.drawImage(labelImages[type][0], xPos, y, anchor);
        }
    }

    /**
     * Returns the vertical offset applied when drawing numbers.
     * @return The offset
     */
    public static int getHeight() {
        return digitOffset;
    }

    /**
     * Render a text into an image.
     * @param text The text
     * @return The rendered image
     */
    private static Image renderLabel(final String text) {
        // The text is drawn white on black at full size, then scaled down by half, with each 2x2
        // block's brightness becoming the alpha of one white pixel. The result is smoothed text on
        // a transparent background.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int height = font.getHeight();
        // Width and height are rounded up to even numbers so that every 2x2 block lies inside the
        // source image.
        if (height % 2 != 0) {
            ++height;
        }
        int width = font.stringWidth(text);
        if (width % 2 != 0) {
            ++width;
        }

        int rowLength = width;
        int rowCount = height;
        int length = rowLength * rowCount;

        int row2Length = width / 2;
        int row2Count = height / 2;
        int length2 = row2Length * row2Count;

        Image img = Image.createImage(rowLength, rowCount);
        Graphics g = img.getGraphics();
        g.setColor(0x00000000);
        g.fillRect(0, 0, rowLength, rowCount);
        g.setColor(0x00ffffff);
        g.setFont(font);
        g.drawString(text, 0, 0, 0);
        int[] rgbArray1 = new int[length];
        int[] rgbArray2 = new int[length2];

        img.getRGB(rgbArray1, 0, rowLength, 0, 0, rowLength, rowCount);
        // Halve the size, averaging each 2x2 block into the alpha of a white pixel
        int i1 = 0;
        int full = row2Length - 1;
        for (int i2 = 0; i2 < length2; ++i2) {
            // Only the low (blue) byte is sampled, which equals the brightness for white on black.
            // A block with two white and two black pixels gives (255 + 255) >> 2 = 127.
            int alpha = ((rgbArray1[i1] & 0x000000ff) + (rgbArray1[i1 + 1] & 0x000000ff) + (rgbArray1[i1 + rowLength] & 0x000000ff) + (rgbArray1[i1 + rowLength + 1] & 0x000000ff)) >> 2;
            rgbArray2[i2] = 0x00ffffff | (alpha << 24);
            // i1 moves two source columns per output pixel. After the last pixel of an output row,
            // it skips one more source row, since each output row uses two. Example: width 10
            // gives row2Length 5; after i2 = 4, i1 is 10 and becomes 20, the start of source row
            // 2.
            i1 += 2;
            if (i2 % row2Length == full) {
                i1 += rowLength;
            }
        }

        // The final true makes the computed alpha values take effect.
        return Image.createRGBImage(rgbArray2, row2Length, row2Count, true);
    }

    /**
     * Get the position of a month in a year.
     * @param mth Three-letter month abbreviation
     * @return Position in the year
     */
    private static int parseMonth(final String mth) {
        // Exact, case-sensitive match against three-letter English abbreviations, returning
        // Calendar's 0-based month; any other text gives -1.
        if (mth.equals("Jan")) {
            return 0;
        } else if (mth.equals("Feb")) {
            return 1;
        } else if (mth.equals("Mar")) {
            return 2;
        } else if (mth.equals("Apr")) {
            return 3;
        } else if (mth.equals("May")) {
            return 4;
        } else if (mth.equals("Jun")) {
            return 5;
        } else if (mth.equals("Jul")) {
            return 6;
        } else if (mth.equals("Aug")) {
            return 7;
        } else if (mth.equals("Sep")) {
            return 8;
        } else if (mth.equals("Oct")) {
            return 9;
        } else if (mth.equals("Nov")) {
            return 10;
        } else if (mth.equals("Dec")) {
            return 11;
        }

        return -1;
    }

    /**
     * Draws two numbers separated by a slash directly on the graphics.
     * @param x The x coordinate
     * @param y The y coordinate
     * @param value The first value
     * @param maxValue The second value
     * @param g the graphics context
     */
    public static void drawCounter(int x, int y, int value, int maxValue, Graphics g) {
        // A negative value or maximum draws nothing at all.
        if (value < 0 || maxValue < 0) {
            return;
        }

        // Moves up by half the digit image height, so y marks the vertical middle of the digits.
        y -= digitOffset;

        int nbrPlaces = 1;
        int power10 = 10;
        while (value >= power10) {
            power10 *= 10;
            ++nbrPlaces;
        }

        // divider starts at the highest power of ten in value, so digits come out most significant
        // first: 305 gives 3 places, divider 100, and the digits 3, 0 and 5.
        int divider = power10 / 10;
        int digit;
        for (int i = 0; i < nbrPlaces; ++i) {
            digit = value / divider;
            // Anchor 0 acts as TOP | LEFT, so x moves right by each width drawn.
            g.drawImage(digitImages[digit], x, y, 0);
            x += digitImages[digit].getWidth();
            value %= divider;
            divider /= 10;
        }
        // The slash follows the first number, then maxValue is drawn digit by digit in the same
        // way.
        g.drawImage(slashImage, x, y, 0);
        x += slashImage.getWidth();
        nbrPlaces = 1;
        power10 = 10;
        while (maxValue >= power10) {
            power10 *= 10;
            ++nbrPlaces;
        }
        divider = power10 / 10;
        for (int i = 0; i < nbrPlaces; ++i) {
            digit = maxValue / divider;
            g.drawImage(digitImages[digit], x, y, 0);
            x += digitImages[digit].getWidth();
            maxValue %= divider;
            divider /= 10;
        }
    }
}
