/*
 * Final onboarding screen, whose title and subtitle depend on whether a camera was added, as
 * carried by the did_add_camera intent extra. The done button records completion in analytics,
 * sets the onboarding-done preference and opens LoginRegisterActivity. The terms text comes from a
 * string resource, and its annotation spans with key link become clickable spans that open their
 * URL in a browser.
 */
package com.app.comroads.comroads.ui.screens.onBoarding;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterActivity;
import com.app.comroads.comroads.utils.Analytics;

public class OnBoardingAddCameraDoneActivity extends AppCompatActivity {

    /**
     * NEW_TASK with CLEAR_TASK replaces the existing task, so none of the earlier onboarding
     * screens remain to go back to.
     */
    public static void startWithCameraAdded(Activity parent) {
        Intent intent = new Intent(parent, OnBoardingAddCameraDoneActivity.class)
                .putExtra(KEY_DID_ADD_CAMERA, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        parent.startActivity(intent);
    }

    public static void startWithCameraNotAdded(Activity parent) {
        Intent intent = new Intent(parent, OnBoardingAddCameraDoneActivity.class)
                .putExtra(KEY_DID_ADD_CAMERA, false)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        parent.startActivity(intent);
    }

    private static final String KEY_DID_ADD_CAMERA = "did_add_camera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        setContentView(R.layout.activity_welcome_done);

        // A missing extra defaults to false, which selects the not-added texts.
        boolean didAddCamera = getIntent().getBooleanExtra(KEY_DID_ADD_CAMERA, false);

        TextView title = (TextView) findViewById(R.id.activity_welcome_titleTV);
        title.setText(didAddCamera ? R.string.you_are_great : R.string.no_worries);

        TextView subtitle = (TextView) findViewById(R.id.activity_welcome_subtitleTV);
        subtitle.setText(didAddCamera ? R.string.click_botton_start_drive : R.string.you_can_add_later);

        findViewById(R.id.activity_welcome_add_camera_doneTV).setOnClickListener(this::onDoneClicked);

        setupTermsText((TextView) findViewById(R.id.activity_welcome_add_camera_termsTV));
    }

    private void onDoneClicked(View view) {

        Analytics.getInstance().trackOnboardingCompleted();

        // Persists that onboarding is finished before moving on to login.
        AppPreferences.getInstance().setOnboardingDone(true);

        LoginRegisterActivity.start(this);
    }

    private void setupTermsText(TextView termsTextView) {
        termsTextView.setText(buildTermsText());
        // LinkMovementMethod is needed for the ClickableSpans to receive taps.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // A highlight color of 0 is fully transparent, so tapping a link shows no background
        // highlight.
        termsTextView.setHighlightColor(0);
        termsTextView.setLinkTextColor(ContextCompat.getColor(termsTextView.getContext(),
                R.color.link));
    }

    private SpannableString buildTermsText() {
        // getText keeps the resource's annotation tags as Annotation spans, which getSpans
        // collects from the whole text.
        final SpannedString text = (SpannedString) getText(R.string.fragment_register_eula_accept);
        final Annotation[] annotations = text.getSpans(0, text.length(), Annotation.class);
        // A SpannableString copy is needed because a SpannedString cannot take new spans.
        final SpannableString spannable = new SpannableString(text);
        Annotation linkAnnotation;
        // Each annotation with key link gets a clickable span over exactly its own range, using
        // the annotation's value as the URL; other keys are ignored.
        for (int i = 0; i < annotations.length; i++) {
            linkAnnotation = annotations[i];
            if (linkAnnotation.getKey().equals("link")) {
                spannable.setSpan(createLinkSpan(linkAnnotation.getValue()),
                        text.getSpanStart(linkAnnotation),
                        text.getSpanEnd(linkAnnotation),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    private ClickableSpan createLinkSpan(String url) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse(url);
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity checks that some app can open the URL. Without this check
                // startActivity would throw ActivityNotFoundException, so a toast is shown
                // instead.
                if (browseIntent.resolveActivity(widget.getContext().getPackageManager()) != null) {
                    Analytics.getInstance().trackTermsClick();
                    startActivity(browseIntent);
                } else {
                    Toast.makeText(widget.getContext(),
                            R.string.eula_no_browser,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the color set by setLinkTextColor but removes the default underline.
                ds.setUnderlineText(false);
            }
        };
    }
}
