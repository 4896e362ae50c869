/*
 * Both methods ignore their ver argument and always return fixed strings.
 */
package kha.prog.mikrotik;

public abstract class Constant {
    public static String getLog(String ver) {
        return "log";
    }

    public static String getBlock(String ver) {
        return "block";

    }
}
