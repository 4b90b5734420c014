/*
 * Settings screen that pages through a ConfigPagerAdapter built on the support fragment manager.
 * App.state.configOpen is true from onResume until onPause, so it tracks whether this screen is in
 * the foreground. showSecondPage moves the pager to page index 1.
 */
package com.braladex.taxi.activity;

import core.App;
import settings.ConfigPagerAdapter;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.braladex.taxi.R;

public class Config extends AppCompatActivity
{
    ViewPager viewPager;
    ConfigPagerAdapter pagerAdapter;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The action bar colour comes from the actionBarBackground resource, because this class
        // extends AppCompatActivity directly rather than BaseActivity.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarBackground)));

        setContentView(R.layout.settings);
        pagerAdapter = new ConfigPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.configPager);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onPause()
    {
        // The flag is cleared before super.onPause, while onResume sets it after super.onResume.
        App.state.configOpen = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        App.state.configOpen = true;
    }

    public void showSecondPage()
    {
        viewPager.setCurrentItem(1);
    }
}
