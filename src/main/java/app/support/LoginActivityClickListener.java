/*
 * Forwards every click to LoginActivity's static method ˊ, passing the activity given at
 * construction, whichever view was clicked.
 */
package app.support;

import android.view.View;

import com.paypal.android.sdk.payments.LoginActivity;

public final class LoginActivityClickListener implements View.OnClickListener
{
  private LoginActivity activity;

  public LoginActivityClickListener(LoginActivity loginActivity)
  {
    activity = loginActivity;
  }

  @Override
  public final void onClick(View view)
  {
    LoginActivity.ˊ(activity);
  }
}
