/*
 * Stand-in for a string helper under the name the screen calls: appends three strings to the
 * builder and returns its text.
 */
package androidx.constraintlayout.solver;

public class a_2 {
    public static String c(StringBuilder builder, String first, String second, String third) {
        return builder.append(first).append(second).append(third).toString();
    }
}
