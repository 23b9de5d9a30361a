/*
 * File helpers: an Okio-based copy and a depth-first recursive delete.
 */
package com.app.comroads.comroads.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Utilities for working with files that are easier to deal with
 */
public final class FileUtils {

    public static boolean copyFile(File src, File dst) throws FileNotFoundException {
        // Both streams are closed by try-with-resources; an existing dst is overwritten.
        try ( okio.Source source = okio.Okio.source(src);
              okio.BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(dst))) {
            sink.writeAll(source);
        } catch (IOException e) {
            // Rethrows I/O failures without declaring IOException
            throw sneakyThrow(e);
        }

        // Returns true whenever nothing was thrown; failures surface as exceptions, never as
        // false.
        return true;
    }

    public static boolean deleteRecursively(File file) {
        boolean success = true;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                // Short-circuits: after the first failed delete no further children are tried and
                // the directory itself is kept, so the result is false.
                success = success && deleteRecursively(child);
            }
        }

        success = success && file.delete();

        return success;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception passes
        // through with no throws clause; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
