/*
 * Defines a callback contract reporting either a loaded full-screen ad or failure.
 */
package com.tapfortap;

class FullScreenAdPool {

    interface PoolListener {
        void onSuccess(FullScreenAd fullScreenAd);
        void onFail();
    }

    void loadInterstitial() {
    }

    void loadAppWall() {

    }
}
