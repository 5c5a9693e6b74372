/*
 * Exposes a lazily created shared purchase helper with two callback interfaces, but every method
 * body is empty or returns false. As a result no callback is ever invoked, nothing is bought,
 * consumed or restored, and isSub always reports no subscription.
 */
package com.alvelix.plugin.customize.iap;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class IAPUtils {
    private static IAPUtils instance = null;
    /**
     * Callback shape for buyItem, taking a boxed Boolean for success.
     */
    public interface OnIAPAction {
        public void OnComplete(Boolean isSucc);
    }
    /**
     * Callback shape for restore, receiving a list of strings.
     */
    public interface OnRestore {
        public void OnComplete(ArrayList<String> array);
    }

    public static IAPUtils getInstance(){
        if(instance == null){
            instance = new IAPUtils();
        }
        return instance;
    }
    private boolean consumeIAP(String itemName,String token){
        return false;
    }
    public void init(Context context,final JSONObject useData){
    }
    public void buyItem(Activity activity, String productId, OnIAPAction callback){
    }
    public void queryInfo(boolean b) {
    }
    public boolean isSub(){
        return false;
    }
    public void restore(OnRestore callback){
    }
}
