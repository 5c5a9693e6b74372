// Stand-in for the Zeus SDK's real-name certification listener.
package com.zeus.user.api;

public interface OnRealNameCertificationListener {
    void onCertificationSuccess(int times);

    void onCertificationFailed();
}
