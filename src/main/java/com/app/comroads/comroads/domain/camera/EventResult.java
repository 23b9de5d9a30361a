/*
 * Empty marker implemented by the result values of these flows and repositories.
 */
package com.app.comroads.comroads.domain.camera;

public interface EventResult {
}
