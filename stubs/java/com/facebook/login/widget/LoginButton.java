// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a click signs in at once
// as this install's user, whose numeric id is made once and kept in SharedPreferences.
package com.facebook.login.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import java.security.SecureRandom;

public class LoginButton extends Button {

    private static final String PREFS = "com.facebook.login";
    private static final String KEY_USER_ID = "user_id";

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setText("Accedi con Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessToken token = new AccessToken(userId());
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    private String userId() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null) {
            id = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString(KEY_USER_ID, id).commit();
        }
        return id;
    }

    /**
     * The CallbackManager is ignored and the callback is called straight from the click, whereas
     * in the SDK the result comes through the manager's onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
