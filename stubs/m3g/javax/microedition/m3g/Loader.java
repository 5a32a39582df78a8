/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves: only the classes
 * and members that the built game calls. It holds the object graph; it renders and decodes nothing.
 */
package javax.microedition.m3g;

import java.io.IOException;

/** Decodes no M3G data: every load fails, as an unreadable file would. */
public final class Loader {
    public static Object3D[] load(String name) throws IOException {
        throw new IOException("no M3G decoder in this stand-in: " + name);
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        throw new IOException("no M3G decoder in this stand-in");
    }
}
