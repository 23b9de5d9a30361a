// Stand-in for Firebase instance id (com.google.firebase:firebase-iid), which no registry serves
// here: only the members the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
