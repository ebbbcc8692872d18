/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package sg.com.dordabex.locum;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="sg.com.dordabex.locum.permission.C2D_MESSAGE";
    }
}
