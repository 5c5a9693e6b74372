/*
 * Offers one instance created on first use. isLoggedIn returns false, and every other method,
 * including the private success and error handlers, has an empty body.
 */
package com.alvelix.plugin.customize.facebook;

import android.app.Activity;
import android.content.Intent;

public class FBLoginMgr {
    private static FBLoginMgr instance = null;

    public static FBLoginMgr getInstance() {
        if (null == instance) {
            instance = new FBLoginMgr();
        }
        return instance;
    }

    public void onCreate(){

    }

    /**
     * Constant, so callers reading login state always see no user logged in.
     */
    public boolean isLoggedIn(){
        return false;
    }

    public void fbLogin(Activity activity) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    private void loginSuccess(){

    }

    private void loginError(){

    }

    public void getFbUserInfo(){

    }

    public void getFBFriendsInfo(){

    }
}
