package com.music.HarinderSamraSongs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content view through setupContentView, applies the
 * colours and loads ads when isAdsEnabled says so; subclasses override the steps they need.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupContentView();

        // -1 for both means no colour was given, so the theme's colours are kept.
        applyColors(-1, -1);

        if (isAdsEnabled()) {
            loadAds();
        }
    }

    protected abstract void setupContentView();

    protected void applyColors(int backgroundColor, int foregroundColor) {
    }

    protected boolean isAdsEnabled() {
        return false;
    }

    public void loadAds() {
    }

    protected abstract String getActivityTitle();

    protected abstract String getActivityClassPrefix();

    public abstract String[] getActivityClassNames();

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
