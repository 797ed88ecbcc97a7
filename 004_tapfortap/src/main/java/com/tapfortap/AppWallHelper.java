/*
 * Reports back-button dismissals of the app wall page to AppWall's listener.
 */
package com.tapfortap;

public class AppWallHelper extends DefaultWebActivityHelper {
    private static final String TAG = "com.tapfortap.AppWallHelper";

    @Override
    public boolean onBackPressed() {
        AppWall.onBackPressed();
        return false;
    }
}
