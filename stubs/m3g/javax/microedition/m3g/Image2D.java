/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves: only the classes
 * and members that the built game calls. It holds the object graph; it renders and decodes nothing.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public Image2D(int format, Object image) {
    }
}
