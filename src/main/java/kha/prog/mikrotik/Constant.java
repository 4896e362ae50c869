/*
 * Both methods ignore their address argument and always return fixed strings.
 */
package kha.prog.mikrotik;

public abstract class Constant {
    public static String getLog(String address) {
        return "log";
    }

    public static String getBlock(String address) {
        return "block";

    }
}
