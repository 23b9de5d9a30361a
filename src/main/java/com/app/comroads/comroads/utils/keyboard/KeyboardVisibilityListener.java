/*
 * Callback contract for keyboard show and hide events; VisibilityChange carries whether the
 * keyboard is open, the new parent height and, as bottom, the height before the change, which the
 * animator uses as its start value.
 */
package com.app.comroads.comroads.utils.keyboard;

interface KeyboardVisibilityListener {

    void onKeyboardVisibilityChanged(final VisibilityChange visibilityChange);

    class VisibilityChange {

        private final boolean open;
        private final int height;
        private final int bottom;

        VisibilityChange(final boolean open, final int height, final int bottom) {
            this.open = open;
            this.height = height;
            this.bottom = bottom;
        }

        public int getHeight() {
            return height;
        }

        public int getBottom() {
            return bottom;
        }
    }
}
