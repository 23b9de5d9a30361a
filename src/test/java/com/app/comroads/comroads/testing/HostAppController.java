package com.app.comroads.comroads.testing;

import com.app.comroads.comroads.AppController;

/**
 * Host plumbing: the app as Robolectric starts it for every test (robolectric.properties names
 * it), with the AndroidKeyStore provider a device has in place before the app first reads its
 * preferences, which keep the password encrypted with a key from it, as the AWS SDK's Cognito
 * cache keeps its identity.
 */
public class HostAppController extends AppController {
    @Override
    public void onCreate() {
        AndroidKeyStoreHost.install();
        super.onCreate();
    }
}
