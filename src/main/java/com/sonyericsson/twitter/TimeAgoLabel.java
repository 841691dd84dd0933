package com.sonyericsson.twitter;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Resources;

/**
 * Renders a compact "N units" age label right-aligned at a point, built from pre-rendered
 * half-size digit and unit images.
 */
public final class TimeAgoLabel {

    private int anchor = Graphics.TOP | Graphics.RIGHT;
    private static int digitHeight;
    private long timestamp;

    private static Image[] digitImages = null;
    private static Image[][] unitImages = null;
    private static final int[] unitKeys = new int[] {
        ResourceKeys.minuteUnit, ResourceKeys.minutesUnit, ResourceKeys.hourUnit,
        ResourceKeys.hoursUnit, ResourceKeys.dayUnit, ResourceKeys.daysUnit
    };

    /**
     * Create a time-ago-label which remembers the given timestamp.
     *
     * @param timestamp date string in one of the two supported formats
     */
    public TimeAgoLabel(final String timestamp) {

        int day;
        int month;
        int hour;
        int minute;
        int second;
        int year;

        // Strings without a comma take the branch whose fields sit at fixed offsets 4..30: month
        // name at 4, day at 8, time at 11, year at 26. Shorter input throws
        // StringIndexOutOfBoundsException.
        if (timestamp.indexOf(",") == -1) {
            String sa = timestamp;
            // An unknown month name gives -1, which the Calendar then receives as the month.
            month = monthIndex(sa.substring(4, 7 ));
            if (sa.substring(8, 9).equalsIgnoreCase("0")) {
                day = Integer.parseInt(sa.substring(9, 10));
            } else {
                day = Integer.parseInt(sa.substring(8, 10));
            }
            if (sa.substring(11, 12).equalsIgnoreCase("0")) {
                hour = Integer.parseInt(sa.substring(12,13));
            } else {
                hour = Integer.parseInt(sa.substring(11, 13));
            }
            if (sa.substring(14, 15).equalsIgnoreCase("0")) {
                minute = Integer.parseInt(sa.substring(15, 16));
            } else {
                minute = Integer.parseInt(sa.substring(14, 16));
            }
            if (sa.substring(17, 18).equalsIgnoreCase("0")) {
                second = Integer.parseInt(sa.substring(18, 19));
            } else {
                second = Integer.parseInt(sa.substring(17, 19));
            }
            year  = Integer.parseInt(sa.substring(26, 30));

            // Fields are set in GMT, so the stored millisecond value is independent of the device
            // time zone.
            Calendar gC = Calendar.getInstance(TimeZone.getTimeZone
                                                   ("GMT"));
            gC.set(Calendar.HOUR_OF_DAY, hour);
            gC.set(Calendar.YEAR, year);
            gC.set(Calendar.MONTH, month);
            gC.set(Calendar.DAY_OF_MONTH, day);
            gC.set(Calendar.MINUTE, minute);
            gC.set(Calendar.SECOND, second);
            // Clearing milliseconds keeps leftovers from getInstance() out of the stored value.
            gC.set(Calendar.MILLISECOND, 0);
            
            Date d = gC.getTime();

            this.timestamp = d.getTime();
        } else {
            // fetch the month:
            month = monthIndex(timestamp.substring(8, 11));

            // Date: fetch the day of month:
            if (timestamp.substring(5, 6).equalsIgnoreCase("0")) {
                day = Integer.parseInt(timestamp.substring(6, 7));
            } else {
                day = Integer.parseInt(timestamp.substring(5, 7));
            }

            // Time:
            if (timestamp.substring(17, 18).equalsIgnoreCase("0")) {
                hour = Integer.parseInt(timestamp.substring(18, 19));
            } else {
                hour = Integer.parseInt(timestamp.substring(17, 19));
            }
            if (timestamp.substring(20, 21).equalsIgnoreCase("0")) {
                minute = Integer.parseInt(timestamp.substring(21, 22));
            } else {
                minute = Integer.parseInt(timestamp.substring(20, 22));
            }
            if (timestamp.substring(23, 24).equalsIgnoreCase("0")) {
                second = Integer.parseInt(timestamp.substring(24, 25));
            } else {
                second = Integer.parseInt(timestamp.substring(23, 25));
            }

            // Year:
            year = Integer.parseInt(timestamp.substring(12, 16));

            // Set the date with GMT timezone and convert to milliseconds:
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);
            this.timestamp = calendar.getTime().getTime();
        }
    }

    /**
     * Load resources for rendering this label. Digit images are created
     * only once; unit images are rebuilt on every call.
     */
    public static void loadImages() {
        if (digitImages == null) {
            digitImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                digitImages[i] = renderText(Integer.toString(i));
            }
            // Half the large font height, rounded up, matching the half-size images from
            // renderText; e.g. 25 gives 13.
            digitHeight = (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1) / 2;
        }

        // Unit images are rebuilt so that strings reloaded from Resources take effect.
        unitImages = null;
        unitImages = new Image[6][2];

        for (int i = 0; i < 6; i++) {
            String unit = Resources.getString(unitKeys[i]);

            // Each unit string holds the "$NBR" placeholder (4 chars). The text before and after
            // it becomes the left and right images. A missing placeholder gives -1 and then a
            // substring exception.
            int pos = unit.indexOf("$NBR");

            // NBR at start:
            if (pos == 0) {
                unitImages[i][0] = null;
                unitImages[i][1] = renderText(unit.substring(4));

                // NBR at end:
            } else if (pos == unit.length() - 4) {
                unitImages[i][0] = renderText(unit.substring(0, unit.length() - 4));
                unitImages[i][1] = null;

                // NBR in middle:
            } else {
                unitImages[i][0] = renderText(unit.substring(0, pos));
                unitImages[i][1] = renderText(unit.substring(pos + 4, unit.length()));
            }
        }
    }

    /**
     * Draw this label.
     * @param g      graphics
     * @param x      top-right x-coordinate
     * @param y      top-right y-coordinate
     * @param dimmed unused
     * @param now    current time since epoch
     */
    public final void draw(final Graphics g, final int x, final int y,
                           final boolean dimmed, final long now) {

        int offsetX = x;
        int offsetY = y;

        // Let ty = (now - timestamp) in msec:
        long ty = now - timestamp;
        // A timestamp slightly ahead of "now" (clock skew) is shown as zero age. Anything more
        // than a minute ahead is not drawn at all.
        if (ty <= 0L) {
            // Guard against elastic time for about a minute:
            if (ty < -1 * 60 * 1000L) {

                return;
            } else {
                ty = 0L;
            }
        }

        // Compute the time to display and the corresponding
        // unit (step):
        int value = 0;
        int step = 0;

        // unitKeys order defines step: 0/1 minute, 2/3 hour, 4/5 day, and plural is step+1.
        if (ty < 3600000L) { //A) ty < 1 h => use minute as step

            // Compute the time to display; round to the nearest minute,
            // showing at least 1 minute:
            value = (int) ((ty + 30000L) / (1000L * 60L));
            if (value == 0) {
                value = 1;
            }
            step = 0;
        } else if (ty < 86400000L) { // B) 1 h <= ty < 24 h => use hour as step

            // Compute the time to display; round to the nearest hour:
            value = (int) ((ty + (1000L * 60L * 30L)) / (1000L * 60L * 60L));
            step = 2;
        } else { // C) ty >= 24 h => use day as step
            // Compute the time to display; round to the nearest day:
            value = (int) ((ty + (1000L * 60L * 60L * 12L)) / (1000L * 60L
                    * 60L * 24L));
            step = 4;
        }

        // Use the plural form of the unit for values above one:
        if (value > 1) {
            step = step + 1;
        }

        // Determine the number of digits to display:
        int nd = 1;
        int d = 10;
        // Counts decimal digits, e.g. 123 gives nd = 3. A value of 0 still draws one digit.
        while (value >= d) {
            d *= 10;
            nd++;
        }

        // Now draw the string (but in reverse order):

        // First the unit on the right ...
        if (unitImages[step][1] != null) {
            g.drawImage(unitImages[step][1], offsetX, offsetY, anchor);
            offsetX -= unitImages[step][1].getWidth();
        }

        // .., then the digits ...
        for (int i = 0; i < nd; i++) {
            d = value % 10;
            g.drawImage(digitImages[d], offsetX, offsetY, anchor);
            offsetX -= digitImages[d].getWidth();
            value = value / 10;
        }

        // ... and finally the unit on the left :).
        if (unitImages[step][0] != null) {
            g.drawImage(unitImages[step][0], offsetX, offsetY, anchor);
        }
    }

    /**
     * Renders the text in a large font and downsamples it to half size,
     * producing a white image whose alpha is the average of each 2x2 block.
     */
    private static Image renderText(final String s) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int h = f.getHeight();
        // Width and height are made even so every target pixel maps to a full 2x2 source block.
        if (h % 2 == 1) {
            h = h + 1;
        }
        int w = f.stringWidth(s);
        if (w % 2 == 1) {
            w = w + 1;
        }

        int wh = w * h;
        int w2 = w / 2;
        int h2 = h / 2;

        Image img = Image.createImage(w, h);
        Graphics gr = img.getGraphics();
        // Text is drawn white on black, so the blue channel of each pixel serves as its coverage.
        gr.setColor(0x000000);
        gr.fillRect(0, 0, w, h);
        gr.setColor(0xffffff);
        gr.setFont(f);
        gr.drawString(s, 0, 0, 0);

        int[] pb = new int[wh];
        int[] pb2 = new int[w2 * h2];

        img.getRGB(pb, 0, w, 0, 0, w, h);

        int i = 0;
        int k = w2 - 1;

        for (int j = 0; j < w2 * h2; j++) {
            // Averages the 2x2 block into an alpha value; the colour is always white, so callers
            // get an anti-aliased white label.
            int alpha = (pb[i] & 0xff) + (pb[i + 1] & 0xff)
                + (pb[i + w] & 0xff) + (pb[i + w + 1] & 0xff);
            alpha /= 4;
            pb2[j] = ((alpha << 24) | 0x00ffffff);
            i += 2;
            // at the end of a target row, skip the second source row
            if (j % w2 == k) {
                i += w;
            }
        }
        return Image.createRGBImage(pb2, w / 2, h / 2, true);
    }

    /**
     * Converts a three-letter month abbreviation into its index.
     *
     * @return the index [0 .. 11] of the given month; -1 if not possible
     */
    private static int monthIndex(final String mnth) {
        if (mnth.equals("Jan")) {
            return 0;
        }
        if (mnth.equals("Feb")) {
            return 1;
        }
        if (mnth.equals("Mar")) {
            return 2;
        }
        if (mnth.equals("Apr")) {
            return 3;
        }
        if (mnth.equals("May")) {
            return 4;
        }
        if (mnth.equals("Jun")) {
            return 5;
        }
        if (mnth.equals("Jul")) {
            return 6;
        }
        if (mnth.equals("Aug")) {
            return 7;
        }
        if (mnth.equals("Sep")) {
            return 8;
        }
        if (mnth.equals("Oct")) {
            return 9;
        }
        if (mnth.equals("Nov")) {
            return 10;
        }
        if (mnth.equals("Dec")) {
            return 11;
        } else {
            return -1;
        }

    }

    /**
     * @return the height in pixels of one digit.
     */
    public static int getDigitHeight() {
        return digitHeight;
    }
}
