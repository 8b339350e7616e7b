/*
 * Stand-in for the NetRexx runtime's console output, written for this project: Say prints a line
 * on System.out as it stands at the moment of the call.
 */
package netrexx.lang;

public class RexxIO {
    public static void Say(Rexx line) {
        Say(Rexx.toString(line));
        }

    public static void Say(String line) {
        System.out.println(line);
        }
    }
