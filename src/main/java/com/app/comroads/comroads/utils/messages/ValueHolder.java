/*
 * Immutable message bundling a name, a tag and a CameraType, all fixed at construction and read
 * back through plain getters.
 */
package com.app.comroads.comroads.utils.messages;

import com.app.comroads.comroads.camera.dashcam.CameraType;

public class ValueHolder {

    private final String name;
    private final String tag;
    private final CameraType info;

    public ValueHolder(final String name, final String tag, final CameraType info) {
        this.name = name;
        this.tag = tag;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public CameraType getInfo() {
        return info;
    }
}
