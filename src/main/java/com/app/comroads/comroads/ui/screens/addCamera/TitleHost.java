/*
 * Lets fragments set the host's title text and its gravity.
 */
package com.app.comroads.comroads.ui.screens.addCamera;

public interface TitleHost {
    void setTitle(String title);
    void setTitleGravity(String title, int gravity);
}
