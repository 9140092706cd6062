// Stand-in for the rate-app pop-up library: RateAppPopUp, a working replacement. A dialog with a
// header (title in the header colours), a 5-star rating bar and the buttons Rate, Later and
// No thanks; each button closes the dialog and calls its listener. Rate first opens the app's
// store page when the stars given reach the rating restriction. showAfter(n) shows the dialog
// once it has been asked n times (counted in the pop-up's own preferences file).
package com.appaspect.rateapp.ratinglibrary;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RateAppPopUp {

    private static final String PREF_NAME = "RateAppPopUp";
    private static final String KEY_ASKED = "asked_count";

    private final Context context;
    private String title = "";
    private int headerBackgroundColor;
    private int headerTextColor;
    private int ratingRestriction;
    private RateAppListener rateAppListener;
    private LaterListener laterListener;
    private NoThanksListener noThanksListener;

    // The second argument is accepted for the library's signature and not used.
    public RateAppPopUp(Context context, String unused) {
        this.context = context;
    }

    public RateAppPopUp setTitle(String title) {
        this.title = title;
        return this;
    }

    public RateAppPopUp setHeader_Background_Color(int color) {
        this.headerBackgroundColor = color;
        return this;
    }

    public RateAppPopUp setHeader_Text_Color(int color) {
        this.headerTextColor = color;
        return this;
    }

    // The theme number is accepted and ignored: the dialog takes the context's theme.
    public RateAppPopUp setTheme(int theme) {
        return this;
    }

    public RateAppPopUp setRatingRestriction(int stars) {
        this.ratingRestriction = stars;
        return this;
    }

    public void setRateAppListener(RateAppListener listener) {
        this.rateAppListener = listener;
    }

    public void setLaterListener(LaterListener listener) {
        this.laterListener = listener;
    }

    public void setNoThanksListener(NoThanksListener listener) {
        this.noThanksListener = listener;
    }

    /** Counts this call and shows the dialog once it has been asked n times (showAfter(1): at once). */
    public void showAfter(int n) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int asked = prefs.getInt(KEY_ASKED, 0) + 1;
        prefs.edit().putInt(KEY_ASKED, asked).apply();
        if (asked >= n) {
            show();
        }
    }

    private void show() {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());

        TextView header = new TextView(context);
        header.setText(title);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        header.setBackgroundColor(headerBackgroundColor);
        header.setTextColor(headerTextColor);
        header.setPadding(pad, pad, pad, pad);

        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        LinearLayout body = new LinearLayout(context);
        body.setPadding(pad, pad, pad, pad);
        body.addView(ratingBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(context)
                .setCustomTitle(header)
                .setView(body)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ratingBar.getRating() >= ratingRestriction) {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + context.getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                // no store app on this device
                            }
                        }
                        if (rateAppListener != null) {
                            rateAppListener.onRateApp();
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (laterListener != null) {
                            laterListener.onLater();
                        }
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (noThanksListener != null) {
                            noThanksListener.onNoThanks();
                        }
                    }
                })
                .show();
    }
}
