/*
 * Builds the home screen at creation: each entry of the string array becomes a button in the
 * dashboard_buttons layout, and clicking a button starts the activity of that name in this app's
 * package. The lookup follows super.onCreate, so that layout must hold dashboard_buttons by then,
 * or addView fails on null.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The app's home screen: one button per screen named in R.array.activity_000_classes, labelled
 * with its title, opening that screen.
 */
public class Dashboard_000 extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = findViewById(R.id.dashboard_buttons);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            // An entry "X" becomes the package name plus ".X". The button's label comes from
            // ActivityTitles at the same index i, so both must list the screens in the same order.
            final String className = getPackageName() + "." + classNames[i];
            Button button = new Button(this);
            button.setText(ActivityTitles.get(this, i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the class's name is given, so a screen that is absent from a build
                    // fails only when its button is clicked.
                    startActivity(new Intent().setClassName(Dashboard_000.this, className));
                }
            });
            buttons.addView(button);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }
}
