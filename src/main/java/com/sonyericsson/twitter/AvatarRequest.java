/*
 * Carries one avatar load request, which the loader thread reads once it takes the request off the
 * queue.
 */
package com.sonyericsson.twitter;

public final class AvatarRequest
{
    public String imageUrl;
    public String userName;
    /**
     * When false, the loaded avatar names are added to the in-use list.
     */
    public boolean persist;
    public boolean includeSmall;

    public AvatarRequest(final String userNameArg, final String imageUrlArg, final boolean persistArg, final boolean includeSmallArg)
    {
        this.imageUrl = imageUrlArg;
        this.userName = userNameArg;
        this.persist = persistArg;
        this.includeSmall = includeSmallArg;
    }

}
