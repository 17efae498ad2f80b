/*
 * Lists the transitions between segments, each carrying a user-selectable flag and a premium flag
 * fixed by its constructor, and converts them to and from the SDK proxy's transition enum. All
 * fifteen values map by name in both directions, so a round trip keeps the value, and PASS_THROUGH
 * is the fallback for null or unmatched input. The three fade-style values use the no-argument
 * constructor and so are never user-selectable.
 */
package com.altarel.IMP.realtimes;

import com.altarel.realtimes.sdksupport.RealTimesTransitionProxy;

import app.media4.AppConfigHolder;

/**
 * Represents the transition between one segment and the next
 *
 */
public enum RealTimesTransition
{
    ALPHA_FADE_IN,
    ALPHA_FADE_OUT,
    PASS_THROUGH,
    BLEND(false),
    SWIPE(false),
    BAR_SWIPE(true),
    SQUARES(true),
    FLASH(true),
    CUT(false),
    ACTION(true),
    HEARTS(true),
    PARTY(true),
    MEMORIES(true),
    COMIC(true),
    BIRTHDAY(true);

    /**
     * Assigned only by the two constructors, so each value's flags stay fixed for the run.
     */
    private boolean mIsUserSelectable;
    private boolean mIsPremium;

    /**
     * Used by ALPHA_FADE_IN, ALPHA_FADE_OUT and PASS_THROUGH, which are therefore neither
     * user-selectable nor premium.
     */
    RealTimesTransition()
    {
        mIsUserSelectable = false;
        mIsPremium = false;
    }

    /**
     * Every value built here is user-selectable; BLEND, SWIPE and CUT pass false and so can never
     * report isPremiumUnlocked as true.
     */
    RealTimesTransition(boolean premium)
    {
        mIsUserSelectable = true;
        mIsPremium = premium;
    }

    /**
     * Five themed values count as celebratory, and all of them carry the premium flag.
     */
    public boolean isCelebratory()
    {
        return (this == PARTY || this == HEARTS || this == BIRTHDAY || this == MEMORIES || this == COMIC);
    }

    /**
     * True only when the value is premium-flagged and the app config reports premium restriction;
     * for example BLEND is false whatever the config, while HEARTS follows the config.
     */
    public boolean isPremiumUnlocked()
    {
        return mIsPremium && AppConfigHolder.getAppConfig().isPremiumRestricted();
    }

    /**
     * Exactly the three values built with the no-argument constructor, so a fade transition is
     * never user-selectable.
     */
    public boolean isFadeTransition()
    {
        return (this == ALPHA_FADE_IN || this == ALPHA_FADE_OUT || this == PASS_THROUGH);
    }

    public boolean isUserSelectable()
    {
        return mIsUserSelectable;
    }

    /**
     * Returns a new proxy on each call; the default branch is only reachable through PASS_THROUGH,
     * since every other value has its own case.
     */
    public RealTimesTransitionProxy toProxy()
    {
        switch (this) {
            case BLEND:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BLEND);
            case SWIPE:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SWIPE);
            case BAR_SWIPE:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BAR_SWIPE);
            case CUT:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.CUT);
            case ACTION:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ACTION);
            case ALPHA_FADE_IN:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_IN);
            case ALPHA_FADE_OUT:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_OUT);
            case HEARTS:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.HEARTS);
            case PARTY:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.PARTY);
            case MEMORIES:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.MEMORIES);
            case COMIC:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.COMIC);
            case BIRTHDAY:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BIRTHDAY);
            case FLASH:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.FLASH);
            case SQUARES:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SQUARES);

            case PASS_THROUGH:
            default:
                return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.PASS_THROUGH);
        }
    }

    /**
     * A null proxy and any proxy value not listed give PASS_THROUGH, so the result is never null.
     */
    public static RealTimesTransition fromProxy(RealTimesTransitionProxy proxy)
    {
        if (proxy == null) {
            return RealTimesTransition.PASS_THROUGH;
        }

        switch (proxy.getValue()) {

            case BLEND:
                return RealTimesTransition.BLEND;
            case SWIPE:
                return RealTimesTransition.SWIPE;
            case BAR_SWIPE:
                return RealTimesTransition.BAR_SWIPE;
            case CUT:
                return RealTimesTransition.CUT;
            case ACTION:
                return RealTimesTransition.ACTION;

            case ALPHA_FADE_IN:
                return RealTimesTransition.ALPHA_FADE_IN;
            case ALPHA_FADE_OUT:
                return RealTimesTransition.ALPHA_FADE_OUT;

            case HEARTS:
                return RealTimesTransition.HEARTS;

            case PARTY:
                return RealTimesTransition.PARTY;

            case MEMORIES:
                return RealTimesTransition.MEMORIES;

            case COMIC:
                return RealTimesTransition.COMIC;

            case BIRTHDAY:
                return RealTimesTransition.BIRTHDAY;

            case FLASH:
                return RealTimesTransition.FLASH;

            case SQUARES:
                return RealTimesTransition.SQUARES;

            case PASS_THROUGH:
            default:
                return RealTimesTransition.PASS_THROUGH;
        }
    }
}
