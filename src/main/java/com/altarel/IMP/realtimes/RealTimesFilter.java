/*
 * Converts the app's photo filter values to and from the SDK proxy's filter enum, one new proxy
 * object per conversion. Eleven values map by name in both directions, while LIVELY, LIVELY_WARM,
 * LIVELY_FRESH and ORIGINAL all become the proxy's ORIGINAL, so a round trip through toProxy and
 * then fromProxy turns any of the three LIVELY values into ORIGINAL.
 */
package com.altarel.IMP.realtimes;

import com.altarel.realtimes.sdksupport.RealTimesFilterProxy;

/**
 * RealTimes photo filters
 *
 */
public enum RealTimesFilter
{
    ORIGINAL,
    LIVELY,
    LIVELY_WARM,
    LIVELY_FRESH,
    INSTANT,
    VIBRANT,
    NOSTALGIA,
    POSTER,
    AVANTGARDE,
    NIGHT_FALL,
    NOIR,
    SEPIA,
    BLACK_AND_WHITE,
    AZURE,
    SURREAL;

    /**
     * Builds a new proxy on every call, so callers must compare proxies by value and never by
     * reference.
     */
    public RealTimesFilterProxy toProxy()
    {
        switch (this) {

            case SEPIA:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.SEPIA);
            case BLACK_AND_WHITE:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.BLACK_AND_WHITE);
            case AZURE:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.AZURE);
            case SURREAL:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.SURREAL);
            case AVANTGARDE:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.AVANTGARDE);
            case POSTER:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.POSTER);
            case NIGHT_FALL:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.NIGHT_FALL);
            case NOIR:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.NOIR);

            case VIBRANT:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.VIBRANT);
            case NOSTALGIA:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.NOSTALGIA);

            case INSTANT:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.INSTANT);

            // The three LIVELY values have no proxy counterpart in this switch, so they share
            // ORIGINAL with the default branch and their difference is lost.
            case LIVELY:
            case LIVELY_FRESH:
            case LIVELY_WARM:
            case ORIGINAL:
            default:
                return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.ORIGINAL);
        }
    }

    /**
     * A null proxy and any proxy value not listed below both give ORIGINAL, so the result is never
     * null.
     */
    public static RealTimesFilter fromProxy(RealTimesFilterProxy proxy)
    {
        if (proxy == null) {
            return RealTimesFilter.ORIGINAL;
        }

        switch (proxy.getValue()) {
            case SEPIA:
                return RealTimesFilter.SEPIA;
            case BLACK_AND_WHITE:
                return RealTimesFilter.BLACK_AND_WHITE;
            case AZURE:
                return RealTimesFilter.AZURE;
            case SURREAL:
                return RealTimesFilter.SURREAL;
            case AVANTGARDE:
                return RealTimesFilter.AVANTGARDE;
            case POSTER:
                return RealTimesFilter.POSTER;
            case NIGHT_FALL:
                return RealTimesFilter.NIGHT_FALL;

            // VIBRANT, NOIR, NOSTALGIA and INSTANT round-trip exactly, while no proxy value ever
            // yields a LIVELY filter.
            case VIBRANT:
                return RealTimesFilter.VIBRANT;
            case NOIR:
                return RealTimesFilter.NOIR;
            case NOSTALGIA:
                return RealTimesFilter.NOSTALGIA;
            case INSTANT:
                return RealTimesFilter.INSTANT;

            case ORIGINAL:
            default:
                return RealTimesFilter.ORIGINAL;
        }
    }
}
