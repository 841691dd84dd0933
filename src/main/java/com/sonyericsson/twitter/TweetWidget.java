/*
 * An idle-screen item that shows a Twitter timeline as sliding tweet cards, a compose field with
 * two option ticks beneath it, and the sign-in, settings and message screens, picking what to draw
 * from the shared screenMode and its own viewState. A background thread started by resume ticks
 * about every 60 ms: it stamps currentTime, steps the spinners and the send-result banner, retires
 * finished slides, auto-advances cards, fires timed refreshes and repaints. Key, traverse and
 * command callbacks change viewState, promptState and the slide queues, and where the view changes
 * they call updateCommands to rebuild the soft keys. The thread and the key handlers share the
 * card motion through incomingSlides, outgoingSlides and slideEndTime, which all hold end times of
 * 1500 ms moves over 124 px. hideNotify pauses the thread, and showNotify shifts every pending end
 * time by the hidden span before resuming.
 */
package com.sonyericsson.twitter;

import com.sonyericsson.lcdui.IdleItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import unnamed.ButtonItem;
import unnamed.MenuBar;
import unnamed.ScrollableTextBox;
import unnamed.TweetItem2;

/**
 * Runnable supplies the tick loop that resume starts, ItemCommandListener routes this item's own
 * soft keys to commandAction, and TwitterListener callbacks arrive in twitterEvent.
 */
public final class TweetWidget extends IdleItem
  implements TwitterListener, Runnable, ItemCommandListener
{

  /**
   * Compose field. Its limit is 140 characters normally and 110 while a photo is attached through
   * setPhoto; send and detach put it back to 140.
   */
  private unnamed.TextInput composeInput;
  private int animFrame;
  private boolean terminated;
  private boolean paused;
  private Thread thread;
  /**
   * Time of the last paint, read by run so that a tick never starts sooner than 60 ms after the
   * screen was drawn.
   */
  private long lastPaintTime;
  /**
   * Tick state of the first option, the row drawn when viewState is 4; attach in that row sets it,
   * and detach, send, traverseOut and clearAttachments clear it.
   */
  private boolean isDirectMessage;
  /**
   * True while photoData holds an attachment; setPhoto sets it, and detach, send, traverseOut and
   * clearAttachments clear it.
   */
  private boolean hasPhoto;
  private Image backgroundImage;
  private Image backgroundBottom;
  private Image tweetAreaTop;
  private Image labelLeft;
  private Image labelRight;
  private Image radioOne;
  private Image radioTwo;
  private Image markLeft;
  private Image markMid;
  private Image markRight;
  private Image tickbox;
  private Image loadingIcon;
  private Image roamingIcon;
  private Image transitionOne;
  private Image transitionTwo;
  private Image transitionThree;
  private Command backCommand;
  private Command sendCommand;
  private Command refreshCommand;
  private Command homeCommand;
  private Command replyCommand;
  private Command retweetCommand;
  private Command expandCommand;
  /**
   * The command placed in the main slot for the present state, or null. Handlers remove it by
   * reference before adding the replacement, so it has to track what was really added.
   */
  private Command primaryCommand;
  private Command favoriteCommand;
  private Command attachCommand;
  private Command detachCommand;
  private Command openLinkCommand;
  private Command answersCommand;
  private Command closeCommand;
  private Command optionsCommand;
  private Command pageCommand;
  private Command scrollCommand;
  private Command okCommand;
  private Command unfavoriteCommand;
  private Command stopCommand;
  private Command retryCommand;
  private boolean focused;
  private boolean exiting;
  /**
   * Tweet card shown in the middle position; null until setItem or showNotify supplies one. Paint,
   * the tick and the reply, retweet and favourite commands read it.
   */
  private TweetItem2 currentView;
  /**
   * Moment hideNotify ran, or -1; showNotify uses it to push all pending slide and advance times
   * forward by the time spent hidden.
   */
  private long hiddenAt;
  /**
   * Time at which the tick slides to the next tweet by itself, or -1. Manual moves and setItem
   * cancel it, and the tick rearms it 7000 ms ahead while unfocused.
   */
  private long autoAdvanceAt;
  /**
   * End time of the current card's own move into place, or -1 when it is at rest. When it passes,
   * the tick drops every outgoing slide and clears timelineLoading.
   */
  private long slideEndTime;
  private long lastTickTime;
  /**
   * Milliseconds between this tick and the previous one; fed to the settings panel, the banner
   * timer and the compose field.
   */
  private long frameDelta;
  /**
   * Last direction (-1 up, -2 down, -3 left, -4 right) seen by traverse with no key event in
   * between, so a second traverse the same way is handled as a repeat. keyPressed and keyReleased
   * reset it to 0.
   */
  private int lastSoftKey;
  /**
   * 0 unfocused, 1 composing, 2 browsing cards, 3 one tweet expanded, 4 and 5 the two option rows
   * under the compose field; paint, the key handlers and updateCommands all switch on it.
   */
  private int viewState;
  /**
   * Set when a down traverse moves focus into the cards, so that keyReleased ignores the matching
   * down release instead of also advancing a card.
   */
  private boolean suppressNextMove;
  /**
   * Target of a reply started by replyCommand; together with replyToId it selects the reply form
   * of sendTweet, and both are cleared after each send and by retweet.
   */
  private String replyToUser;
  private String replyToId;
  /**
   * Cards falling down and out of the window, newest first. Each PendingItem timestamp is the end
   * of its 1500 ms fall, and the tick removes the entry once that time has passed.
   */
  private Vector incomingSlides;
  /**
   * Cards left beneath the current card while moving back, oldest first. Each timestamp is when
   * that card reaches its rest place, and a card is dropped once the one after it has arrived.
   */
  private Vector outgoingSlides;
  /**
   * True from a setItem slide made in idle mode until slideEndTime passes; keyReleased refuses
   * card moves while it is set.
   */
  private boolean timelineLoading;
  /**
   * Zero-based position of currentView, shown as tweetIndex + 1 in the counter.
   */
  private int tweetIndex;
  /**
   * Wall-clock time of the next automatic refresh, or -1. setItem arms it from refreshMinutes, the
   * tick fires Twitter2.refreshTweets once it is past and resets it to -1, and mode 4 shows the
   * spinner while it is overdue.
   */
  public long nextRefreshTime;
  /**
   * Milliseconds since showBanner started the result banner; the tick turns it into animOffset.
   */
  private long accumulatedTime;
  private int animOffset;
  private boolean successMode;
  private boolean animatingNotice;
  private MenuBar mainPanel;
  private MenuBar loginPanel;
  private MenuBar errorPanel;
  private MenuBar settingsPanel;
  /**
   * Left edge of the 13 px spinner frame inside loadingIcon. The tick steps it by 13 modulo 156,
   * cycling through 12 frames, so the strip has to be at least 156 px wide.
   */
  private int marqueeOffset;
  private byte photoData[];
  private int gcCounter;
  /**
   * Scrolling text for screen mode 5, rebuilt by each setState(5); the focused mode 5 paint and
   * traverse use it, so setState(5) has to run before they are reached.
   */
  private ScrollableTextBox progressBar;
  /**
   * True from a send until showBanner reports the result; keeps the spinner running in paint and
   * the tick.
   */
  private boolean sending;
  private CameraCanvas fallbackScreen;
  /**
   * End of a drop-in of the current card from 124 px above its place, or -1; paint subtracts its
   * share from the card offset and the tick clears it when reached.
   */
  private long bannerUntil;
  /**
   * Height seen by the last paint, 148 compact or 200 focused; setItem and the tick read it when
   * no Graphics is at hand.
   */
  private int viewHeight;
  /**
   * End of a 500 ms hold-off after showNotify during which the timed refresh does not fire, or -1.
   */
  private long refreshDeadline;
  /**
   * -1 no prompt, -2 the two-choice attach prompt drawn with userLabel and passLabel, and 0 or
   * more a text id shown in errorPanel. Any value other than -1 replaces the normal commands.
   */
  private int promptState;
  /**
   * Id of the request noted for screen mode 0, or -1; when set, mode 0 offers retryCommand, which
   * cancels that request.
   */
  private int retryId;
  /**
   * When set, traverseOut keeps promptState and updateCommands offers answers and close instead of
   * stop and back.
   */
  private boolean keepPrompt;
  protected boolean selectionHeld;
  protected boolean hovered;
  private boolean bypassFilter;
  private ButtonItem userLabel;
  private ButtonItem passLabel;
  /**
   * Monitor the tick thread waits on while paused; resume notifies it.
   */
  private Object lock;
  /**
   * Heights of the seven shadow columns that drawSlideEdges draws on each side, tallest at the
   * card edge.
   */
  private int shadowHeights[];

  /**
   * Loads the fixed resources: images, the two option labels rendered from localized text,
   * commands, the compose field and the panels. A failure while loading images is printed and
   * leaves the remaining image fields null, and paint catches what follows from that.
   */
  public TweetWidget()
  {
    super("Twitter");
    animFrame = 0;
    terminated = false;
    paused = false;
    thread = null;
    lastPaintTime = -1L;
    isDirectMessage = false;
    hasPhoto = false;
    focused = false;
    exiting = false;
    currentView = null;
    hiddenAt = -1L;
    autoAdvanceAt = -1L;
    slideEndTime = -1L;
    lastTickTime = -1L;
    frameDelta = 0L;
    lastSoftKey = 0;
    viewState = 0;
    suppressNextMove = false;
    replyToUser = null;
    replyToId = null;
    timelineLoading = false;
    tweetIndex = -1;
    nextRefreshTime = -1L;
    accumulatedTime = 0L;
    animOffset = 0;
    successMode = true;
    animatingNotice = false;
    marqueeOffset = 0;
    photoData = null;
    gcCounter = 0;
    sending = false;
    bannerUntil = -1L;
    viewHeight = 148;
    refreshDeadline = -1L;
    promptState = -1;
    retryId = -1;
    keepPrompt = false;
    selectionHeld = false;
    hovered = false;
    bypassFilter = false;
    lock = new Object();
    shadowHeights = new int[] {
      7, 5, 4, 3, 2, 2, 1
    };
    // Both slide queues start with room for three entries and grow by three.
    incomingSlides = new Vector(3, 3);
    outgoingSlides = new Vector(3, 3);
    try
    {
      setItemCommandListener(this);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      System.out.println((new StringBuffer()).append(exception.getMessage()).toString());
      System.out.println(exception);
    }
    try
    {
      backgroundImage = Image.createImage("/widget/background.png");
      backgroundBottom = Image.createImage("/widget/background_bottom.png");
      tweetAreaTop = Image.createImage("/widget/tweetarea_top.png");
      radioOne = Image.createImage("/widget/radio_1.png");
      radioTwo = Image.createImage("/widget/radio_2.png");
      markLeft = Image.createImage("/widget/mark_left.png");
      markMid = Image.createImage("/widget/mark_mid.png");
      markRight = Image.createImage("/widget/mark_right.png");
      tickbox = Image.createImage("/checkbox/Tickbox_ticker.png");
      loadingIcon = Image.createImage("/widget/loadSmall.png");
      roamingIcon = Image.createImage("/widget/roaming_icon.png");
      // The option labels are images rendered from localized strings, so reloadTexts has to render
      // them again after a language change.
      labelLeft = unnamed.TextImages.renderText(unnamed.LanguageManager.getString(1), 0, 16, 255, -1);
      labelRight = unnamed.TextImages.renderText(unnamed.LanguageManager.getString(Twitter2.getStaticData().twitvidEnabled ? 246 : 174), 0, 16, 255, -1);
      transitionOne = Image.createImage("/widget/tr1.png");
      transitionTwo = Image.createImage("/widget/tr2.png");
      transitionThree = Image.createImage("/widget/tr3.png");
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    // Commands must exist before backCommand is added; the starting set is back alone, because
    // updateCommands has not run yet.
    createCommands();
    addCommand(backCommand);
    primaryCommand = null;
    // userLabel and passLabel exist only with twitvidEnabled. promptState -2, the only state that
    // draws them, is only set on that path.
    if (Twitter2.getStaticData().twitvidEnabled)
    {
      userLabel = new ButtonItem(null, -1, 174, -1, unnamed.LanguageManager.mediumFont, null);
      userLabel.setSize(120, 0);
      userLabel.setCentered(0);
      userLabel.setOffset(0, 215);
      userLabel.show();
      passLabel = new ButtonItem(null, -1, 268, -1, unnamed.LanguageManager.mediumFont, null);
      passLabel.setSize(120, 0);
      passLabel.setCentered(0);
      passLabel.setOffset(0, 215);
    }
    // The compose field starts with a 140-character limit and shows its hint text until typed
    // into.
    composeInput = new unnamed.TextInput(null, 0, 0, 0, unnamed.LanguageManager.smallFont, false);
    composeInput.setMaxLength(140);
    composeInput.setHint(unnamed.LanguageManager.getString(199));
    composeInput.showHint(true);
    mainPanel = new MenuBar(null, 251, unnamed.LanguageManager.smallFont, 0, 0);
    mainPanel.setMaxWidth(200);
    settingsPanel = new MenuBar(null, 229, unnamed.LanguageManager.smallFont, 0, 0);
    settingsPanel.setMaxWidth(200);
    loginPanel = new MenuBar(null, 215, unnamed.LanguageManager.smallFont, 0, 0);
    loginPanel.setMaxWidth(200);
    // Screen that openCamera switches to; it is given this widget.
    fallbackScreen = new CameraCanvas(this);
  }

  /**
   * Replaces the shown card with item and sends the old card falling out of the window. With no
   * backward move running, the old card starts its 1500 ms fall now; otherwise each card still
   * moving is turned around at its present height. The counter restarts at tweetIndex 0 and the
   * refresh timer is rearmed.
   */
  public final void setItem(TweetItem2 item)
  {
    if (currentView != null)
    {
      if (outgoingSlides.isEmpty())
      {
        slideEndTime = Twitter2.getStaticData().currentTime;
        incomingSlides.insertElementAt(new PendingItem(currentView, Twitter2.getStaticData().currentTime + 1500L, tweetIndex), 0);
      } else
      {
        // An end time t becomes 2 * now + 1500 - t, which keeps a card's height and reverses its
        // direction. With now 10000 and slideEndTime 10600 the current card sits 124 * 600 / 1500
        // = 49 px down, and the new entry ends at 10900, giving 124 - 124 * 900 / 1500 = 50 px.
        incomingSlides.insertElementAt(new PendingItem(currentView, (2L * Twitter2.getStaticData().currentTime + 1500L) - slideEndTime, tweetIndex), 0);
        // Outgoing cards are taken last to first and each is inserted at the front, so their order
        // is kept as they turn into falling cards.
        while (!outgoingSlides.isEmpty()) 
        {
          PendingItem slide = (PendingItem)outgoingSlides.lastElement();
          slide.timestamp = (2L * Twitter2.getStaticData().currentTime + 1500L) - slide.timestamp;
          incomingSlides.insertElementAt(slide, 0);
          outgoingSlides.removeElementAt(outgoingSlides.size() - 1);
        }
        // The new item's own move is over at once, so it appears at rest beneath the falling
        // cards.
        slideEndTime = Twitter2.getStaticData().currentTime;
      }
      if (Twitter2.getStaticData().idleMode)
        timelineLoading = true;
    }
    // In the compact view the new card also drops in from 124 px above over 1500 ms.
    if (viewHeight == 148)
      bannerUntil = Twitter2.getStaticData().currentTime + 1500L;
    autoAdvanceAt = -1L;
    currentView = item;
    tweetIndex = 0;
    // With refreshMinutes 100 no timer is armed; otherwise 5 minutes, for example, puts the next
    // refresh 300000 ms from now.
    if (Twitter2.getStaticData().refreshMinutes != 100)
    {
      nextRefreshTime = System.currentTimeMillis() + 60000L * Twitter2.getStaticData().refreshMinutes;
      System.out.println((new StringBuffer()).append("update timer set in ").append(60000 * Twitter2.getStaticData().refreshMinutes).toString());
    }
  }

  /**
   * Width is fixed at 210 px in both views.
   */
  protected final int getMinContentWidth()
  {
    return 210;
  }

  /**
   * The item is 148 px high compact and 200 px focused; a change of focused only takes effect
   * after invalidate makes the form ask again.
   */
  protected final int getMinContentHeight()
  {
    if (focused)
      return 200;
    else
      return 148;
  }

  protected final int getPrefContentWidth(int i)
  {
    return 210;
  }

  protected final int getPrefContentHeight(int i)
  {
    if (focused)
      return 200;
    else
      return 148;
  }

  /**
   * Draws the compact view when the height is 148 and the focused view otherwise. The frame and
   * option row come first, then the screenMode content, then overlays: the bottom edge, the
   * selection border and, at 200 px, an open prompt. Exceptions are printed and swallowed so later
   * frames still paint, and lastPaintTime is stamped either way.
   */
  protected final void paint(Graphics g, int i, int j)
  {
    try
    {
      // Stored so that setItem and the tick can tell the compact view from the focused one
      // between paints.
      viewHeight = j;
      boolean compact = false;
      if (j == 148)
        compact = true;
      if (compact)
      {
        if (Twitter2.getStaticData().screenMode == 1 || Twitter2.getStaticData().screenMode == 5)
          g.drawImage(transitionThree, 0, 0, 0);
        else
          g.drawImage(transitionTwo, 3, 23, 0);
      } else
      {
        // The background leaves out the bottom 4 px, which backgroundBottom covers later.
        g.setClip(0, 0, i, j - 4);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.setClip(0, 0, i, j);
        // In mode 2 the compose field and option row are drawn; when row 4 or 5 is selected, a
        // highlight of markLeft, repeated markMid tiles and markRight spans that row's radio and
        // label.
        if (Twitter2.getStaticData().screenMode == 2)
        {
          bannerUntil = -1L;
          // Focused mode 2 never shows the drop-in, so a pending one is cancelled here.
          composeInput.paintCompact(g, 13, 27, false);
          if (viewState == 4)
          {
            g.drawImage(markLeft, 5, 52, 0);
            int l = 29 + labelLeft.getWidth();
            g.drawImage(markRight, l, 52, 0);
            // Middle tiles are laid right to left from the right cap until they reach the left
            // cap's right edge.
            for (; l > 5 + markLeft.getWidth(); g.drawImage(markMid, l, 52, 0))
              l -= markMid.getWidth();

            g.drawImage(radioTwo, 9, 54, 0);
            g.drawImage(radioOne, 37 + labelLeft.getWidth(), 54, 0);
          } else
          if (viewState == 5)
          {
            // With useLocation both options exist, so row 5's highlight starts after the first
            // label; without it only labelRight is shown, at the first position.
            if (Twitter2.getStaticData().useLocation)
            {
              g.drawImage(markLeft, 33 + labelLeft.getWidth(), 52, 0);
              int l = 55 + labelLeft.getWidth() + labelRight.getWidth();
              g.drawImage(markRight, l, 52, 0);
              for (; l > 33 + labelLeft.getWidth() + markLeft.getWidth(); g.drawImage(markMid, l, 52, 0))
                l -= markMid.getWidth();

              g.drawImage(radioOne, 9, 54, 0);
              g.drawImage(radioTwo, 37 + labelLeft.getWidth(), 54, 0);
            } else
            {
              g.drawImage(markLeft, 5, 52, 0);
              int l = 29 + labelRight.getWidth();
              g.drawImage(markRight, l, 52, 0);
              for (; l > 5 + markLeft.getWidth(); g.drawImage(markMid, l, 52, 0))
                l -= markMid.getWidth();

              g.drawImage(radioOne, 9, 54, 0);
            }
          } else
          {
            g.drawImage(radioOne, 9, 54, 0);
            if (Twitter2.getStaticData().useLocation)
              g.drawImage(radioOne, 37 + labelLeft.getWidth(), 54, 0);
          }
          if (Twitter2.getStaticData().useLocation)
          {
            g.drawImage(labelLeft, 25, 55, 0);
            g.drawImage(labelRight, 54 + labelLeft.getWidth(), 55, 0);
          } else
          {
            g.drawImage(labelRight, 25, 55, 0);
          }
          // The first option's tick goes in the left slot; the photo tick uses the second slot
          // when both options exist and the left slot otherwise.
          if (isDirectMessage)
            g.drawImage(tickbox, 2, 51, 0);
          if (hasPhoto)
            if (Twitter2.getStaticData().useLocation)
              g.drawImage(tickbox, 30 + labelLeft.getWidth(), 51, 0);
            else
              g.drawImage(tickbox, 2, 51, 0);
        }
        g.setColor(0x9ae6ff);
        // The expanded tweet gets a tall fill from y 20; other states get a 125 px fill above the
        // bottom, except in modes 1 and 5, which draw their own content.
        if (viewState == 3)
        {
          g.fillRect(3, 20, 204, 186);
          g.setColor(0x0db2ed);
          g.drawLine(2, 30, 2, j - 4);
          g.setColor(0x0db1ea);
          g.drawLine(207, 30, 207, j - 4);
        } else
        if (Twitter2.getStaticData().screenMode != 1 && Twitter2.getStaticData().screenMode != 5)
        {
          g.fillRect(3, j - 128, 204, 125);
          g.setColor(0x0db2ed);
          g.drawLine(2, j - 118, 2, j - 4);
          g.setColor(0x0db1ea);
          g.drawLine(207, j - 118, 207, j - 4);
        }
      }
      switch (Twitter2.getStaticData().screenMode)
      {
      case 0:
        // Loading spinner centred 74 px above the bottom.
        g.drawImage(Twitter2.getStaticData().loadingFrames[animFrame / 2], i / 2, j - 74, Graphics.VCENTER | Graphics.HCENTER);
        break;

      case 4:
        if (!compact)
        {
          // Focused mode 4 shows the spinner next to the icon only when the timed refresh is
          // overdue and a card exists; otherwise the icon alone sits further right.
          if (nextRefreshTime == -1L || Twitter2.getStaticData().currentTime <= nextRefreshTime || currentView == null)
          {
            g.drawImage(roamingIcon, 187, 1, 0);
          } else
          {
            g.drawRegion(loadingIcon, marqueeOffset, 0, 13, 12, 0, 194, 3, 0);
            g.drawImage(roamingIcon, 170, 1, 0);
          }
          mainPanel.draw(g, i, j, false);
          break;
        }
        if (currentView == null)
        {
          g.drawImage(Twitter2.getStaticData().loadingFrames[0], i / 2, j - 74, Graphics.VCENTER | Graphics.HCENTER);
          break;
        }
        // fall through

      case 2:
        // The expanded tweet is drawn on its own. With no card, the spinner shows while
        // homePanel.getCount() is true, and a message shows otherwise.
        if (viewState == 3)
        {
          SkinPainter.drawFrame(4, 22, 202, 171, 6, g);
          Twitter2.drawRoundBorder(g, 4, 22, 202, 171, false);
          currentView.paintSelected(j, g);
        } else
        if (currentView == null)
        {
          if (Twitter2.getCanvas().homePanel.getCount())
          {
            g.drawImage(Twitter2.getStaticData().loadingFrames[animFrame / 2], i / 2, j - 74, Graphics.VCENTER | Graphics.HCENTER);
          } else
          {
            int x = i / 2;
            int y = (j - 74) - unnamed.LanguageManager.mediumFont.getHeight() / 2;
            String message = unnamed.LanguageManager.getString(147);
            g.setFont(unnamed.LanguageManager.mediumFont);
            // The white copy one pixel lower is a highlight drawn only in the focused view.
            if (viewHeight != 148)
            {
              g.setColor(0xffffff);
              g.drawString(message, x, y + 1, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0x1a6b86);
            g.drawString(message, x, y, Graphics.TOP | Graphics.HCENTER);
          }
        } else
        {
          // Compact cards are clipped to the 204 by 119 window below the top bar.
          if (compact)
            g.setClip(3, 23, 204, 119);
          long now = System.currentTimeMillis();
          int clipHeight = 0;
          // At rest only the current card is drawn; a failure there prints and skips the counter.
          if (outgoingSlides.isEmpty() && incomingSlides.isEmpty())
          {
            try
            {
              SkinPainter.drawFrame(4, j - 126, 202, 119, compact ? 7 : 6, g);
              Twitter2.drawRoundBorder(g, 4, j - 126, 202, 119, false);
              currentView.paintItem(j, 0, g, viewState == 2);
              CounterPainter.drawCounter(12, j - 9, tweetIndex + 1, Twitter2.getCanvas().homePanel.getTotal(), g);
            }
            catch (Exception exception)
            {
              System.out.print("fail");
            }
          } else
          {
            // remaining is the current card's time left. Each card sits 124 * (its time left) /
            // 1500 px from its rest place, so a move covers 124 px in 1500 ms.
            int remaining = (int)Math.max(slideEndTime - now, 0L);
            for (int index = 0; index < outgoingSlides.size(); index++)
            {
              PendingItem slide = (PendingItem)outgoingSlides.elementAt(index);
              // Outgoing cards rise toward 0 as their end time nears.
              int top = Math.max((124 * (int)(slide.timestamp - now)) / 1500, 0);
              if (compact)
              {
                // In compact mode each outgoing card is clipped at the top of the card that
                // follows it, the last one at the current card, and drawSlideEdges shades that
                // edge.
                if (index < outgoingSlides.size() - 1)
                  clipHeight = Math.max((124 * (int)(((PendingItem)outgoingSlides.elementAt(index + 1)).timestamp - now)) / 1500, 0);
                else
                  clipHeight = (remaining * 124) / 1500;
                drawSlideEdges(g, top, clipHeight);
                g.setClip(3, 23, 204, clipHeight);
              }
              SkinPainter.drawFrame(4, (j - 126) + top, 202, 119, compact ? 7 : 6, g);
              Twitter2.drawRoundBorder(g, 4, (j - 126) + top, 202, 119, false);
              slide.payload.paintItem(j, top, g, false);
              // retries carries the tweetIndex given when the slide was built, so the counter
              // keeps each card's own number.
              CounterPainter.drawCounter(12, (j - 9) + top, slide.retries + 1, Twitter2.getCanvas().homePanel.getTotal(), g);
            }

            // Example: 750 ms left gives 124 * 750 / 1500 = 62 px below rest, while a drop-in with
            // its full 1500 ms left subtracts 124 and starts the card 124 px above.
            int offset = (124 * remaining) / 1500;
            offset -= (124 * (int)Math.max(bannerUntil - now, 0L)) / 1500;
            if (!compact)
              g.setClip(0, j - 128, i, 128);
            else
            if (!incomingSlides.isEmpty())
            {
              // The current card is clipped at the first falling card's top, and the falling card
              // is drawn from there down.
              clipHeight = 124 - Math.max((124 * (int)(((PendingItem)incomingSlides.firstElement()).timestamp - now)) / 1500, 0);
              // Edge shading is skipped while a drop-in runs.
              if (bannerUntil == -1L)
                drawSlideEdges(g, offset, clipHeight);
              g.setClip(3, 23, 204, clipHeight);
            } else
            {
              g.setClip(3, 23, 204, 119);
            }
            SkinPainter.drawFrame(4, (j - 126) + offset, 202, 119, compact ? 7 : 6, g);
            Twitter2.drawRoundBorder(g, 4, (j - 126) + offset, 202, 119, false);
            currentView.paintItem(j, offset, g, viewState == 2);
            CounterPainter.drawCounter(12, (j - 9) + offset, tweetIndex + 1, Twitter2.getCanvas().homePanel.getTotal(), g);
            if (!compact)
              g.setClip(0, 0, i, j);
            // Falling cards are drawn last, on top. In compact mode each starts where the previous
            // clip ended and is clipped at the next one's top; focused, each is placed by its own
            // time left.
            for (int index = 0; index < incomingSlides.size(); index++)
            {
              PendingItem slide = (PendingItem)incomingSlides.elementAt(index);
              int top;
              if (compact)
              {
                top = clipHeight;
                if (index < incomingSlides.size() - 1)
                {
                  clipHeight = 124 - Math.max((124 * (int)(((PendingItem)incomingSlides.elementAt(index + 1)).timestamp - now)) / 1500, 0);
                  drawSlideEdges(g, top, clipHeight);
                  g.setClip(3, 23, 204, clipHeight);
                } else
                {
                  g.setClip(3, 23, 204, 119);
                }
              } else
              {
                top = 124 - Math.max((124 * (int)(slide.timestamp - now)) / 1500, 0);
              }
              SkinPainter.drawFrame(4, (j - 126) + top, 202, 119, compact ? 7 : 6, g);
              Twitter2.drawRoundBorder(g, 4, (j - 126) + top, 202, 119, false);
              slide.payload.paintItem(j, top, g, false);
              CounterPainter.drawCounter(12, (j - 9) + top, slide.retries + 1, Twitter2.getCanvas().homePanel.getTotal(), g);
            }

          }
        }
        g.setClip(0, 0, i, j);
        // Focused spinner for a load or a send in progress; mode 4 draws its own.
        if (!compact && (Twitter2.getCanvas().homePanel.getCount() && currentView != null || sending) && Twitter2.getStaticData().screenMode != 4)
          g.drawRegion(loadingIcon, marqueeOffset, 0, 13, 12, 0, 194, 3, 0);
        // Send-result banner: it moves 40 px down into a 49 px strip at the top of the card area,
        // or of the expanded view, and back, following animOffset from the tick.
        if (animatingNotice && !compact)
        {
          g.setClip(3, viewState != 3 ? j - 128 : 20, 204, 49);
          g.drawImage(successMode ? Twitter2.getStaticData().tweetSuccessImage : Twitter2.getStaticData().tweetFailImage, 3, (viewState != 3 ? j - 168 : -20) + animOffset, 0);
          g.setColor(0xffffff);
          g.setFont(unnamed.LanguageManager.mediumFont);
          g.drawString(successMode ? unnamed.LanguageManager.getString(172) : unnamed.LanguageManager.getString(267), successMode ? 118 : 121, (viewState != 3 ? j - 159 : -11) + animOffset, Graphics.TOP | Graphics.HCENTER);
          g.setClip(0, 0, i, j);
        }
        break;

      case 3:
        settingsPanel.draw(g, i, j, false);
        break;

      case 5:
        // Compact mode 5 shows loginPanel; focused, progressBar is laid out to a height taken from
        // the current item height.
        if (compact)
        {
          loginPanel.draw(g, i, j, false);
          break;
        }
        progressBar.setMinY(j - 56);
        progressBar.setSize(175, j - 56);
        progressBar.layoutAndPaint(g, j);
        break;

      case 1:
        Twitter2.getCanvas().settingsPanel.paintPanel(g, j);
        break;

      default:
        break;
      }
      // Compact overlays: the frame image, except in mode 1, and the status spinner, with mode 4
      // using the same overdue rule as the focused view.
      if (compact)
      {
        if (Twitter2.getStaticData().screenMode != 1)
          g.drawImage(transitionOne, 0, 0, 0);
        if (Twitter2.getStaticData().screenMode == 4)
        {
          if (nextRefreshTime == -1L || Twitter2.getStaticData().currentTime <= nextRefreshTime || currentView == null)
          {
            g.drawImage(roamingIcon, 187, 1, 0);
          } else
          {
            g.drawRegion(loadingIcon, marqueeOffset, 0, 13, 12, 0, 194, 3, 0);
            g.drawImage(roamingIcon, 170, 1, 0);
          }
        } else
        if (Twitter2.getCanvas().homePanel.getCount() && currentView != null || sending)
          g.drawRegion(loadingIcon, marqueeOffset, 0, 13, 12, 0, 194, 3, 0);
      } else
      {
        // Focused bottom edge and the top of the card area; modes 1 and 5 only get a 4 px strip
        // cut from the bottom image.
        if (Twitter2.getStaticData().screenMode != 1 && Twitter2.getStaticData().screenMode != 5)
        {
          g.drawImage(backgroundBottom, 0, j, Graphics.BOTTOM | Graphics.LEFT);
          g.drawImage(tweetAreaTop, 2, viewState != 3 ? j - 128 : 20, 0);
        } else
        {
          g.drawRegion(backgroundBottom, 0, 9, 210, 4, 0, 0, j, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (viewState == 2)
          Twitter2.drawRoundBorder(g, 3, j - 127, 205, 123, true);
        else
        if (viewState == 3)
          Twitter2.drawRoundBorder(g, 3, 21, 205, 175, true);
        // Prompts are drawn only at the full focused height of 200: a message id in a centred
        // frame with errorPanel, and -2 as the two-choice frame with userLabel and passLabel.
        if (j == 200 && promptState != -1)
        {
          if (promptState >= 0)
          {
            SkinPainter.drawFrame(0, j / 4, i, j / 2, 4, g);
            Twitter2.drawRoundBorder(g, 0, j / 4, i, j / 2, false);
            errorPanel.draw(g, i, j, true);
          } else
          {
            SkinPainter.drawFrame(35, 55, 140, 89, 4, g);
            Twitter2.drawRoundBorder(g, 35, 55, 140, 89, false);
            userLabel.paintAt(g, 45, 65);
            passLabel.paintAt(g, 45, 102);
          }
        }
      }
    }
    catch (RuntimeException runtimeexception)
    {
      runtimeexception.printStackTrace();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    lastPaintTime = System.currentTimeMillis();
  }

  // Draws the side shadows of a sliding tweet card between the given offsets.
  private void drawSlideEdges(Graphics g, int i, int j)
  {
    // The arguments are the top and bottom of a card's visible strip in window coordinates, and k
    // is its height; drawing is clipped to the compact card window, whose top is at y 23.
    g.setClip(3, 23, 204, 119);
    g.setColor(0x0b627a);
    int k;
    // A strip of up to 100 px gets 10 px side lines under its bottom. From 101 to 108 the lines
    // shrink to 109 - k px, so 104 gives 5, and longer strips get none.
    if ((k = j - i) <= 100)
    {
      g.drawLine(4, 23 + j, 4, 23 + j + 10);
      g.drawLine(205, 23 + j, 205, 23 + j + 10);
    } else
    if (k < 109)
    {
      g.drawLine(4, 23 + j, 4, (j + 132) - k);
      g.drawLine(205, 23 + j, 205, (j + 132) - k);
    }
    // Seven shadow columns are copied from skin image 7 at source row k and placed at the strip's
    // bottom, inset one pixel per column from each card edge. If fewer than 7 rows remain, heights
    // are cut to 119 - k, so k 115 gives 4, 4, 4, 3, 2, 2, 1; at 119 or more nothing is drawn.
    if (k + shadowHeights[0] > 119)
    {
      if (k < 119)
        for (int l = 0; l < 7; l++)
        {
          g.drawRegion(SkinPainter.getImage(7), 1 + l, k, 1, Math.min(119 - k, shadowHeights[l]), 0, 5 + l, 23 + j, 0);
          g.drawRegion(SkinPainter.getImage(7), 200 - l, k, 1, Math.min(119 - k, shadowHeights[l]), 0, 204 - l, 23 + j, 0);
        }

    } else
    {
      for (int l = 0; l < 7; l++)
      {
        g.drawRegion(SkinPainter.getImage(7), 1 + l, k, 1, shadowHeights[l], 0, 5 + l, 23 + j, 0);
        g.drawRegion(SkinPainter.getImage(7), 200 - l, k, 1, shadowHeights[l], 0, 204 - l, 23 + j, 0);
      }

    }
  }

  /**
   * Starts the result banner from offset 0 and ends the send state; the tick plays it over 4200
   * ms, and success picks the image and text.
   */
  public final void showBanner(boolean success)
  {
    sending = false;
    accumulatedTime = 0L;
    animOffset = 0;
    successMode = success;
    animatingNotice = true;
  }

  /**
   * Handles every soft key of this item. It is synchronized, like the key handlers and the tick's
   * slide block, so viewState and the slide queues are not changed by two callbacks at once.
   */
  public final synchronized void commandAction(Command command, Item item)
  {
    // Back with no two-choice prompt, close with no prompt, and ok all mean leave: an expanded
    // tweet collapses to the card list, and anything else gives up focus.
    if (command == backCommand && promptState > -2 || command == closeCommand && promptState == -1 || command == okCommand)
    {
      if (viewState == 3)
      {
        viewState = 2;
        if (primaryCommand != null)
          removeCommand(primaryCommand);
        removeCommand(favoriteCommand);
        removeCommand(unfavoriteCommand);
        addCommand(refreshCommand);
        primaryCommand = expandCommand;
        addCommand(expandCommand);
      } else
      {
        // exiting stops the next NONE traverse from refocusing, and invalidate makes the form
        // shrink the item to 148 px.
        focused = false;
        exiting = true;
        invalidate();
      }
    } else
    if (command == homeCommand)
      Twitter2.showCanvas();
    else
    if (command == sendCommand)
    {
      // An empty text with no photo sends nothing and keeps all state.
      if (composeInput.getText().equals("") && !hasPhoto)
        return;
      if (!isDirectMessage && !hasPhoto)
      {
        if (replyToUser != null)
          Twitter2.getAPI().sendTweet(composeInput.getText(), replyToId, replyToUser, Twitter2.getCanvas().composer);
        else
          Twitter2.getAPI().sendTweet(composeInput.getText(), Twitter2.getCanvas().composer);
      } else
      {
        // The photo path is also used for isDirectMessage. The flag passed on is only true when
        // useLocation is on as well.
        Twitter2.getAPI().sendTweetWithPhoto(composeInput.getText(), replyToId, replyToUser, null, photoData, Twitter2.getStaticData().useLocation && isDirectMessage, bypassFilter, Twitter2.getCanvas().composer);
      }
      // After a send the reply target, text and attachments are cleared and the 140-character
      // limit comes back. sending stays true until showBanner.
      replyToUser = null;
      replyToId = null;
      composeInput.setText("");
      hasPhoto = false;
      isDirectMessage = false;
      composeInput.setMaxLength(140);
      photoData = null;
      sending = true;
    } else
    if (command == attachCommand)
    {
      // In mode 1 the settings panel handles the command, and attach is swapped for detach.
      if (Twitter2.getStaticData().screenMode == 1)
      {
        Twitter2.getCanvas().settingsPanel.handleCommand(11, -2147483648);
        removeCommand(attachCommand);
        primaryCommand = detachCommand;
        addCommand(detachCommand);
        return;
      } else
      {
        // In option row 4, attach only ticks the first option.
        if (viewState == 4)
        {
          isDirectMessage = true;
          removeCommand(attachCommand);
          addCommand(detachCommand);
          return;
        }
        // On the photo row without twitvidEnabled the camera opens at once; with it, the
        // two-choice prompt opens first, and its stop command opens the camera.
        if (!Twitter2.getStaticData().twitvidEnabled)
        {
          openCamera();
        } else
        {
          keepPrompt = false;
          promptState = -2;
          updateCommands();
        }
      }
    } else
    if (command == detachCommand)
    {
      if (Twitter2.getStaticData().screenMode == 1)
      {
        Twitter2.getCanvas().settingsPanel.handleCommand(11, -2147483648);
        removeCommand(detachCommand);
        primaryCommand = attachCommand;
        addCommand(attachCommand);
      } else
      {
        // Detach clears what the current row holds: the first option's tick, or the photo together
        // with a restored 140-character limit.
        if (viewState == 4)
          isDirectMessage = false;
        else
        {
          hasPhoto = false;
          composeInput.setMaxLength(140);
          photoData = null;
        }
        removeCommand(detachCommand);
        addCommand(attachCommand);
      }
    } else
    if (command == expandCommand)
    {
      viewState = 3;
      // Expanding offers openLink only when the tweet has lines to select, and favourite or
      // unfavourite by the tweet's present state; refresh is removed.
      if (currentView.hasLines())
      {
        removeCommand(expandCommand);
        primaryCommand = openLinkCommand;
        addCommand(openLinkCommand);
      } else
      {
        removeCommand(expandCommand);
        primaryCommand = null;
      }
      if (currentView.getTweet().favorited)
        addCommand(unfavoriteCommand);
      else
        addCommand(favoriteCommand);
      removeCommand(refreshCommand);
    } else
    if (command == openLinkCommand)
    {
      try
      {
        String s1;
        if ((s1 = currentView.getCurrentText()).startsWith("http://") || s1.startsWith("https://"))
          Twitter2.getInstance().platformRequest(s1);
        else
          Twitter2.getInstance().platformRequest((new StringBuffer()).append("http://").append(s1).toString());
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    } else
    if (command == replyCommand)
    {
      // Reply fills the field with @name and a space and keeps the tweet id, so the next send goes
      // out as a reply.
      Tweet tweet = currentView.getTweet();
      replyToId = tweet.id;
      replyToUser = tweet.screenName;
      composeInput.setText((new StringBuffer()).append("@").append(replyToUser).append(" ").toString());
      if (viewState != 1)
      {
        viewState = 1;
        updateCommands();
        composeInput.show();
      }
    } else
    if (command == retweetCommand)
    {
      Tweet tweet = currentView.getTweet();
      replyToUser = null;
      replyToId = null;
      // Retweet text has line and paragraph breaks turned into spaces, and the reply target is
      // cleared first.
      composeInput.setText((new StringBuffer()).append(" RT @").append(tweet.screenName).append(": ").append(tweet.text.replace('\n', ' ').replace('\r', ' ').replace('\u2029', ' ')).toString());
      composeInput.resetCursor();
      if (viewState != 1)
      {
        viewState = 1;
        updateCommands();
        composeInput.show();
      }
    } else
    if (command == favoriteCommand)
    {
      Tweet tweet = currentView.getTweet();
      // The flag changes at once, before the API answers; this item is passed as the listener, and
      // twitterEvent does nothing.
      tweet.favorited = true;
      Twitter2.getAPI().favorite(tweet.id, this);
      removeCommand(favoriteCommand);
      addCommand(unfavoriteCommand);
    } else
    if (command == unfavoriteCommand)
    {
      Tweet tweet = currentView.getTweet();
      tweet.favorited = false;
      Twitter2.getAPI().unfavorite(tweet.id, this);
      removeCommand(unfavoriteCommand);
      addCommand(favoriteCommand);
    } else
    if (command == refreshCommand)
    {
      // A refresh is only requested while homePanel.getCount() is false, the same flag that shows
      // the loading spinner.
      if (!Twitter2.getCanvas().homePanel.getCount())
        Twitter2.refreshTweets(0);
    } else
    if (command == answersCommand)
    {
      // With no prompt this is mode 4's sign-in action; with a prompt open it follows a fixed
      // account and closes the prompt.
      if (promptState == -1)
      {
        Twitter2.getCanvas().continueSignIn();
        composeInput.show();
      } else
      {
        Twitter2.getAPI().follow("ExampleHelpDesk", this);
        promptState = -1;
        updateCommands();
      }
    } else
    if (command == closeCommand)
    {
      // Reached only when close did not match the leave rule above, so a prompt is open; it is
      // closed.
      if (promptState != -1)
      {
        promptState = -1;
        updateCommands();
      }
    } else
    if (command == backCommand)
    {
      // Back reaches here only with promptState -2, and closes that prompt.
      if (promptState == -2)
      {
        promptState = -1;
        updateCommands();
      }
    } else
    if (command == optionsCommand)
    {
      // Outside mode 1, options opens the text editor for the compose field.
      if (Twitter2.getStaticData().screenMode == 1)
        Twitter2.getCanvas().settingsPanel.handleCommand(39, -2147483648);
      else
        Twitter2.getCanvas().showTextInput(composeInput);
    } else
    if (command == pageCommand)
    {
      Twitter2.getCanvas().settingsPanel.handleCommand(11, -2147483648);
    } else
    if (command == scrollCommand)
    {
      Twitter2.getCanvas().messageForm.handleCommand(11, -2147483648);
    } else
    if (command == stopCommand)
    {
      // Stop opens the camera when it came from the two-choice prompt, and closes any prompt.
      if (promptState == -2)
        openCamera();
      promptState = -1;
      updateCommands();
    } else
    if (command == retryCommand)
    {
      // Cancels the request noted by setRequestId and moves to screen mode 1.
      Twitter2.getAPI().cancelRequest(retryId);
      setState(1);
    }
  }

  /**
   * Clears the current displayable and then shows the camera screen.
   */
  private void openCamera()
  {
    Twitter2.setDisplayable(null);
    Twitter2.setDisplayable(fallbackScreen);
  }

  /**
   * Gives up focus from outside, as the leave command does, but only while focused.
   */
  public final void hide()
  {
    if (focused)
    {
      focused = false;
      exiting = true;
      invalidate();
    }
  }

  /**
   * Stores the photo and the filter flag. A non-null photo cuts the limit to 110 characters, marks
   * the attachment and refreshes the commands; null only stores null and leaves hasPhoto as it is.
   */
  protected final void setPhoto(byte data[], boolean bypass)
  {
    photoData = data;
    bypassFilter = bypass;
    if (photoData != null)
    {
      composeInput.setMaxLength(110);
      hasPhoto = true;
      updateCommands();
    }
  }

  /**
   * Opens a message prompt with text id i; it is not kept, so traverseOut closes it, and its
   * commands are stop and back.
   */
  public final void showMessage(int i)
  {
    keepPrompt = false;
    promptState = i;
    errorPanel = new MenuBar(null, promptState, unnamed.LanguageManager.smallFont, 0, 0);
    errorPanel.setMaxWidth(200);
    updateCommands();
  }

  protected final void addedToDisplay(Display display)
  {
    System.out.println("Added");
  }

  protected final void removedFromDisplay(Display display)
  {
    System.out.println("Removed");
  }

  /**
   * Focus traversal. In mode 1 directions move the settings panel, in mode 5 up and down scroll
   * progressBar, and in mode 2 they move between compose, the option rows, the cards and the
   * expanded tweet. Apart from a refused NONE it returns true, so focus stays inside the item.
   */
  protected final synchronized boolean traverse(int i, int j, int k, int visibleRect[])
  {
    // Direction NONE is the initial entry. While exiting is set, focus is refused so a collapse is
    // not undone.
    if (i == NONE)
    {
      if (exiting)
        return false;
      focused = true;
      viewState = 1;
      if (Twitter2.getStaticData().screenMode == 2)
      {
        updateCommands();
        autoAdvanceAt = -1L;
        composeInput.show();
      }
      return true;
    }
    if (focused)
    {
      if (Twitter2.getStaticData().screenMode == 1)
      {
        int l = Twitter2.getCanvas().settingsPanel.getSelected();
        switch (i)
        {
        case Canvas.UP:
          // A second traverse in the same direction with no key event between counts as a repeat.
          if (lastSoftKey == -1)
          {
            Twitter2.getCanvas().settingsPanel.handleKeyRepeat(-1);
            break;
          }
          lastSoftKey = -1;
          Twitter2.getCanvas().settingsPanel.handleKey(-1);
          break;

        case Canvas.LEFT:
          if (lastSoftKey == -3)
          {
            Twitter2.getCanvas().settingsPanel.handleKeyRepeat(-3);
            break;
          }
          lastSoftKey = -3;
          Twitter2.getCanvas().settingsPanel.handleKey(-3);
          break;

        case Canvas.RIGHT:
          if (lastSoftKey == -4)
          {
            Twitter2.getCanvas().settingsPanel.handleKeyRepeat(-4);
            break;
          }
          lastSoftKey = -4;
          Twitter2.getCanvas().settingsPanel.handleKey(-4);
          break;

        case Canvas.DOWN:
          if (lastSoftKey == -2)
          {
            Twitter2.getCanvas().settingsPanel.handleKeyRepeat(-2);
            break;
          }
          lastSoftKey = -2;
          Twitter2.getCanvas().settingsPanel.handleKey(-2);
          break;

        default:
          break;
        }
        // When the settings selection changes, the primary command follows it: 0 and 1 give
        // options, 2 gives detach or attach by savedChoice, 3 gives page. This mapping is repeated in
        // the key handlers and in updateCommands and must stay the same in all of them.
        int i1 = Twitter2.getCanvas().settingsPanel.getSelected();
        if (l != i1)
        {
          removeCommand(primaryCommand);
          switch (i1)
          {
          case 0:
          case 1:
            primaryCommand = optionsCommand;
            addCommand(optionsCommand);
            break;

          case 2:
            primaryCommand = Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand;
            addCommand(Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand);
            break;

          case 3:
            primaryCommand = pageCommand;
            addCommand(pageCommand);
            break;

          default:
            break;
          }
        }
      } else
      if (Twitter2.getStaticData().screenMode == 5)
      {
        if (i == Canvas.UP)
        {
          progressBar.handleKey(-1);
          repaint();
        } else
        if (i == Canvas.DOWN)
        {
          progressBar.handleKey(-2);
          repaint();
        }
      } else
      {
        switch (viewState)
        {
        case 1:
          switch (i)
          {
          case Canvas.LEFT:
            if (lastSoftKey == -3)
            {
              composeInput.handleKeyRepeat(-3);
              break;
            }
            composeInput.handleKey(-3);
            lastSoftKey = -3;
            break;

          case Canvas.RIGHT:
            if (lastSoftKey == -4)
            {
              composeInput.handleKeyRepeat(-4);
              break;
            }
            composeInput.handleKey(-4);
            lastSoftKey = -4;
            break;

          case Canvas.DOWN:
            // Down from compose goes to the option row, and row 4 exists only with useLocation.
            if (Twitter2.getStaticData().useLocation)
              viewState = 4;
            else
              viewState = 5;
            updateCommands();
            composeInput.hide();
            break;

          default:
            break;
          }
          break;

        case 2:
          // Up from the cards needs two traverses in a row: the first only records the direction,
          // the second returns to compose.
          if (i == Canvas.UP)
          {
            if (lastSoftKey == -1)
            {
              viewState = 1;
              updateCommands();
              composeInput.show();
              return true;
            }
            lastSoftKey = -1;
          }
          break;

        case 3:
          // In the expanded tweet, up and down move its cursor.
          if (i == Canvas.UP)
            currentView.moveCursor(true);
          else
          if (i == Canvas.DOWN)
            currentView.moveCursor(false);
          break;

        case 4:
          if (i == Canvas.UP)
          {
            viewState = 1;
            updateCommands();
            composeInput.show();
          } else
          if (i == Canvas.DOWN)
          {
            // Down from an option row enters the cards only when a tweet is selected, and marks
            // the down release to be ignored.
            if (Twitter2.getCanvas().homePanel.getIndex() != -1)
            {
              suppressNextMove = true;
              viewState = 2;
              updateCommands();
            }
          } else
          if (i == Canvas.RIGHT)
          {
            viewState = 5;
            // Moving right to row 5 swaps attach and detach only when the two rows' states differ;
            // otherwise the present command already fits.
            if (hasPhoto != isDirectMessage)
            {
              removeCommand(isDirectMessage ? detachCommand : attachCommand);
              addCommand(hasPhoto ? detachCommand : attachCommand);
            }
          }
          break;

        case 5:
          // During the two-choice prompt, up and down pick a choice, showing its label and hiding
          // the other.
          if (promptState == -2)
          {
            if (i == Canvas.UP)
            {
              selectionHeld = false;
              userLabel.show();
              passLabel.hide();
            } else
            if (i == Canvas.DOWN)
            {
              selectionHeld = true;
              userLabel.hide();
              passLabel.show();
            }
          } else
          if (i == Canvas.UP)
          {
            viewState = 1;
            updateCommands();
            composeInput.show();
          } else
          if (i == Canvas.LEFT)
          {
            // Left back to row 4 exists only with useLocation.
            if (Twitter2.getStaticData().useLocation)
            {
              viewState = 4;
              if (hasPhoto != isDirectMessage)
              {
                removeCommand(hasPhoto ? detachCommand : attachCommand);
                addCommand(isDirectMessage ? detachCommand : attachCommand);
              }
            }
          } else
          if (i == Canvas.DOWN && Twitter2.getCanvas().homePanel.getIndex() != -1)
          {
            suppressNextMove = true;
            viewState = 2;
            updateCommands();
          }
          break;

        default:
          break;
        }
      }
    } else
    {
      // A direction while unfocused takes focus even when exiting is set, unlike NONE.
      focused = true;
      viewState = 1;
      if (Twitter2.getStaticData().screenMode == 2)
      {
        updateCommands();
        composeInput.show();
      }
    }
    return true;
  }

  /**
   * Resets all focused-only state: viewState 0, an emptied and hidden field, no attachments, and
   * no prompt unless keepPrompt; exiting is cleared so the next entry can refocus.
   */
  protected final void traverseOut()
  {
    focused = false;
    exiting = false;
    viewState = 0;
    composeInput.setText("");
    composeInput.hide();
    isDirectMessage = false;
    hasPhoto = false;
    photoData = null;
    if (!keepPrompt)
      promptState = -1;
    updateCommands();
  }

  /**
   * Tick loop. Each pass waits while paused, waits until 60 ms after the last paint, stamps
   * currentTime and frameDelta, updates the current mode and sleeps another 60 ms, and every 20
   * passes it runs the garbage collector. The loop ends once terminated is set.
   */
  public final void run()
  {
    while (!terminated) 
    {
      synchronized (lock)
      {
        while (paused)
        {
          try
          {
            lock.wait();
          }
          catch (Exception exception)
          {
            exception.printStackTrace();
          }
        }
      }
      try
      {
        long l;
        // Example: painted 25 ms ago, so it first sleeps the other 35 ms.
        if ((l = System.currentTimeMillis() - lastPaintTime) < 60L)
        {
          try
          {
            Thread.sleep(60L - l);
          }
          catch (Exception exception)
          {
            exception.printStackTrace();
          }
        }
        Twitter2.getStaticData().currentTime = System.currentTimeMillis();
        frameDelta = Twitter2.getStaticData().currentTime - lastTickTime;
        lastTickTime = Twitter2.getStaticData().currentTime;
        switch (Twitter2.getStaticData().screenMode)
        {
        case 0:
          // animFrame runs 0 to 19 and paint uses animFrame / 2, so loadingFrames must hold at
          // least 10 images.
          animFrame++;
          if (animFrame >= 20)
            animFrame = 0;
          repaint();
          break;

        case 1:
          Twitter2.getCanvas().settingsPanel.update(frameDelta);
          repaint();
          break;

        case 4:
          // Mode 4 only animates compact cards that exist; focused mode 4 is not repainted from
          // here.
          if (viewHeight > 148 || currentView == null)
            break;
          // fall through

        case 2:
          if (Twitter2.getStaticData().screenMode != 4)
          {
            // The timed refresh fires at most once per arming, and not during the 500 ms after
            // showNotify.
            if (refreshDeadline == -1L)
            {
              if (nextRefreshTime != -1L && Twitter2.getStaticData().currentTime > nextRefreshTime)
              {
                System.out.println("Refreshing!");
                nextRefreshTime = -1L;
                Twitter2.refreshTweets(0);
              }
            } else
            if (refreshDeadline < Twitter2.getStaticData().currentTime)
              refreshDeadline = -1L;
            if (Twitter2.getCanvas().homePanel.getCount() && currentView != null || sending)
              marqueeOffset = (marqueeOffset + 13) % 156;
          }
          if (animatingNotice)
          {
            // Banner curve: from 0 to 600 ms it moves 1 px per 15 ms down to 40, holds until 3600,
            // returns to 0 by 4200 (280 - 3600 / 15 = 40 and 280 - 4200 / 15 = 0), and then stops.
            accumulatedTime += frameDelta;
            if (accumulatedTime <= 600L)
              animOffset = (int)accumulatedTime / 15;
            else
            if (accumulatedTime <= 3600L)
              animOffset = 40;
            else
            if (accumulatedTime <= 4200L)
              animOffset = 280 - (int)accumulatedTime / 15;
            else
            {
              animatingNotice = false;
              animOffset = 0;
              accumulatedTime = 0L;
            }
          }
          // With no tweet selected only the spinner moves; otherwise slide bookkeeping runs under
          // the same monitor as the key and command handlers.
          if (Twitter2.getCanvas().homePanel.getIndex() == -1)
          {
            animFrame++;
            if (animFrame >= 20)
              animFrame = 0;
          } else
          synchronized (this)
          {
            // Finished falling cards are removed, and i steps back so the element that moved into
            // the gap is checked too.
            for (int i = 0; i < incomingSlides.size(); i++)
              if (((PendingItem)incomingSlides.elementAt(i)).timestamp <= Twitter2.getStaticData().currentTime)
              {
                incomingSlides.removeElementAt(i);
                i--;
              }

            // An outgoing card is dropped only once the next one has reached rest over it; the
            // first stays until slideEndTime clears the list.
            for (int j = 0; j < outgoingSlides.size(); j++)
            {
              PendingItem slide = (PendingItem)outgoingSlides.elementAt(j);
              if (slide.timestamp <= Twitter2.getStaticData().currentTime && j > 0)
              {
                outgoingSlides.removeElementAt(j - 1);
                j--;
              }
            }

            if (bannerUntil != -1L && Twitter2.getStaticData().currentTime >= bannerUntil)
              bannerUntil = -1L;
            // When the current card is at rest it covers every outgoing card, so they all go, and
            // card moves are allowed again.
            if (slideEndTime != -1L && Twitter2.getStaticData().currentTime >= slideEndTime)
            {
              slideEndTime = -1L;
              outgoingSlides.removeAllElements();
              timelineLoading = false;
            }
            // Auto-advance works like a down release: the current card falls away and the next is
            // shown, and at the end of the list the last view is used with a drop-in.
            if (autoAdvanceAt != -1L && autoAdvanceAt <= Twitter2.getStaticData().currentTime && Twitter2.getCanvas().homePanel.getIndex() >= 0 && !Twitter2.getCanvas().homePanel.busy)
            {
              autoAdvanceAt = -1L;
              if (outgoingSlides.isEmpty())
              {
                slideEndTime = Twitter2.getStaticData().currentTime;
                incomingSlides.insertElementAt(new PendingItem(currentView, Twitter2.getStaticData().currentTime + 1500L, tweetIndex), 0);
              } else
              {
                incomingSlides.insertElementAt(new PendingItem(currentView, (2L * Twitter2.getStaticData().currentTime + 1500L) - slideEndTime, tweetIndex), 0);
                slideEndTime = ((PendingItem)outgoingSlides.lastElement()).timestamp;
                outgoingSlides.removeElementAt(outgoingSlides.size() - 1);
              }
              if (Twitter2.getCanvas().homePanel.getIndex() < Twitter2.getCanvas().homePanel.getTotal() - 1)
              {
                currentView = Twitter2.getCanvas().homePanel.getNextView();
                tweetIndex = Twitter2.getCanvas().homePanel.getNextIndex();
              } else
              {
                currentView = Twitter2.getCanvas().homePanel.getLastView();
                tweetIndex = Twitter2.getCanvas().homePanel.getLastIndex();
                bannerUntil = Twitter2.getStaticData().currentTime + 1500L;
              }
              Twitter2.getCanvas().repaint();
            }
            // Rearmed only while unfocused, at rest and not busy, 7000 ms ahead.
            if (slideEndTime == -1L && autoAdvanceAt == -1L && Twitter2.getCanvas().homePanel.getIndex() >= 0 && viewState == 0 && !Twitter2.getCanvas().homePanel.busy)
              autoAdvanceAt = Twitter2.getStaticData().currentTime + 7000L;
          }
          // Compose field timing runs only while composing.
          if (viewState == 1)
            composeInput.tick(frameDelta);
          repaint();
          break;

        default:
          break;
        }
      }
      catch (RuntimeException runtimeexception)
      {
        // An exception skips the collector count and the closing sleep of that pass.
        runtimeexception.printStackTrace();
        continue;
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
        continue;
      }
      gcCounter++;
      if (gcCounter == 20)
      {
        gcCounter = 0;
        System.gc();
      }
      try
      {
        Thread.sleep(60L);
      }
      catch (RuntimeException runtimeexception)
      {
        runtimeexception.printStackTrace();
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Drops all running slides and timers so the current card is shown at rest.
   */
  public final void reset()
  {
    autoAdvanceAt = -1L;
    slideEndTime = -1L;
    bannerUntil = -1L;
    outgoingSlides.removeAllElements();
    incomingSlides.removeAllElements();
  }

  /**
   * Clears both option states and the photo bytes, without touching commands or the length limit.
   */
  public final void clearAttachments()
  {
    isDirectMessage = false;
    hasPhoto = false;
    photoData = null;
  }

  /**
   * Called when the item becomes visible: wakes the app, reloads the locale, may show a roaming
   * notice, shifts paused times, holds off the refresh for 500 ms and restarts the tick. When
   * idleMode was false it also takes the home panel's current card, at rest.
   */
  protected final void showNotify()
  {
    Twitter2.getInstance().wakeWidget();
    unnamed.LanguageManager.refreshLocale();
    System.out.println("widget show");
    if ((Twitter2.getStaticData().screenMode == 2 || Twitter2.getStaticData().screenMode == 1) && Twitter2.getInstance().checkRoaming())
      Twitter2.getCanvas().showRoamingNotice();
    // Example: hidden for 4000 ms, a slide due at 10500 moves to 14500 and resumes where it
    // stopped.
    if (hiddenAt != -1L)
    {
      long l = System.currentTimeMillis() - hiddenAt;
      hiddenAt = -1L;
      for (int i = 0; i < outgoingSlides.size(); i++)
        ((PendingItem)outgoingSlides.elementAt(i)).timestamp += l;

      for (int j = 0; j < incomingSlides.size(); j++)
        ((PendingItem)incomingSlides.elementAt(j)).timestamp += l;

      if (slideEndTime != -1L)
        slideEndTime += l;
      if (autoAdvanceAt != -1L)
        autoAdvanceAt += l;
    }
    refreshDeadline = System.currentTimeMillis() + 500L;
    resume();
    if (!Twitter2.getStaticData().idleMode && Twitter2.getCanvas().homePanel.getCurrentView() != null)
    {
      currentView = Twitter2.getCanvas().homePanel.getCurrentView();
      tweetIndex = Twitter2.getCanvas().homePanel.getIndex();
      reset();
    }
    // From here on idleMode is true, which makes setItem block card moves during its slide.
    Twitter2.getStaticData().idleMode = true;
  }

  /**
   * Pauses the tick at its next pass and notes the time for showNotify.
   */
  protected final void hideNotify()
  {
    Twitter2.getInstance().sleepWidget();
    System.out.println("widget hide");
    paused = true;
    hiddenAt = System.currentTimeMillis();
  }

  /**
   * Sets terminated and wakes the thread so it can leave its loop; if none was started, one starts
   * and ends at once.
   */
  public final void shutdown()
  {
    terminated = true;
    resume();
  }

  private void resume()
  {
    // Resetting lastTickTime keeps the paused time out of the first frameDelta.
    lastTickTime = System.currentTimeMillis();
    paused = false;
    // The thread is started on first use and only woken afterwards.
    if (thread == null)
    {
      thread = new Thread(this);
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
    } else
    {
      synchronized (lock)
      {
        lock.notifyAll();
      }
    }
    repaint();
  }

  /**
   * Switches screenMode. Asking for the current mode does nothing, except for 2, which is applied
   * again to refresh the commands.
   */
  public final void setState(int i)
  {
    if (i != Twitter2.getStaticData().screenMode || i == 2)
    {
      // Mode 5 gets a new progressBar with text id 208, paging on and focus given.
      if (i == 5)
      {
        progressBar = new ScrollableTextBox(null, 0, 13, 33, unnamed.LanguageManager.smallFont, false);
        progressBar.setSize(175, 92);
        progressBar.place(13, 33);
        progressBar.enablePaging(true);
        progressBar.setMinY(92);
        progressBar.setMaxLength(1024);
        progressBar.setText(unnamed.LanguageManager.getString(208));
        progressBar.gainFocus();
      } else
      if (i == 2 && viewState == 1)
        composeInput.show();
      Twitter2.getStaticData().screenMode = i;
      // defaultsLoaded is one-shot. It opens a prompt that keepPrompt preserves across traverseOut.
      if (Twitter2.getStaticData().screenMode == 2 && Twitter2.getStaticData().defaultsLoaded)
      {
        Twitter2.getStaticData().defaultsLoaded = false;
        keepPrompt = true;
        promptState = 230;
        errorPanel = new MenuBar(null, promptState, unnamed.LanguageManager.smallFont, 0, 0);
        errorPanel.setMaxWidth(200);
      }
      updateCommands();
      repaint();
    }
  }

  /**
   * In mode 1 a key goes to the settings panel and the primary command follows the selection. In
   * mode 2, unless the two-choice prompt or the expanded tweet is up, any key switches to compose
   * and is typed into the field.
   */
  protected final synchronized void keyPressed(int i)
  {
    // A real key ends the traverse repeat tracking.
    lastSoftKey = 0;
    if (Twitter2.getStaticData().screenMode == 1)
    {
      int j = Twitter2.getCanvas().settingsPanel.getSelected();
      Twitter2.getCanvas().settingsPanel.handleKey(i);
      int k = Twitter2.getCanvas().settingsPanel.getSelected();
      if (j != k)
      {
        removeCommand(primaryCommand);
        switch (k)
        {
        case 0:
        case 1:
          primaryCommand = optionsCommand;
          addCommand(optionsCommand);
          break;

        case 2:
          primaryCommand = Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand;
          addCommand(Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand);
          break;

        case 3:
          primaryCommand = pageCommand;
          addCommand(pageCommand);
          break;

        default:
          break;
        }
      }
    } else
    if (Twitter2.getStaticData().screenMode == 2 && promptState != -2 && viewState != 3)
    {
      if (viewState != 1)
      {
        viewState = 1;
        updateCommands();
        composeInput.show();
      }
      composeInput.handleKey(i);
    }
  }

  /**
   * Releases drive card navigation: up brings the previous tweet rising into place, and down shows
   * the next while the old one falls away.
   */
  protected final synchronized void keyReleased(int i)
  {
    lastSoftKey = 0;
    if (Twitter2.getStaticData().screenMode == 1)
    {
      int j = Twitter2.getCanvas().settingsPanel.getSelected();
      Twitter2.getCanvas().settingsPanel.handleKeyRelease(i);
      int k = Twitter2.getCanvas().settingsPanel.getSelected();
      if (j != k)
      {
        removeCommand(primaryCommand);
        switch (k)
        {
        case 0:
        case 1:
          primaryCommand = optionsCommand;
          addCommand(optionsCommand);
          break;

        case 2:
          primaryCommand = Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand;
          addCommand(Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand);
          break;

        case 3:
          primaryCommand = pageCommand;
          addCommand(pageCommand);
          break;

        default:
          break;
        }
      }
      return;
    }
    // Codes -5, -6 and -7 are not handled on release.
    if (i == -5 || i == -6 || i == -7)
      return;
    if (promptState != -2)
    {
      // Card navigation is only allowed in viewState 2 with a tweet selected, no setItem slide
      // running and the home panel not busy.
      if (viewState == 2 && Twitter2.getCanvas().homePanel.getIndex() >= 0 && !timelineLoading && !Twitter2.getCanvas().homePanel.busy)
      {
        if (i == -1)
        {
          if (Twitter2.getCanvas().homePanel.getIndex() > 0)
          {
            autoAdvanceAt = -1L;
            // The card left behind stays under the new one: at rest, with an end time of now, if
            // nothing was moving, or finishing its own rise at slideEndTime.
            if (outgoingSlides.isEmpty())
              outgoingSlides.addElement(new PendingItem(currentView, Twitter2.getStaticData().currentTime, tweetIndex));
            else
              outgoingSlides.addElement(new PendingItem(currentView, slideEndTime, tweetIndex));
            // The new card rises 124 px over 1500 ms unless a falling card is turned around.
            if (incomingSlides.isEmpty())
              slideEndTime = Twitter2.getStaticData().currentTime + 1500L;
            else
            {
              // Mirrors the newest incoming slide into the current card's end time, using the 2 *
              // now + 1500 - t rule from setItem, so an interrupted slide continues from its
              // present height instead of restarting.
              slideEndTime = (2L * Twitter2.getStaticData().currentTime + 1500L) - ((PendingItem)incomingSlides.firstElement()).timestamp;
              incomingSlides.removeElementAt(0);
            }
            if (Twitter2.getCanvas().homePanel.getIndex() == 0)
            {
              currentView = Twitter2.getCanvas().homePanel.getFirstView();
              tweetIndex = Twitter2.getCanvas().homePanel.getFirstIndex();
            } else
            {
              currentView = Twitter2.getCanvas().homePanel.getPreviousView();
              tweetIndex = Twitter2.getCanvas().homePanel.getPreviousIndex();
            }
            Twitter2.getCanvas().repaint();
          } else
          {
            // Moving up from the first tweet leaves the cards for the option row, which is row 4
            // with useLocation and row 5 without.
            if (Twitter2.getStaticData().useLocation)
              viewState = 4;
            else
              viewState = 5;
            updateCommands();
          }
        } else
        if (i == -2)
        {
          // The down release that brought focus into the cards is used up here.
          if (suppressNextMove)
            suppressNextMove = false;
          else
          if (Twitter2.getCanvas().homePanel.getIndex() < Twitter2.getCanvas().homePanel.getTotal() - 1)
          {
            autoAdvanceAt = -1L;
            if (outgoingSlides.isEmpty())
            {
              slideEndTime = Twitter2.getStaticData().currentTime;
              incomingSlides.insertElementAt(new PendingItem(currentView, Twitter2.getStaticData().currentTime + 1500L, tweetIndex), 0);
            } else
            {
              incomingSlides.insertElementAt(new PendingItem(currentView, (2L * Twitter2.getStaticData().currentTime + 1500L) - slideEndTime, tweetIndex), 0);
              slideEndTime = ((PendingItem)outgoingSlides.lastElement()).timestamp;
              outgoingSlides.removeElementAt(outgoingSlides.size() - 1);
            }
            if (Twitter2.getCanvas().homePanel.getIndex() < Twitter2.getCanvas().homePanel.getTotal() - 1)
            {
              currentView = Twitter2.getCanvas().homePanel.getNextView();
              tweetIndex = Twitter2.getCanvas().homePanel.getNextIndex();
            } else
            {
              currentView = Twitter2.getCanvas().homePanel.getLastView();
              tweetIndex = Twitter2.getCanvas().homePanel.getLastIndex();
            }
            Twitter2.getCanvas().repaint();
          }
        }
      }
      // In mode 2, keys other than -1 to -4 move focus to compose unless the tweet is expanded or
      // compose already has it.
      if ((i >= 0 || i <= -5 || viewState == 1) && Twitter2.getStaticData().screenMode == 2 && viewState != 3 && viewState != 1)
      {
        viewState = 1;
        updateCommands();
        composeInput.show();
      }
    }
  }

  /**
   * Repeats follow keyPressed, without resetting lastSoftKey.
   */
  protected final synchronized void keyRepeated(int i)
  {
    if (Twitter2.getStaticData().screenMode == 1)
    {
      int j = Twitter2.getCanvas().settingsPanel.getSelected();
      Twitter2.getCanvas().settingsPanel.handleKeyRepeat(i);
      int k = Twitter2.getCanvas().settingsPanel.getSelected();
      if (j != k)
      {
        removeCommand(primaryCommand);
        switch (k)
        {
        case 0:
        case 1:
          primaryCommand = optionsCommand;
          addCommand(optionsCommand);
          break;

        case 2:
          primaryCommand = Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand;
          addCommand(Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand);
          break;

        case 3:
          primaryCommand = pageCommand;
          addCommand(pageCommand);
          break;

        default:
          break;
        }
      }
      return;
    }
    if (Twitter2.getStaticData().screenMode == 2 && promptState != -2 && viewState != 3)
    {
      if (viewState != 1)
      {
        viewState = 1;
        updateCommands();
        composeInput.show();
      }
      composeInput.handleKeyRepeat(i);
    }
  }

  /**
   * Command labels are fixed once built, so reloadTexts calls this again to take up a new
   * language.
   */
  private void createCommands()
  {
    // The third value is the priority, where lower is shown first.
    backCommand = new Command(unnamed.LanguageManager.getString(7), Command.BACK, 0);
    sendCommand = new Command(unnamed.LanguageManager.getString(141), Command.ITEM, 1);
    expandCommand = new Command(unnamed.LanguageManager.getString(108), Command.ITEM, 0);
    replyCommand = new Command(unnamed.LanguageManager.getString(129), Command.ITEM, 3);
    retweetCommand = new Command(unnamed.LanguageManager.getString(132), Command.ITEM, 4);
    favoriteCommand = new Command(unnamed.LanguageManager.getString(33), Command.ITEM, 5);
    refreshCommand = new Command(unnamed.LanguageManager.getString(121), Command.ITEM, 6);
    homeCommand = new Command(unnamed.LanguageManager.getString(175), Command.ITEM, 7);
    attachCommand = new Command(unnamed.LanguageManager.getString(206), Command.ITEM, 0);
    detachCommand = new Command(unnamed.LanguageManager.getString(207), Command.ITEM, 0);
    openLinkCommand = new Command(unnamed.LanguageManager.getString(234), Command.ITEM, 0);
    answersCommand = new Command(unnamed.LanguageManager.getString(205), Command.ITEM, 0);
    closeCommand = new Command(unnamed.LanguageManager.getString(97), Command.BACK, 0);
    optionsCommand = new Command(unnamed.LanguageManager.getString(26), Command.ITEM, 2);
    pageCommand = new Command(unnamed.LanguageManager.getString(139), Command.ITEM, 0);
    scrollCommand = new Command(unnamed.LanguageManager.getString(213), Command.ITEM, 0);
    okCommand = new Command(unnamed.LanguageManager.getString(214), Command.BACK, 0);
    unfavoriteCommand = new Command(unnamed.LanguageManager.getString(127), Command.ITEM, 5);
    stopCommand = new Command(unnamed.LanguageManager.getString(104), Command.ITEM, 0);
    retryCommand = new Command(unnamed.LanguageManager.getString(11), Command.BACK, 0);
  }

  /**
   * Noted for mode 0, where it selects retryCommand.
   */
  public final void setRequestId(int i)
  {
    retryId = i;
  }

  /**
   * Removes every command this class creates and clears primaryCommand; updateCommands and
   * reloadTexts start from here.
   */
  private void removeAllCommands()
  {
    removeCommand(backCommand);
    removeCommand(sendCommand);
    removeCommand(expandCommand);
    removeCommand(replyCommand);
    removeCommand(retweetCommand);
    removeCommand(favoriteCommand);
    removeCommand(unfavoriteCommand);
    removeCommand(refreshCommand);
    removeCommand(homeCommand);
    removeCommand(attachCommand);
    removeCommand(detachCommand);
    removeCommand(openLinkCommand);
    removeCommand(answersCommand);
    removeCommand(closeCommand);
    removeCommand(optionsCommand);
    removeCommand(pageCommand);
    removeCommand(scrollCommand);
    removeCommand(okCommand);
    removeCommand(stopCommand);
    removeCommand(retryCommand);
    primaryCommand = null;
  }

  /**
   * Rebuilds the soft keys from promptState, screenMode and viewState.
   */
  private void updateCommands()
  {
    removeAllCommands();
    // An open prompt hides every other command.
    if (promptState != -1)
    {
      if (keepPrompt)
      {
        addCommand(answersCommand);
        addCommand(closeCommand);
      } else
      {
        addCommand(stopCommand);
        addCommand(backCommand);
      }
      return;
    }
    switch (Twitter2.getStaticData().screenMode)
    {
    case 1:
      addCommand(backCommand);
      switch (Twitter2.getCanvas().settingsPanel.getSelected())
      {
      default:
        break;

      case 0:
      case 1:
        primaryCommand = optionsCommand;
        addCommand(optionsCommand);
        break;

      case 2:
        primaryCommand = Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand;
        addCommand(Twitter2.getStaticData().savedChoice ? detachCommand : attachCommand);
        break;

      case 3:
        primaryCommand = pageCommand;
        addCommand(pageCommand);
        break;
      }
      break;

    case 4:
      primaryCommand = answersCommand;
      addCommand(answersCommand);
      addCommand(closeCommand);
      break;

    case 2:
      switch (viewState)
      {
      case 0:
      case 1:
        primaryCommand = sendCommand;
        addCommand(sendCommand);
        addCommand(optionsCommand);
        break;

      case 3:
        // Expanded: openLink only when the tweet has lines.
        if (currentView.hasLines())
        {
          primaryCommand = openLinkCommand;
          addCommand(openLinkCommand);
        } else
        {
          primaryCommand = null;
        }
        break;

      case 2:
        primaryCommand = expandCommand;
        addCommand(expandCommand);
        break;

      case 4:
        primaryCommand = sendCommand;
        addCommand(sendCommand);
        if (isDirectMessage)
          addCommand(detachCommand);
        else
          addCommand(attachCommand);
        break;

      case 5:
        primaryCommand = sendCommand;
        addCommand(sendCommand);
        if (hasPhoto)
          addCommand(detachCommand);
        else
          addCommand(attachCommand);
        break;
      }
      // Outside the option rows, reply and retweet need a selected tweet, refresh appears when not
      // expanded unless the panel is searchable and loading, favourite state appears when
      // expanded, and home is always added.
      if (viewState != 5 && viewState != 4)
      {
        if (Twitter2.getCanvas().homePanel.getIndex() != -1)
        {
          addCommand(replyCommand);
          addCommand(retweetCommand);
        }
        if ((!Twitter2.getCanvas().homePanel.searchable || !Twitter2.getCanvas().homePanel.getCount()) && viewState != 3)
          addCommand(refreshCommand);
        if (viewState == 3)
        {
          if (currentView.getTweet().favorited)
            addCommand(unfavoriteCommand);
          else
            addCommand(favoriteCommand);
        }
        addCommand(homeCommand);
      }
      addCommand(backCommand);
      break;

    case 5:
      addCommand(scrollCommand);
      addCommand(okCommand);
      break;

    case 3:
      primaryCommand = null;
      addCommand(backCommand);
      break;

    // Mode 0 offers retry instead of back while a request id is set.
    case 0:
      if (retryId != -1)
        addCommand(retryCommand);
      else
        addCommand(backCommand);
      break;

    default:
      break;
    }
  }

  /**
   * Applies a language change: new commands replace the old ones, and the hint, panel widths and
   * option label images are redone.
   */
  public final void reloadTexts()
  {
    // The old command instances are removed before createCommands replaces the fields; otherwise
    // they would stay on the item.
    removeAllCommands();
    createCommands();
    updateCommands();
    composeInput.setHint(unnamed.LanguageManager.getString(199));
    if (promptState >= 0)
      errorPanel.setMaxWidth(200);
    mainPanel.setMaxWidth(200);
    loginPanel.setMaxWidth(200);
    settingsPanel.setMaxWidth(200);
    labelLeft = unnamed.TextImages.renderText(unnamed.LanguageManager.getString(1), 0, 16, 255, -1);
    // Uses the same twitvidEnabled choice as the constructor; keep both in step.
    labelRight = unnamed.TextImages.renderText(unnamed.LanguageManager.getString(Twitter2.getStaticData().twitvidEnabled ? 246 : 174), 0, 16, 255, -1);
    if (Twitter2.getStaticData().twitvidEnabled)
    {
      userLabel.refresh();
      passLabel.refresh();
    }
  }

  /**
   * Callbacks from favourite, unfavourite and follow, which pass this item as listener, are
   * ignored.
   */
  public final void twitterEvent(int i, String s)
  {
  }
}
