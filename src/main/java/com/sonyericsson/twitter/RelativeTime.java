/*
 * Converts a timestamp string to GMT milliseconds and later draws how long ago that was as a count
 * of minutes, hours or days, built from small pre-rendered images. loadImages fills the shared
 * static images (digits, a slash, and prefix and suffix images for six unit texts). It must run
 * before draw or drawFraction, which use those images without null checks. draw lays glyphs out
 * right to left from x; drawFraction draws numerator/denominator left to right.
 */
package com.sonyericsson.twitter;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.LanguageResources;

public final class RelativeTime {
    /**
     * Null until loadImages runs; it is assigned only after all ten digits are rendered, so its
     * null test also guards the slash and digitHeight.
     */
    private static Image[] digitImages;
    /**
     * Rows 0-5 are minute, hour and day, each singular then plural, as draw picks them; column 0
     * is text before the number, column 1 after, and either may be null.
     */
    private static Image[][] unitImages;
    private static Image slashImage;
    /**
     * LanguageResources keys for the six unit rows, in row order.
     */
    private static final int[] unitKeys;
    private long createdMillis;
    private int anchor;
    private static int digitHeight;

    static {
        RelativeTime.digitImages = null;
        RelativeTime.unitImages = null;
        unitKeys = new int[] { 84, 85, 57, 58, 15, 16 };
    }

    // Accepts both "EEE MMM dd HH:mm:ss +zzzz yyyy" and "EEE, dd MMM yyyy HH:mm:ss +zzzz".
    public RelativeTime(final String s) {
        // Anchor for draw, so x is the right edge of each glyph.
        this.anchor = Graphics.TOP | Graphics.RIGHT;
        // Without a comma the first layout is read at fixed offsets: month 4-6, day 8-9, hour
        // 11-12, minute 14-15, second 17-18, year 26-29; the +zzzz offset is never read.
        if (s.indexOf(",") == -1) {
            final int month = parseMonth(s.substring(4, 7));
            int day;
            // A leading 0 parses only the second digit, so "07" gives 7; hour, minute and second
            // follow the same pattern.
            if (s.substring(8, 9).equalsIgnoreCase("0")) {
                day = Integer.parseInt(s.substring(9, 10));
            }
            else {
                day = Integer.parseInt(s.substring(8, 10));
            }
            int hour;
            if (s.substring(11, 12).equalsIgnoreCase("0")) {
                hour = Integer.parseInt(s.substring(12, 13));
            }
            else {
                hour = Integer.parseInt(s.substring(11, 13));
            }
            int minute;
            if (s.substring(14, 15).equalsIgnoreCase("0")) {
                minute = Integer.parseInt(s.substring(15, 16));
            }
            else {
                minute = Integer.parseInt(s.substring(14, 16));
            }
            int second;
            if (s.substring(17, 18).equalsIgnoreCase("0")) {
                second = Integer.parseInt(s.substring(18, 19));
            }
            else {
                second = Integer.parseInt(s.substring(17, 19));
            }
            final int year = Integer.parseInt(s.substring(26, 30));
            // Numeric Calendar fields: 11 hour of day, 1 year, 2 month (0-based from parseMonth),
            // 5 day, 12 minute, 13 second, 14 millisecond, zeroed so the result holds whole
            // seconds.
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.set(11, hour);
            calendar.set(1, year);
            calendar.set(2, month);
            calendar.set(5, day);
            calendar.set(12, minute);
            calendar.set(13, second);
            calendar.set(14, 0);
            this.createdMillis = calendar.getTime().getTime();
        }
        else {
            // Comma layout offsets: day 5-6, month 8-10, year 12-15, hour 17-18, minute 20-21,
            // second 23-24; this calendar is also switched to GMT before any field is set.
            final int month = parseMonth(s.substring(8, 11));
            int day;
            if (s.substring(5, 6).equalsIgnoreCase("0")) {
                day = Integer.parseInt(s.substring(6, 7));
            }
            else {
                day = Integer.parseInt(s.substring(5, 7));
            }
            int hour;
            if (s.substring(17, 18).equalsIgnoreCase("0")) {
                hour = Integer.parseInt(s.substring(18, 19));
            }
            else {
                hour = Integer.parseInt(s.substring(17, 19));
            }
            int minute;
            if (s.substring(20, 21).equalsIgnoreCase("0")) {
                minute = Integer.parseInt(s.substring(21, 22));
            }
            else {
                minute = Integer.parseInt(s.substring(20, 22));
            }
            int second;
            if (s.substring(23, 24).equalsIgnoreCase("0")) {
                second = Integer.parseInt(s.substring(24, 25));
            }
            else {
                second = Integer.parseInt(s.substring(23, 25));
            }
            final int year = Integer.parseInt(s.substring(12, 16));
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            calendar.set(11, hour);
            calendar.set(1, year);
            calendar.set(2, month);
            calendar.set(5, day);
            calendar.set(12, minute);
            calendar.set(13, second);
            calendar.set(14, 0);
            this.createdMillis = calendar.getTime().getTime();
        }
    }

    public static synchronized void loadImages() {
        if (RelativeTime.digitImages == null) {
            final Image[] digitImages = new Image[10];
            for (int i = 0; i < 10; ++i) {
                digitImages[i] = renderText(Integer.toString(i));
            }
            // Matches the rendered image height: renderText rounds an odd font height up before
            // halving, so 17 gives 9 either way.
            RelativeTime.digitHeight = (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1) / 2;
            RelativeTime.slashImage = renderText("/");
            RelativeTime.digitImages = digitImages;
        }

        // Unit images are rebuilt on every call, so a later call picks up the current
        // LanguageResources text.
        RelativeTime.unitImages = null;
        RelativeTime.unitImages = new Image[6][2];
        // Each unit text holds a $NBR placeholder; keep the parts before and after the number.
        for (int j = 0; j < 6; ++j) {
            final String entry;
            final int index = (entry = LanguageResources.getEntry(RelativeTime.unitKeys[j])).indexOf("$NBR");
            // Example: "$NBR min" keeps only " min" as a suffix; a placeholder at the end keeps
            // only a prefix; otherwise both sides are kept.
            if (index == 0) {
                RelativeTime.unitImages[j][0] = null;
                RelativeTime.unitImages[j][1] = renderText(entry.substring(4));
            }
            else if (index == entry.length() - 4) {
                RelativeTime.unitImages[j][0] = renderText(entry.substring(0, entry.length() - 4));
                RelativeTime.unitImages[j][1] = null;
            }
            else {
                RelativeTime.unitImages[j][0] = renderText(entry.substring(0, index));
                RelativeTime.unitImages[j][1] = renderText(entry.substring(index + 4, entry.length()));
            }
        }

    }

    // Draws right to left, starting at x.
    public final void draw(final Graphics graphics, int x, final int y, final boolean flag, final long now) {
        final long elapsed;
        long age;
        int count;
        // Up to 60 s in the future counts as age 0; anything further ahead draws nothing.
        if ((elapsed = now - this.createdMillis) <= 0L) {
            if (elapsed < -60000L) {
                return;
            }
            age = 0L;
        }
        else {
            age = elapsed;
        }
        int unit;
        // Minutes round to nearest: 89,999 ms gives 1, 90,000 ms gives 2, and 0 becomes 1; 59 min
        // 40 s still falls here and shows 60.
        if (age < 3600000L) {
            int minutes;
            if ((minutes = (int)((age + 30000L) / 60000L)) == 0) {
                ++minutes;
            }
            count = minutes;
            unit = 0;
        }
        else if (age < 86400000L) {
            count = (int)((age + 1800000L) / 3600000L);
            unit = 2;
        }
        else {
            count = (int)((age + 43200000L) / 86400000L);
            unit = 4;
        }
        // Even rows are singular and odd rows plural, so only a count of 1 stays on the even row.
        if (count > 1) {
            ++unit;
        }
        int limit = 10;
        int digits = 1;
        // Counts digits: 125 ends with limit 1000 and 3 digits.
        while (count >= limit) {
            limit *= 10;
            ++digits;
        }
        // With the TOP|RIGHT anchor the suffix goes first and x moves left past it, then digits
        // from least significant, so 125 paints 5, 2, 1 leftward, then the prefix.
        if (RelativeTime.unitImages[unit][1] != null) {
            graphics.drawImage(RelativeTime.unitImages[unit][1], x, y, this.anchor);
            x -= RelativeTime.unitImages[unit][1].getWidth();
        }
        int digit;
        for (int i = 0; i < digits; ++i) {
            digit = count % 10;
            graphics.drawImage(RelativeTime.digitImages[digit], x, y, this.anchor);
            x -= RelativeTime.digitImages[digit].getWidth();
            count /= 10;
        }
        if (RelativeTime.unitImages[unit][0] != null) {
            graphics.drawImage(RelativeTime.unitImages[unit][0], x, y, this.anchor);
        }
    }

    public static int getDigitHeight() {
        return RelativeTime.digitHeight;
    }

    // Renders the text at full size and shrinks it 2x2 into a white image with averaged alpha.
    private static Image renderText(final String s) {
        final Font font;
        int height;
        // Height and width are rounded up to even so the 2x2 reduction leaves no unpaired row or
        // column.
        if ((height = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)).getHeight()) % 2 != 0) {
            ++height;
        }
        int width;
        if ((width = font.stringWidth(s)) % 2 != 0) {
            ++width;
        }
        final int fullHeight = height;
        final int fullWidth = width;
        final int fullCount = fullWidth * fullHeight;
        final int halfHeight = fullHeight / 2;
        final int halfWidth = fullWidth / 2;
        final int halfCount = halfHeight * halfWidth;
        final Image image;
        final Graphics graphics = (image = Image.createImage(fullWidth, fullHeight)).getGraphics();
        graphics.setColor(0);
        // White text on black makes each pixel's blue byte its brightness, read below with & 255.
        graphics.fillRect(0, 0, fullWidth, fullHeight);
        graphics.setColor(16777215);
        graphics.setFont(font);
        graphics.drawString(s, 0, 0, 0);
        final int[] pixels = new int[fullCount];
        final int[] scaled = new int[halfCount];

        image.getRGB(pixels, 0, fullWidth, 0, 0, fullWidth, fullHeight);

        // index takes two source pixels per output pixel and, at the end of each output row, skips
        // one more source row; with fullWidth 6, outputs 0-2 read at 0, 2, 4, then index jumps to
        // 12.
        for (int i = 0, index = 0; i < halfCount; ++i, index += 2) {
            final int alpha;
            // The four blue values are averaged with >> 2 and used as alpha over white: two lit
            // pixels of four give 510 >> 2 = 127.
            scaled[i] = ((alpha = ((pixels[index] & 255) + (pixels[index + 1] & 255) + (pixels[index + fullWidth] & 255) + (pixels[index + fullWidth + 1] & 255) >> 2)) << 24 | 16777215);
            if (i % halfWidth == halfWidth - 1) {
                index += fullWidth;
            }
        }

        return Image.createRGBImage(scaled, halfWidth, halfHeight, true);
    }

    /**
     * Case-sensitive English abbreviations map to 0-based Calendar months; any other text gives
     * -1.
     */
    private static int parseMonth(final String s) {
        if (s.equals("Jan")) {
            return 0;
        }
        if (s.equals("Feb")) {
            return 1;
        }
        if (s.equals("Mar")) {
            return 2;
        }
        if (s.equals("Apr")) {
            return 3;
        }
        if (s.equals("May")) {
            return 4;
        }
        if (s.equals("Jun")) {
            return 5;
        }
        if (s.equals("Jul")) {
            return 6;
        }
        if (s.equals("Aug")) {
            return 7;
        }
        if (s.equals("Sep")) {
            return 8;
        }
        if (s.equals("Oct")) {
            return 9;
        }
        if (s.equals("Nov")) {
            return 10;
        }
        if (s.equals("Dec")) {
            return 11;
        }
        return -1;
    }

    public static void drawFraction(int x, final int y, int numerator, int denominator, final Graphics graphics) {
        // A negative value on either side draws nothing.
        if (numerator < 0 || denominator < 0) {
            return;
        }
        // Anchor 0 means TOP|LEFT, and raising the images by digitHeight puts their bottom near y.
        final int top = y - RelativeTime.digitHeight;
        int limit = 10;
        int digits = 1;
        while (numerator >= limit) {
            limit *= 10;
            ++digits;
        }
        // divisor starts at the leading digit's place value, so 12 gives 10 and draws 1 then 2.
        int divisor = limit / 10;
        for (int i = 0; i < digits; ++i) {
            final int digit = numerator / divisor;
            graphics.drawImage(RelativeTime.digitImages[digit], x, top, 0);
            x += RelativeTime.digitImages[digit].getWidth();
            numerator %= divisor;
            divisor /= 10;
        }
        // The denominator follows the slash in the same way, giving for example 12/345.
        graphics.drawImage(RelativeTime.slashImage, x, top, 0);
        int right = x + RelativeTime.slashImage.getWidth();
        int denominatorLimit = 10;
        int denominatorDigits = 1;
        while (denominator >= denominatorLimit) {
            denominatorLimit *= 10;
            ++denominatorDigits;
        }
        int denominatorDivisor = denominatorLimit / 10;
        for (int i = 0; i < denominatorDigits; ++i) {
            final int digit = denominator / denominatorDivisor;
            graphics.drawImage(RelativeTime.digitImages[digit], right, top, 0);
            right += RelativeTime.digitImages[digit].getWidth();
            denominator %= denominatorDivisor;
            denominatorDivisor /= 10;
        }

    }
}
