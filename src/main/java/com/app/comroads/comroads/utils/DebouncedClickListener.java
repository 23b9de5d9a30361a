package com.app.comroads.comroads.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores multiple clicks registered in quick succession. The next click
 * will only be processed if it is registered more than {@link #debounceInterval} millis after the
 * previous one.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

  private final long debounceInterval = 600;
  private long lastClickTime = -1;

  @Override
  public void onClick(View v) {
    // uptimeMillis does not jump when the wall clock is changed.
    long clickTime = SystemClock.uptimeMillis();
    long previousClickTime = lastClickTime;
    long diff = clickTime - previousClickTime;
    lastClickTime = clickTime;

    // The first click always passes. Every click, even an ignored one, resets lastClickTime, so
    // taps 500 ms apart keep being dropped.
    if (previousClickTime == -1 || diff > debounceInterval) {
      onDebouncedClick(v);
    }
  }

  public abstract void onDebouncedClick(View v);
}
