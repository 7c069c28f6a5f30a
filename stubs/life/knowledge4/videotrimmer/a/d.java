package life.knowledge4.videotrimmer.a;

import android.net.Uri;

/**
 * Stand-in for the video trimmer's trim listener, which no registry here serves.
 */
public interface d {
    /** The trimmed file; called off the main thread. */
    void a(Uri uri);

    /** Trimming starts; called on the main thread. */
    void g();

    /** The Cancel button. */
    void h();

    /** The source can't be read or cut. */
    void i();
}
