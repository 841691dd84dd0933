package com.sonyericsson.twitter;

import javax.microedition.lcdui.Image;

/**
 * Background worker that takes AvatarRequests off twitter.avatarQueue one at a time. For each it
 * caches a 48x48 avatar with rounded corners, and a 34x34 small one when the request asks for it.
 * Runs until Twitter2.isUnsupported() returns true.
 */
final class AvatarLoader implements Runnable
{
    private final Twitter2 twitter;

    AvatarLoader(final Twitter2 twitterArg)
    {
        twitter = twitterArg;
    }

    @Override
    public final void run()
    {
        // Checked only between requests or after a wakeup, so the loader stops once it has
        // finished the current request or left its wait.
        while (Twitter2.isUnsupported() == false)
        {
            // If there are avatars queued for loading...
            if (twitter.avatarQueue.isEmpty() == false)
            {
                // The images the avatars are built from.
                Image avatar = null;
                Image smallAvatar = null;

                AvatarRequest request;

                // The isEmpty check above is made without holding the queue's lock. If the queue
                // is emptied in between, elementAt throws and the loop starts over.
                try
                {
                    // Get the first avatar on the list.
                    request = (AvatarRequest) twitter.avatarQueue.elementAt(0);

                    // Remove the request from the queue.
                    twitter.avatarQueue.removeElementAt(0);
                }
                catch (final Exception e)
                {
                    continue;
                }

                // Set to true once the large path has tried a load, even if that load returned
                // null. The small path then reuses that result and does not load again, so a
                // failed load is not retried for the small copy.
                boolean loaded = false;

                // If the avatar this request refers to hasn't been cached...
                if (Twitter2.getAvatarKeys().containsKey(request.userName) == false)
                {
                    // Load the avatar.
                    avatar = Twitter2.loadCachedImage(request.imageUrl);

                    loaded = true;

                    // If we successfully loaded the avatar...
                    if (avatar != null)
                    {
                        // Make a buffer to hold the 48x48 avatar pixel data.
                        final int[] imageBuf = new int[48 * 48];

                        // Width and height are clamped so getRGB never reads past the image. A
                        // larger image is cropped to its top-left 48x48 pixels, and buffer cells
                        // left unwritten stay 0, which is fully transparent.
                        int width = 48;

                        // If the image we received is less than the width
                        // of an avatar...
                        if (48 > avatar.getWidth())
                        {
                            // Use the image's width instead.
                            width = avatar.getWidth();
                        }

                        int height = 48;

                        // If the image we received is less than the height
                        // of an avatar...
                        if (48 > avatar.getHeight())
                        {
                            // Use the image's height instead.
                            height = avatar.getHeight();
                        }

                        // Get the raw image data.
                        avatar.getRGB(imageBuf, 0, 48, 0, 0, width, height);

                        // Keep the image only if a small avatar will be made
                        // from it.
                        if (request.includeSmall == false)
                        {
                            // Dropped here unless the small path needs it, where it is reused as
                            // smallAvatar.
                            avatar = null;
                        }

                        // The corner mask is applied to all four corners by mirroring. Mask cell
                        // (row, col) maps to (row, col), (47 - row, col), (row, 47 - col) and (47
                        // - row, 47 - col). For row 0, col 0 those are buffer indices 0, 2256, 47
                        // and 2303.
                        int dataLocation = 0;

                        int cornerLocation = 0;

                        // For every pixel in the cornerAlphaMask, which defines
                        // the alpha value to give to pixels for each rounded
                        // corner...
                        for (int miniRow = 0; miniRow < Twitter2.cornerHeight; miniRow++)
                        {
                            for (int miniCol = 0; miniCol < Twitter2.cornerWidth; miniCol++)
                            {
                                // The mask is row-major with cornerWidth columns. A pixel's alpha
                                // can only drop to the mask value, never rise: alpha 255 against
                                // mask 128 becomes 128, and alpha 64 stays 64. The alpha is read
                                // with >>> 24 so that 255 compares as 255, not as a negative
                                // number.
                                cornerLocation = miniRow * Twitter2.cornerWidth + miniCol;

                                // Find the pixel in the raw pixel data
                                // corresponding to the top-left corner of the
                                // image.
                                dataLocation = miniRow * 48 + miniCol;

                                // If the top-left corner still hasn't been
                                // modified...
                                if (((imageBuf[dataLocation] >>> 24) > Twitter2.getCornerAlphaMask()[cornerLocation]))
                                {
                                    // Zero out the pixel's alpha value.
                                    imageBuf[dataLocation] &= 0x00FFFFFF;

                                    // Fill the pixel with the value from the
                                    // cornerAlphaMask.
                                    imageBuf[dataLocation] |= Twitter2.getCornerAlphaMask()[cornerLocation] << 24;
                                }

                                // Find the pixel in the raw pixel data
                                // corresponding to the bottom-left corner of
                                // the image.
                                dataLocation = (47 - miniRow) * 48 + miniCol;

                                // If the bottom-left corner still hasn't been
                                // modified...
                                if (((imageBuf[dataLocation] >>> 24) > Twitter2.getCornerAlphaMask()[cornerLocation]))
                                {
                                    // Zero out the pixel's alpha value.
                                    imageBuf[dataLocation] &= 0x00FFFFFF;

                                    // Fill the pixel with the value from the
                                    // cornerAlphaMask.
                                    imageBuf[dataLocation] |= Twitter2.getCornerAlphaMask()[cornerLocation] << 24;
                                }

                                // Find the pixel in the raw pixel data
                                // corresponding to the top-right corner of
                                // the image.
                                dataLocation = miniRow * 48 + 48 - 1 - miniCol;

                                // If the top-right corner still hasn't been
                                // modified...
                                if (((imageBuf[dataLocation] >>> 24) > Twitter2.getCornerAlphaMask()[cornerLocation]))
                                {
                                    // Zero out the pixel's alpha value.
                                    imageBuf[dataLocation] &= 0x00FFFFFF;

                                    // Fill the pixel with the value from the
                                    // cornerAlphaMask.
                                    imageBuf[dataLocation] |= Twitter2.getCornerAlphaMask()[cornerLocation] << 24;
                                }

                                // Find the pixel in the raw pixel data
                                // corresponding to the bottom-right corner of
                                // the image.
                                dataLocation = (47 - miniRow) * 48 + 48 - 1 - miniCol;

                                // If the bottom-right corner still hasn't been
                                // modified...
                                if (((imageBuf[dataLocation] >>> 24) > Twitter2.getCornerAlphaMask()[cornerLocation]))
                                {
                                    // Zero out the pixel's alpha value.
                                    imageBuf[dataLocation] &= 0x00FFFFFF;

                                    // Fill the pixel with the value from the
                                    // cornerAlphaMask.
                                    imageBuf[dataLocation] |= Twitter2.getCornerAlphaMask()[cornerLocation] << 24;
                                }
                            }
                        }

                        // Cache the avatar and its key.
                        Twitter2.getAvatarImages().put(request.imageUrl, Image.createRGBImage(imageBuf, 48, 48, true));

                        // The key is added after the image is stored. A present key is what makes
                        // later requests for this user skip the load above.
                        Twitter2.getAvatarKeys().put(request.userName, request.imageUrl);

                        // Persistent avatars are never added to avatarsInUse.
                        if (request.persist == false)
                        {
                            // Mark the avatar as in use, allowing it to be
                            // cleared later.
                            twitter.avatarsInUse.addElement(request.userName);
                        }
                    }
                    else
                    {
                        // Failed to load the original avatar image.
                        System.out.println("avatar is null");
                    }
                }

                // If small avatars are turned on and we still need to cache
                // a small version of this avatar...
                if (request.includeSmall && Twitter2.getAvatarKeys().containsKey("@" + request.userName) == false)
                {
                    // If the large path was skipped because the user was already cached, the
                    // source image is loaded again by URL.
                    if (loaded == false)
                    {
                        // Load the original image from its cached version.
                        smallAvatar = Twitter2.loadCachedImage(request.imageUrl);
                    }
                    else
                    {
                        // Take over the already-loaded original image.
                        smallAvatar = avatar;
                    }

                    // If we have an image to duplicate...
                    if (smallAvatar != null)
                    {
                        // Make a buffer to hold the 34x34 small-avatar pixel
                        // data.
                        final int[] imageBuf = new int[34 * 34];

                        // Start our width at the small-avatar width.
                        int width = 34;

                        // If the image we received is less than the width
                        // of a small avatar past the seven-pixel offset...
                        if (41 > smallAvatar.getWidth())
                        {
                            // Use the image's width past the offset.
                            width = Math.max(0, smallAvatar.getWidth() - 7);
                        }

                        // Start our height at the small-avatar height.
                        int height = 34;

                        // If the image we received is less than the height of
                        // a small avatar past the seven-pixel offset...
                        if (41 > smallAvatar.getHeight())
                        {
                            // Use the image's height past the offset.
                            height = Math.max(0, smallAvatar.getHeight() - 7);
                        }

                        // Get the raw pixel data for the image, starting seven
                        // pixels in from the top-left corner.
                        if (width > 0 && height > 0)
                        {
                            smallAvatar.getRGB(imageBuf, 0, 34, 7, 7, width, height);
                        }

                        // The small avatar is cut from the source starting at (7, 7), not scaled.
                        // From a 48x48 image it takes rows and columns 7 through 40. getRGB needs
                        // the source to be at least 7 + width wide and 7 + height high.
                        int dataLocation = 0;

                        int cornerLocation = 0;

                        // For every pixel in the smallCornerAlphaMask, which
                        // defines the alpha value to give to pixels for each
                        // rounded corner...
                        for (int miniRow = 0; miniRow < Twitter2.smallCornerHeight; miniRow++)
                        {
                            for (int miniCol = 0; miniCol < Twitter2.smallCornerWidth; miniCol++)
                            {
                                // Same mirroring and alpha lowering as the large avatar, with a
                                // 34-pixel edge. For row 0, col 0 the indices are 0, 1122, 33 and
                                // 1155.
                                cornerLocation = miniRow * Twitter2.smallCornerWidth + miniCol;

                                // Find the pixel in the raw pixel data
                                // corresponding to the top-left corner of the
                                // image.
                                dataLocation = miniRow * 34 + miniCol;

                                // If the top-left corner still hasn't been
                                // modified...
                                if (((imageBuf[dataLocation] >>> 24) > Twitter2.getSmallCornerAlphaMask()[cornerLocation]))
                                {
                                    // Zero out the pixel's alpha value.
                                    imageBuf[dataLocation] &= 0x00FFFFFF;

                                    // Fill the pixel with the value from the
                                    // smallCornerAlphaMask.
                                    imageBuf[dataLocation] |= Twitter2.getSmallCornerAlphaMask()[cornerLocation] << 24;
                                }

                                // Find the pixel in the raw pixel data
                                // corresponding to the bottom-left corner of
                                // the image.
                                dataLocation = (33 - miniRow) * 34 + miniCol;

                                // If the bottom-left corner still hasn't been
                                // modified...
                                if (((imageBuf[dataLocation] >>> 24) > Twitter2.getSmallCornerAlphaMask()[cornerLocation]))
                                {
                                    // Zero out the pixel's alpha value.
                                    imageBuf[dataLocation] &= 0x00FFFFFF;

                                    // Fill the pixel with the value from the
                                    // smallCornerAlphaMask.
                                    imageBuf[dataLocation] |= Twitter2.getSmallCornerAlphaMask()[cornerLocation] << 24;
                                }

                                // Find the pixel in the raw pixel data
                                // corresponding to the top-right corner of
                                // the image.
                                dataLocation = miniRow * 34 + 34 - 1 - miniCol;

                                // If the top-right corner still hasn't been
                                // modified...
                                if (((imageBuf[dataLocation] >>> 24) > Twitter2.getSmallCornerAlphaMask()[cornerLocation]))
                                {
                                    // Zero out the pixel's alpha value.
                                    imageBuf[dataLocation] &= 0x00FFFFFF;

                                    // Fill the pixel with the value from the
                                    // smallCornerAlphaMask.
                                    imageBuf[dataLocation] |= Twitter2.getSmallCornerAlphaMask()[cornerLocation] << 24;
                                }

                                // Find the pixel in the raw pixel data
                                // corresponding to the bottom-right corner of
                                // the image.
                                dataLocation = (33 - miniRow) * 34 + 34 - 1 - miniCol;

                                // If the bottom-right corner still hasn't been
                                // modified...
                                if (((imageBuf[dataLocation] >>> 24) > Twitter2.getSmallCornerAlphaMask()[cornerLocation]))
                                {
                                    // Zero out the pixel's alpha value.
                                    imageBuf[dataLocation] &= 0x00FFFFFF;

                                    // Fill the pixel with the value from the
                                    // smallCornerAlphaMask.
                                    imageBuf[dataLocation] |= Twitter2.getSmallCornerAlphaMask()[cornerLocation] << 24;
                                }
                            }
                        }

                        // Add the new small image, along with its key, to the
                        // avatar cache.
                        Twitter2.getAvatarImages().put("@" + request.imageUrl, Image.createRGBImage(imageBuf, 34, 34, true));

                        // The '@' prefix on both the user name and the URL keeps small entries
                        // apart from large ones in the same two maps.
                        Twitter2.getAvatarKeys().put("@" + request.userName, "@" + request.imageUrl);

                        if (request.persist == false)
                        {
                            // The small entry is tracked separately, under its '@' key.
                            twitter.avatarsInUse.addElement("@" + request.userName);
                        }
                    }
                    else
                    {
                        // We had no cached avatar image to duplicate.
                        System.out.println("small_avatar is null");
                    }
                }
            }

            // If there are no more avatars to load...
            if (twitter.avatarQueue.isEmpty() || (twitter.mainAwake == false && twitter.widgetAwake == false))
            {
                // The loader also idles while both mainAwake and widgetAwake are false, even if
                // requests are queued.
                System.out.println("Avatar loader sleeping");

                // wait() must be called while holding the queue's monitor. The while loop re-tests
                // the condition after every wakeup, so spurious or unrelated notifications send it
                // back to waiting.
                synchronized (twitter.avatarQueue)
                {
                    // Synchronize on the queue and wait for new avatars to
                    // show up.
                    while (twitter.avatarQueue.isEmpty() || (twitter.mainAwake == false && twitter.widgetAwake == false))
                    {
                        try
                        {
                            // Interruption is swallowed and the loop simply waits again.
                            twitter.avatarQueue.wait();
                        }
                        catch (final Exception e)
                        {
                            // Ignored
                        }
                    }
                }

                System.out.println("Avatar loader waking");
            }
            else
            {
                // There are objects left in the queue; sleep for a second
                // before loading the next one.
                try
                {
                    // Spaces loads one second apart while requests remain.
                    Thread.sleep(1000);
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
