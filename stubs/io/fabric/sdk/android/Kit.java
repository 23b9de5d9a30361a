// Stand-in for Fabric (io.fabric.sdk:fabric), which no registry serves here: only the members the
// app calls. A kit is a value handed to Fabric.with; it does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
