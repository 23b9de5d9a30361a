/*
 * Interface with no members; SsidSource takes one as its provider.
 */
package com.app.comroads.comroads.domain.ssid;

public interface SsidProvider {
}
