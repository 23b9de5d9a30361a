/*
 * Plays a shutter sound from one MediaPlayer that is created on first use and shared across calls.
 * releasePlayer frees it, and the next playShutter builds a new one; if creation fails, nothing
 * plays.
 */
package com.app.comroads.comroads.utils;

import android.media.MediaPlayer;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.R;

public class ShutterSound {

  private static MediaPlayer player;

  public static void playShutter() {
    if (player == null) {
      player = MediaPlayer.create(AppController.getInstance(), R.raw.camera_shutter);
      if (player != null) {
        player.setVolume(0.2f, 0.2f);
      }
    }
    if (player != null) {
      player.start();
    }
  }

  public static void releasePlayer() {
    if (player != null) {
      player.stop();
      player.release();
      player = null;
    }
  }
}
