/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package nl.pelmetro.uwchef;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="nl.pelmetro.uwchef.permission.C2D_MESSAGE";
    }
}
