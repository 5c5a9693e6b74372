// Stand-in for the Zeus ad SDK's ad types.
package com.zeus.sdk.ad.base;

public enum AdType {
    VIDEO,
    INTERSTITIAL_VIDEO,
    INTERSTITIAL,
    BANNER
}
