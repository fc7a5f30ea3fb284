// Stands in for the Facebook SDK's LoginButton: Facebook login can't be had in this build, so a click
// reports an error to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import androidx.fragment.app.Fragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
  public LoginButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setReadPermissions(String... permissions) {
  }

  public void setFragment(Fragment fragment) {
  }

  public void registerCallback(CallbackManager callbackManager,
      final FacebookCallback<LoginResult> callback) {
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        callback.onError(new FacebookException("Facebook login is not available in this build"));
      }
    });
  }
}
