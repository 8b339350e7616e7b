/*
 * Tests the nr launcher end to end by starting a child JVM on source files written into a per-test
 * temporary folder, and tests NRLoader and CompilerSupport directly in this JVM. Each test writes
 * sources first and then runs them, adjusting file times to decide whether a class counts as out
 * of date. The in-process tests temporarily point java.class.path, and netrexx.path when asked, at
 * the same folder and reset them afterwards. Assertions compare the merged standard output and
 * error text, so message wording and order are part of what is checked.
 */
package net.altelix.abcoates.nr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.altelix.abcoates.nr.compiler.CompilerSupport;
import net.altelix.abcoates.nr.compiler.JavaCompiler;

import netrexx.lang.Rexx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the launcher as a user does, and NRLoader as a caller does, on files in a temporary folder. */
public class NrTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; it is also the
     * class-path entry the child JVM searches, so class files compiled there can be loaded.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The program prints "Hello got " and then its arguments joined with commas; later tests
     * replace that prefix so they can tell whether the class was rebuilt.
     */
    private static final String HELLO =
            "public class Hello { public static void main(String[] a) {"
            + " System.out.println(\"Hello got \" + String.join(\",\", a)); } }";

    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Runs nr in a child JVM on target/classes and the temporary folder. */
    private String nr(String... args) throws Exception {
        return launch(null, args);
    }

    /** Runs nr as nr does, with the temporary folder as netrexx.path too. */
    private String nrOnNetRexxPath(String... args) throws Exception {
        return launch("-Dnetrexx.path=" + folder.getRoot().getPath(), args);
    }

    /**
     * Builds the command java -cp target/classes:folder net.altelix.abcoates.nr.nr followed by
     * args, and returns everything the child printed.
     */
    private String launch(String property, String... args) throws Exception {
        String dir = folder.getRoot().getPath();
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + dir,
                "net.altelix.abcoates.nr.nr"));
        // Index 3 is just before the main class name; JVM options placed after the class name
        // would reach nr as program arguments.
        if (property != null) command.add(3, property);
        command.addAll(Arrays.asList(args));
        // Merging standard error into the output lets the compiler messages and failure reports be
        // asserted in the same string.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /** Runs body with java.class.path, and netrexx.path when asked, set to the temporary folder. */
    private void withPaths(boolean netRexxPath, Runnable body) {
        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", folder.getRoot().getPath());
        if (netRexxPath) System.setProperty("netrexx.path", folder.getRoot().getPath());
        try {
            body.run();
        } finally {
            System.setProperty("java.class.path", classPath);
            // netrexx.path is cleared rather than restored to a saved value.
            System.clearProperty("netrexx.path");
        }
    }

    @Test
    public void javaSourceIsCompiledThenReusedThenRebuiltWhenChanged() throws Exception {
        File source = write("Hello.java", HELLO);
        // No Hello.class exists yet, so this first run compiles the source before running it;
        // arguments a and b print as "a,b".
        assertEquals("Hello got a,b\n", nr("Hello", "a", "b"));
        File classFile = new File(folder.getRoot(), "Hello.class");
        assertTrue(classFile.exists());

        // The class is now up to date, so -vc prints no compiling line and the output is only the
        // program's own line.
        assertEquals("Hello got c\n", nr("-vc", "Hello", "c"));

        write("Hello.java", HELLO.replace("Hello got", "Changed"));
        // Pushing the source two seconds past the class file makes it newer even where file times
        // are kept to the second.
        source.setLastModified(classFile.lastModified() + 2000);
        String out = nr("-vc", "Hello", "d");
        assertTrue(out, out.startsWith("nr: compiling " + source.getAbsolutePath() + " ...\n"));
        assertTrue(out, out.endsWith("Changed d\n"));
    }

    @Test
    public void verboseOptionsPrintLoadingAndCompilingAndCompilerMessages() throws Exception {
        File source = write("Hello.java", HELLO);
        // Hello.class is still absent here, so a compile happens, but -vl reports only the loading
        // step.
        String out = nr("-vl", "Hello");
        assertTrue(out, out.startsWith("nr: loading Hello ...\n"));
        assertFalse(out, out.contains("compiling"));

        // Deleting the class forces another compile, so -vlc shows the loading line first and the
        // compiling line after it.
        new File(folder.getRoot(), "Hello.class").delete();
        out = nr("-vlc", "Hello");
        assertTrue(out, out.startsWith("nr: loading Hello ...\nnr: compiling " + source.getAbsolutePath()));

        File bad = write("Bad.java", "public class Bad { void f( }");
        out = nr("-vc", "Bad");
        assertTrue(out, out.contains("nr: compilation failed: " + bad.getAbsolutePath()));
        // The compiler's own error line is passed through under -vc.
        assertTrue(out, out.contains("Bad.java:1: error:"));
        assertTrue(out, out.contains("Sorry, nr could not load the requested class.\nClass: Bad"));

        // Even with a Bad.class file present, compiling the broken source directly throws
        // NRException.
        write("Bad.class", "");
        assertThrows(NRException.class, () -> new JavaCompiler().compile(bad));
    }

    @Test
    public void badOptionsPrintTheUsage() throws Exception {
        PrintStream original = System.out;
        try {
            // Covers no arguments, an unknown option, an unknown letter after c or after v, and
            // options given with no class name.
            for (String[] args : new String[][] {{}, {"-x", "Hello"}, {"-xc", "Hello"}, {"-vx", "Hello"},
                    {"-vc"}}) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                System.setOut(new PrintStream(out));
                // main is called in this JVM with System.out captured, so each of these cases has
                // to print the usage and return.
                nr.main(args);
                assertTrue(Arrays.toString(args), out.toString().startsWith("Usage: nr [ <option> ]"));
            }
        } finally {
            System.setOut(original);
        }
    }

    @Test
    public void failuresAreReported() throws Exception {
        String out = nr("Nope");
        assertEquals("Sorry, nr could not load the requested class.\nClass: Nope\n"
                + "Details: java.lang.ClassNotFoundException:\nNope\n", out);

        write("NoMain.java", "public class NoMain { }");
        out = nr("NoMain");
        assertTrue(out, out.startsWith("Sorry, nr could not run the \"main\" method.\nClass: NoMain\n"
                + "Details: java.lang.NoSuchMethodException:"));

        write("Thrower.java", "public class Thrower { public static void main(String[] a) {"
                + " throw new NoSuchMethodError(\"Foo: method bar([ILjava/lang/String;)V not found\"); } }");
        out = nr("Thrower");
        assertTrue(out, out.contains("Details: The API for the class \"Foo\"\n"));
        assertTrue(out, out.contains("    class Foo\n      method bar(int[], java.lang.String) returns void\n"));

        write("Oops.java", "public class Oops { public static void main(String[] a) {"
                + " throw new IllegalStateException(); } }");
        // An exception with no message shows the word null on the details line.
        assertEquals("Sorry, nr could not run the \"main\" method.\nClass: Oops\n"
                + "Details: java.lang.IllegalStateException:\nnull\n", nr("Oops"));
    }

    @Test
    public void forceCompileRebuildsAnUpToDateClass() throws Exception {
        File source = write("Hello.java", HELLO);
        File classFile = new File(folder.getRoot(), "Hello.class");
        withPaths(false, () -> {
            assertEquals("Hello", new NRLoader(new Rexx(false)).compileClass("Hello").getName());
            // Giving the class file a time 60 seconds after the source makes it count as up to
            // date.
            long stamp = source.lastModified() + 60000;
            classFile.setLastModified(stamp);

            new NRLoader(new Rexx(false)).compileClass("Hello");
            // The time is unchanged, so a plain compileClass reused the existing class file.
            assertEquals(stamp, classFile.lastModified());

            // With nr.ForceCompile the up-to-date class is rebuilt anyway, which gives it a new
            // modification time.
            Class c = new NRLoader(new Rexx(false)).compileClass("Hello", new Rexx(true), nr.ForceCompile);
            assertEquals("Hello", c.getName());
            assertNotEquals(stamp, classFile.lastModified());
        });
    }

    @Test
    public void isNewerComparesSourceAndClassTimes() throws Exception {
        File source = write("A.java", "");
        File classFile = write("A.class", "");
        // A null source is never newer, and a missing class file always leaves the source newer.
        assertFalse(NRLoader.isNewer(null, classFile).toboolean());
        assertTrue(NRLoader.isNewer(source, new File(folder.getRoot(), "missing")).toboolean());
        // A difference of a single millisecond is enough to make the source newer; equal times are
        // not.
        classFile.setLastModified(1_700_000_000_000L);
        source.setLastModified(1_700_000_000_001L);
        assertTrue(NRLoader.isNewer(source, classFile).toboolean());
        source.setLastModified(1_700_000_000_000L);
        assertFalse(NRLoader.isNewer(source, classFile).toboolean());
    }

    @Test
    public void readPathKeepsExistingDirectoriesInOrder() throws Exception {
        File a = folder.newFolder("a");
        File b = folder.newFolder("b");
        File plain = write("plain", "");
        // The entries are b, a missing path, a plain file and a; only the existing directories b
        // and a remain, kept in path order.
        String path = b + ":" + new File(folder.getRoot(), "gone") + ":" + plain + ":" + a;
        assertEquals(Arrays.asList(b, a),
                Arrays.asList(CompilerSupport.readPath(Rexx.toRexx(path), Rexx.toRexx(":"))));
        // A property that is not set yields an empty array rather than null.
        assertEquals(0, CompilerSupport.readPathProperty(Rexx.toRexx("nr.test.unset")).length);
    }

    @Test
    public void netRexxSourceIsCompiledThenRebuiltWhenChanged() throws Exception {
        // The text after "--" is dropped by the translator, and arg prints the arguments joined
        // with blanks.
        File source = write("hello.nrx", "say 'Hello,' arg -- greet\n");
        assertEquals("Hello, a b\n", nrOnNetRexxPath("hello", "a", "b"));
        File classFile = new File(folder.getRoot(), "hello.class");
        assertTrue(classFile.exists());

        write("hello.nrx", "say 'Bye' arg\n");
        source.setLastModified(classFile.lastModified() + 2000);
        assertEquals("Bye c\n", nrOnNetRexxPath("hello", "c"));
    }

    @Test
    public void importedNetRexxClassIsCompiledFirst() throws Exception {
        // greeting.nrx has to be compiled first so that the import in hello.nrx finds greeting on
        // the class path; the greeting.class check confirms this.
        write("hello.nrx", "import greeting\nsay 'Hello,' arg\n");
        write("greeting.nrx", "say 'greetings'\n");
        assertEquals("Hello, a\n", nrOnNetRexxPath("hello", "a"));
        assertTrue(new File(folder.getRoot(), "greeting.class").exists());

        // The folder n is on netrexx.path but not on the child's class path.
        File elsewhere = folder.newFolder("n");
        write("n/hello.nrx", "import other\n");
        write("n/other.nrx", "say 'hi'\n");
        String out = launch("-Dnetrexx.path=" + elsewhere, "-vc", "hello");
        // Splitting into three pieces means the import error text appears exactly twice in the
        // output.
        assertEquals(out, 3, out.split("could not be found for import").length);
    }

    @Test
    public void netRexxCompileFailureIsShownWithVc() throws Exception {
        File source = write("bad.nrx", "frobnicate 3\n");
        String out = nrOnNetRexxPath("-vc", "bad");
        assertTrue(out, out.contains("nr: compilation failed: " + source.getAbsolutePath()));
        assertTrue(out, out.contains("+++ Error: line 1: unknown statement: frobnicate 3"));
        assertTrue(out, out.contains("Sorry, nr could not load the requested class.\nClass: bad"));
    }

    @Test
    public void doNotLoadCompilesWithoutLoading() throws Exception {
        write("hello.nrx", "say 'Hello'\n");
        // With nr.DoNotLoad, compileClass returns null, yet the class file is still written.
        withPaths(true, () -> assertNull(new NRLoader(new Rexx(false)).compileClass("hello", nr.DoNotLoad)));
        assertTrue(new File(folder.getRoot(), "hello.class").exists());
    }
}
