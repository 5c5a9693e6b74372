// Stand-in for the Zeus SDK's reward callback.
package com.zeus.core.api.base;

public interface OnRewardCallback {
    void onReward(String rewardMsg);
}
