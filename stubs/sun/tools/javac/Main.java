/*
 * Stand-in for the old JDK compiler class sun.tools.javac.Main, which left the JDK with version 9.
 * It hands the arguments to the JDK's own compiler (javax.tools) and writes its messages to the
 * stream given at construction. Without a -d option, the class file lands beside its source.
 */
package sun.tools.javac;

import java.io.OutputStream;

import javax.tools.ToolProvider;

public class Main {
    private final OutputStream out;

    public Main(OutputStream out, String program) {
        this.out = out;
        }

    /** Returns true when the compile succeeded. */
    public boolean compile(String[] args) {
        return ToolProvider.getSystemJavaCompiler().run(null, out, out, args) == 0;
        }
    }
