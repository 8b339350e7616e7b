/*
 * Plain stand-in for the NetRexx translator, written for this project; it takes only a small subset
 * of NetRexx. The statements of a file become the static main(String[]) of a public class named
 * after the file, translated into Java and handed to the JDK's compiler (javax.tools), which
 * compiles against java.class.path. The subset:
 *   say term ...   prints one line; a term is a quoted string ('...' or "...", a doubled quote
 *                  standing for one) or the word arg (the arguments joined with blanks), and the
 *                  terms are joined with one blank;
 *   import name    needs a class of that name on the class path;
 *   -- ...         a comment; blank lines are skipped.
 * Anything else is reported on a "+++ Error: " line and no class is made. With -sourcedir the
 * class file goes beside the source, else into the current directory; no Java file is written.
 * Every message goes to System.out.
 */
package COM.ibm.netrexx.process;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

public class NetRexxC {
    /**
     * Translates and compiles the file named in args.
     * @return 0 when the class was made, 1 when not.
     */
    public static int main2(String[] args) throws IOException {
        boolean sourcedir = false;
        File file = null;
        for (String arg : args) {
            if (arg.equalsIgnoreCase("-sourcedir")) sourcedir = true;
            else file = new File(arg);
            }
        String className = file.getName().replaceFirst("\\.nrx$", "");
        StringBuilder body = new StringBuilder();
        boolean ok = true;
        int lineNumber = 0;
        for (String line : Files.readAllLines(file.toPath())) {
            lineNumber++;
            List<String> words = words(line);
            if (words.isEmpty()) continue;
            String keyword = words.get(0).toLowerCase();
            if (keyword.equals("say")) {
                StringBuilder terms = new StringBuilder("\"\"");
                for (int i = 1; i < words.size(); i++) {
                    String word = words.get(i);
                    if (i > 1) terms.append(" + \" \"");
                    if (word.equalsIgnoreCase("arg")) terms.append(" + String.join(\" \", args)");
                    else if (word.startsWith("'") || word.startsWith("\"")) {
                        terms.append(" + \"").append(word.substring(1).replace("\\", "\\\\")
                                .replace("\"", "\\\"")).append('"');
                        }
                    else {
                        System.out.println("+++ Error: line " + lineNumber + ": unknown term '"
                                + word + "' in: " + line.strip());
                        ok = false;
                        }
                    }
                body.append("        System.out.println(").append(terms).append(");\n");
                }
            else if (keyword.equals("import") && words.size() == 2) {
                if (!onClassPath(words.get(1))) {
                    System.out.println("+++ Error: The class '" + words.get(1)
                            + "' could not be found for import");
                    ok = false;
                    }
                }
            else {
                System.out.println("+++ Error: line " + lineNumber + ": unknown statement: "
                        + line.strip());
                ok = false;
                }
            }
        if (!ok) return 1;

        String java = "public class " + className + " {\n"
                + "    public static void main(String[] args) {\n" + body + "        }\n    }\n";
        JavaFileObject source = new SimpleJavaFileObject(
                URI.create("string:///" + className + ".java"), JavaFileObject.Kind.SOURCE) {
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return java;
                }
            };
        File directory = sourcedir ? file.getAbsoluteFile().getParentFile() : new File(".");
        PrintWriter out = new PrintWriter(System.out);
        boolean made = ToolProvider.getSystemJavaCompiler().getTask(out, null, null,
                List.of("-d", directory.getPath(), "-classpath", System.getProperty("java.class.path")),
                null, List.of(source)).call();
        out.flush();
        if (!made) return 1;
        System.out.println("Compilation of '" + file.getName() + "' successful");
        return 0;
        }

    /**
     * Splits a line into words and quoted strings, up to a "--" comment. A quoted string is kept
     * as its opening quote followed by its text, with doubled quotes made single.
     */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) i++;
            else if (line.startsWith("--", i)) break;
            else if (c == '\'' || c == '"') {
                StringBuilder text = new StringBuilder().append(c);
                for (i++; i < line.length(); i++) {
                    if (line.charAt(i) != c) text.append(line.charAt(i));
                    else if (line.startsWith("" + c + c, i)) text.append(line.charAt(i++));
                    else break;
                    }
                i++;
                words.add(text.toString());
                }
            else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))
                        && "'\"".indexOf(line.charAt(i)) < 0) i++;
                words.add(line.substring(start, i));
                }
            }
        return words;
        }

    /** Tells whether a class of this name is on java.class.path or in the JDK. */
    private static boolean onClassPath(String name) throws IOException {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
            }
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader())) {
            return loader.getResource(name.replace('.', '/') + ".class") != null;
            }
        }
    }
