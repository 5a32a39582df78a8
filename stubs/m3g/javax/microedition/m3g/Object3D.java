/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves: only the classes
 * and members that the built game calls. It holds the object graph; it renders and decodes nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** This object when its user ID matches, else null; groups search their children too. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /** A shallow copy that keeps the user ID. */
    public Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
