/*
 * Shows one tweet as a framed list entry: an avatar at left, the sender name cut to fit, wrapped
 * body text, and a timestamp painter when the tweet has a creation time. The constructor measures
 * these parts to fix the height, at least 60, and a width of 230. It also starts an avatar load,
 * which release declines and refresh requests again. The body methods pass straight to the
 * TextBlock, so a screen can step through the body, read its selected link and ask which lines are
 * visible.
 */
package unnamed;

import com.sonyericsson.twitter.AvatarRequest;
import com.sonyericsson.twitter.CounterPainter;
import com.sonyericsson.twitter.SkinPainter;
import com.sonyericsson.twitter.TextBlock;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageItem
extends ButtonItem
{

    private TextBlock bodyText;
    private CounterPainter statusIcon;
    private String displayName;
    private Tweet message;
    private int normalColor;
    private int focusedColor;
    private int lastBodyLine;
    private AvatarRequest avatarLoader;


    public MessageItem( Screen s, int key, Tweet data, Font font, Font nameFont )
    {
        // The Screen argument s is not passed on; the base receives null.
        super( ( Screen )null, key, -1, -1, font, nameFont );
        normalColor = 4;
        focusedColor = 5;
        lastBodyLine = 0;
        message = data;
        if ( font != null )
        {
            // Height starts as one text line plus 10; the body and timestamp heights are added
            // further down.
            height = font.getHeight() + 10;
            displayName = data.screenName;
            // Names wider than 132 px are cut: len grows while len + 1 chars plus "..." stays
            // under 132, then len chars plus "..." are kept. For example, if 10 chars plus "..."
            // is the first to reach 132, the result is 9 chars plus "...".
            if ( LanguageManager.smallFont.stringWidth( displayName ) > 132 )
            {
                int len = 0;
                for ( ; LanguageManager.smallFont.stringWidth( ( new StringBuffer() ).append( displayName.substring( 0, len + 1 ) ).append( "..." ).toString() ) < 132; len++ );
                displayName = ( new StringBuffer() ).append( displayName.substring( 0, len ) ).append( "..." ).toString();
            }
            titleWidth = font.stringWidth( displayName );
            valueWidth = data.text != null ? font.stringWidth( data.text ) : 0;
        }
        if ( data.text != null )
        {
            bodyText = new TextBlock( data.text, 0, 0xffffff, 0, 16, 132, -1, false, false, true );
            height += bodyText.getHeight();
            // Kept so isLastBodyLineVisible can test the final body line.
            lastBodyLine = bodyText.getLineCount();
        }
        if ( data.text != null && valueFont != null )
            valueWidth = nameFont.stringWidth( data.text );
        if ( titleWidth < valueWidth )
            padding = 48 + valueWidth + 10;
        else
            padding = 48 + titleWidth + 10;

        width = 230;
        padding = 230;
        // Title and value are centred in 230 px, e.g. a 100 px title gives titleX 65.
        titleX = ( padding - titleWidth ) / 2;
        valueX = ( padding - valueWidth ) / 2;
        if ( data.createdAt != null )
        {
            statusIcon = new CounterPainter( data.createdAt );
            // The timestamp adds its own height plus 4 px.
            height += CounterPainter.getHeight() + 4;
        }
        // Never shorter than 60 px, even for a tweet with no text.
        if ( height < 60 )
            height = 60;
        // The handle is kept so release can decline it and refresh can reissue it.
        avatarLoader = Twitter2.loadAvatarImage( data.screenName, data.profileImageUrl, false );
    }

    public final void setColors( int normal, int focused )
    {
        normalColor = normal;
        focusedColor = focused;
    }

    public final void setTextColors( int normal, int focused )
    {
        // draw uses backgroundColor as the focused text colour and marginLeft as the normal one.
        backgroundColor = focused;
        marginLeft = normal;
    }

    public final boolean hasFirstLine()
    {
        // Needs a body: bodyText is null for a tweet without text.
        return bodyText.isLineVisible( 0 );
    }

    public final boolean canScrollBody()
    {
        return bodyText.moveNext();
    }

    public final boolean isBodyAtEnd()
    {
        return bodyText.movePrevious();
    }

    public final String getBodyText()
    {
        return bodyText.getSelectedLink();
    }

    public final boolean isLastBodyLineVisible()
    {
        // With no body lines this reports false.
        if ( lastBodyLine > 0 )
            return bodyText.isLineVisible( lastBodyLine - 1 );
        else
            return false;
    }

    protected final void drawBackground( Graphics g, int offX, int offY )
    {
        // The focused frame is drawn 3 px narrower than the unfocused one.
        if ( inFocus )
            SkinPainter.drawFrame( offX, offY, width - 3, height, focusedColor, g );
        else
            SkinPainter.drawFrame( offX, offY, width, height, normalColor, g );
        Twitter2.drawRoundBorder( g, offX, offY, width, height, inFocus );
    }

    public final void draw( Graphics g, int offX, int offY )
    {
        // Skips drawing when the item lies wholly outside the 0 to 320 vertical range.
        if ( screenY > 320 || screenY + height < 0 )
            return;
        drawBackground( g, screenX, screenY );
        if ( inFocus )
        {
            g.setFont( titleFont );
            // A non-negative titleKey overwrites displayName, so the localized string also shows
            // in later unfocused draws.
            if ( titleKey >= 0 )
                displayName = LanguageManager.getString( titleKey );
            g.setColor( backgroundColor );
            g.drawString( displayName, 64 + screenX, screenY + 4, 0 );
            if ( bodyText != null )
                bodyText.paint( g, 64 + screenX, screenY + valueY + 4 );
            if ( statusIcon != null )
                statusIcon.paint( g, ( screenX + width ) - 8, ( screenY + height ) - CounterPainter.getHeight() - 4, true, Twitter2.getStaticData().currentTime );
        } else
        {
            g.setFont( titleFont );
            g.setColor( marginLeft );
            g.drawString( displayName, 64 + screenX, screenY + 4, 0 );
            if ( bodyText != null )
                bodyText.paint( g, 64 + screenX, screenY + valueY + 4 );
            if ( statusIcon != null )
                statusIcon.paint( g, ( screenX + width ) - 8, ( screenY + height ) - CounterPainter.getHeight() - 4, true, Twitter2.getStaticData().currentTime );
        }
        // The avatar is looked up by screen name on every draw and placed at 6, 5 inside the
        // frame.
        g.drawImage( Twitter2.getAvatarImage( message.screenName ), 6 + screenX, 5 + screenY, 0 );
    }

    public final Tweet getMessage()
    {
        return message;
    }

    public final void release()
    {
        Twitter2.declineAvatar( avatarLoader );
    }

    public final void refresh()
    {
        if ( avatarLoader != null )
        {
            // The handle is replaced only when a new request comes back; otherwise the old one is
            // kept.
            AvatarRequest request = Twitter2.loadAvatarImage( avatarLoader.userName, avatarLoader.imageUrl, false );
            if ( request != null )
                avatarLoader = request;
        }
    }
}
