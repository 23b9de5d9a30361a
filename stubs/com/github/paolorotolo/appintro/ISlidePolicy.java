// Stand-in for AppIntro 4.2.x (com.github.paolorotolo:appintro), which no registry serves here.
// Only the members the app calls.
package com.github.paolorotolo.appintro;

/** A slide that implements this keeps the user on it (no swipe, next or done) until its policy is respected. */
public interface ISlidePolicy {

    boolean isPolicyRespected();

    /** Called when the user tried to leave the slide forwards while the policy was not respected. */
    void onUserIllegallyRequestedNextPage();
}
