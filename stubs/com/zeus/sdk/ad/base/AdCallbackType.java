// Stand-in for the Zeus ad SDK's callback types.
package com.zeus.sdk.ad.base;

public enum AdCallbackType {
    ON_REWARD,
    ON_REWARD_FAILED,
    ERROR_AD
}
