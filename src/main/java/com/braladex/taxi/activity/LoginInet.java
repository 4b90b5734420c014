/*
 * Login screen that logs a warning on creation and leaves all other behaviour to
 * BaseLoginActivity.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.util.Log;

import ui.BaseLoginActivity;

public class LoginInet extends BaseLoginActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		Log.w("com.braladex.taxi.InetTaxiLogin", "Create InetTaxiLogin");
        super.onCreate(savedInstanceState);
    }

}
