/*
 * Rating prompt whose show() decides from two preference keys whether to appear at all. Every call
 * bumps a counter, and a rated flag is set once the user submits a non-zero rating. The Rate
 * button opens either the store page or a mail composer, depending on the stars, and then closes.
 * Later only closes the dialog and writes nothing.
 */
package com.myapplication.customComponents;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.myapplication.R;

/**
 * Asks for a rating. show() counts its calls in the preferences: the first skipCalls calls show
 * nothing, then it shows once every interval calls, and never again once the user has rated. A
 * rating of at least goodRating opens the app's store page, a lower one an e-mail to feedbackMail.
 */
public class RaterDialog extends Dialog {

    static final String CALLS = "rater_calls", RATED = "rater_rated";

    private final SharedPreferences pref;
    private final int skipCalls, interval, goodRating;
    private final String feedbackMail;

    public RaterDialog(Context context, SharedPreferences pref, int skipCalls, int interval, int goodRating,
                       String feedbackMail) {
        super(context);
        this.pref = pref;
        this.skipCalls = skipCalls;
        this.interval = interval;
        this.goodRating = goodRating;
        this.feedbackMail = feedbackMail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.rate_title);
        setContentView(R.layout.rater_dialog);
        final RatingBar ratingBar = findViewById(R.id.ratingBar);
        findViewById(R.id.buttonLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.buttonRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero stars counts as no answer: the dialog stays open and nothing is stored.
                if (ratingBar.getRating() == 0) return;
                // The flag is stored before leaving the app, so the dialog stays hidden from then
                // on whether or not the next page opens.
                pref.edit().putBoolean(RATED, true).apply();
                if (ratingBar.getRating() >= goodRating) openStorePage();
                else sendFeedbackMail();
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        // calls is the count before this call; the counter is stored incremented even when the
        // dialog is then held back.
        int calls = pref.getInt(CALLS, 0);
        pref.edit().putInt(CALLS, calls + 1).apply();
        // Example with skipCalls 3 and interval 5: counts 0 to 2 show nothing, then counts 3, 8,
        // 13 and so on show the dialog, until RATED is true.
        if (pref.getBoolean(RATED, false) || calls < skipCalls || (calls - skipCalls) % interval != 0) return;
        super.show();
    }

    private void openStorePage() {
        String id = getContext().getPackageName();
        try {
            // The store app's own scheme is tried first; when no activity handles it, the web
            // address of the same listing is opened instead.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    private void sendFeedbackMail() {
        // The address is feedbackMail exactly as given, and the subject is the app's name.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackMail));
        intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));
        getContext().startActivity(intent);
    }
}
