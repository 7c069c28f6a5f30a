package life.knowledge4.videotrimmer.a;

/**
 * Stand-in for the video trimmer's video listener, which no registry here serves. The app
 * implements none of its callbacks, so it declares none.
 */
public interface a_2 {
}
