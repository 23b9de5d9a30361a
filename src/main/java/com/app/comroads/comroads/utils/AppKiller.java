/*
 * Closes the app by launching an empty activity in a fresh, cleared task, which then finishes
 * itself.
 */
package com.app.comroads.comroads.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AppKiller extends AppCompatActivity {

  public static void killApp(Context context) {
    Intent intent = new Intent(context, com.app.comroads.comroads.utils.AppKiller.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // From API M, finishAffinity also closes the other activities in this task; earlier versions
    // finish only this one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      finishAffinity();
    } else {
      finish();
    }
  }
}
