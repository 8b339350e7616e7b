/*
 * Loads classes on demand and first rebuilds any class file that is missing or older than its
 * source. loadClass returns a class this loader already defined, or else asks compileClass.
 * compileClass tries each entry of the compilers array in turn, recompiling when needed with
 * standard output and error captured, then reads the resulting class file and defines it. Names
 * still unresolved go to the system loader. The nrOptions nodes "vl" and "vc" turn on messages for
 * loading and compiling, and commandName prefixes every message. The constructors fill compilers
 * through initCompilers, which consults the NetRexxCompiler entry before the JavaCompiler entry.
 */
package net.altelix.abcoates.nr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

import net.altelix.abcoates.nr.compiler.CompilerSupport;
import net.altelix.abcoates.nr.compiler.ICompiler;
import net.altelix.abcoates.nr.compiler.JavaCompiler;
import net.altelix.abcoates.nr.compiler.NetRexxCompiler;

import netrexx.lang.Rexx;
import netrexx.lang.RexxIO;

/** nr.NRLoader is a ClassLoader extension for NetRexx that compiles source
  * and loads class files on demand.
  */
public class NRLoader extends ClassLoader {
    private static final Rexx ELLIPSIS =
            Rexx.toRexx(" ...");
    private static final Rexx SORRY_PREFIX =
            Rexx.toRexx("Sorry, ");
    private static final Rexx ZERO  = new Rexx(0);
    private static final Rexx ONE   = new Rexx(1);    
    private static final String SOURCE_FILE = "NRLoader.nrx";
    /**
     * Searched in index order by compileClass, so the first compiler that yields a loadable class
     * wins. It stays empty until initCompilers replaces it, and with no entries compileClass
     * always returns null.
     */
    public ICompiler[] compilers =
            new ICompiler[0];

    /**
     * Indexed Rexx whose "vc" and "vl" nodes hold the verbose flags; a node never set reads as the
     * false value given here, so both messages are off by default.
     */
    public Rexx nrOptions = new Rexx(false);

    /**
     * Prefixed to every progress and error message this loader prints.
     */
    public Rexx commandName = Rexx.toRexx("nr");
    
    /** Constructor.
      * @param nrOptions - option flags (vc, vl) set from the command line.
     */
    public NRLoader(Rexx nrOptions) {
        // Delegates with the default command name "nr".
        this(nrOptions, Rexx.toRexx("nr"));
        }
    
    /** Constructor.
      * @param nrOptions - option flags (vc, vl) set from the command line.
      * @param commandName - name with which this program was invoked.
      */
    public NRLoader(Rexx nrOptions, Rexx commandName) {
        super();
        this.commandName = commandName;
        this.nrOptions = nrOptions;
        // Must run after the fields are assigned; until it does, compilers is empty and nothing
        // can be compiled.
        initCompilers();
        return;
        }

    /** Load the requested class.  This method overrides the method in ClassLoader
      * and is the heart of the <code>nr.NRLoader</code> class.
      * @param name Class name.
      * @param resolve If <code>true</code>, then resolve the class.
      * @return The class (cannot be null).
      * @throws ClassNotFoundException if the class cannot be loaded.
      */
    public Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        // Printed before the cache check, so the message appears for every request, including
        // classes already loaded.
        if (nrOptions.getnode(Rexx.toRexx("vl")).leaf.toboolean())
            RexxIO.Say(
                    commandName.OpCc(null, Rexx.toRexx(": loading "))
                    .OpCc(null, Rexx.toRexx(name)).OpCc(null, ELLIPSIS));
        
        // First, check if the class has already been loaded.
        Class c = findLoadedClass(name);
        // Returning the existing class matters because defineClass throws if the same name is
        // defined twice in one loader.
        if (c != null) return c;

        // Look for the class in the file system, and compile it if necessary.
        c = compileClass(name);
        // Names that compileClass skips or cannot produce, including every java.* and netrexx.*
        // class, are handed to the system class loader.
        if (c == null) c = findSystemClass(name);
            
        if (c == null) throw new ClassNotFoundException(
                Rexx.toString(SORRY_PREFIX.OpCc(null, commandName)
                    .OpCc(null, Rexx.toRexx(" could not load "))
                    .OpCc(null, Rexx.toRexx(name))));

        // Linking happens only when the caller asks for it.
        if (resolve) resolveClass(c);
        return c;
        }

    /** Loads a class from a file; the class is not resolved.
      * @param name Class name.
      * @param file The file from which the class will be loaded.
      * @return The class (cannot be null).
      * @throws FileNotFoundException if the file is not available.
      * @throws IOException if the file cannot be read.
      */
    protected Class loadClass(String name, File file)
            throws FileNotFoundException, IOException {
        // Reads the whole file into memory and passes the bytes to defineClass under the given
        // name, so the file must contain a class of exactly that name or defineClass rejects it.
        FileInputStream fis = null;
        ByteArrayOutputStream bout = null;
        byte[] buf = null;
        byte[] cb = null;

        // Check that the file exists.
        if (!CompilerSupport.isAvailable(file).toboolean())
            throw new FileNotFoundException(
                    Rexx.toString(Rexx.toRexx("File not found: ")
                        .OpCc(null, Rexx.toRexx(file.getAbsolutePath()))));

        // Copies in 4096-byte chunks: for a 10000-byte file, read returns 4096, 4096 and 1808 and
        // then -1, which ends the loop; a read of 0 bytes keeps looping and writes nothing.
        buf = new byte[4096];
        fis = new FileInputStream(file);
        bout = new ByteArrayOutputStream();
        int nb = 0;
        try {
            while ((new Rexx(nb = fis.read(buf))).OpGtEq(null, ZERO)) {
                bout.write(buf, 0, nb);
            }
        } finally {
            fis.close();
        }
        cb = bout.toByteArray();

        // Defines over the full array from offset 0; resolution is left to loadClass(String,
        // boolean).
        return defineClass(name, cb, 0, cb.length);
    }

    /** Compiles the named class if needed, then loads it.
      * @param name Class name.
      * @return The class, or <code>null</code> if it could not be found.
      */
    public Class compileClass(String name) {
        // Loads after compiling, without forcing recompilation.
        return compileClass(name, new Rexx(true), new Rexx(false));
        }
    
    /** Compiles the named class if needed, then loads it.
      * @param name Class name.
      * @param allowLoad If <code>allowLoad</code> is true, then compilation is effected and
      *                  the class is loaded.  Otherwise, compilation and/or recompilation is still
      *                  effected, but the class is not loaded at the end.
      * @return The class, or <code>null</code> if it was not loaded.
      */
    public Class compileClass(String name, Rexx allowLoad) {
        // Never forces recompilation; allowLoad is passed through unchanged.
        return compileClass(name, allowLoad, new Rexx(false));
        }

    /** Same as <code>compileClass(String, Rexx)</code> but will check the forceCompile flag, and if true,
      * will force recompilation, even if the class and source appear to be up to date.
      * @param name Class name.
      * @param allowLoad If <code>allowLoad</code> is true, then compilation is effected and
      *                  the class is loaded.  Otherwise, compilation and/or recompilation is still
      *                  effected, but the class is not loaded at the end.
      * @param forceCompile If <code>true</code>, then force compilation, even if the class
      *                     seems to be up to date.
      * @return The class, or <code>null</code> if it was not loaded.
      */
    public Class compileClass(String name, Rexx allowLoad, Rexx forceCompile) {
        File classFile = null;
        File sourceFile = null;
        int compilerIndex = 0;
        boolean systemClass = false;
        PrintStream outOriginal = null;
        PrintStream errOriginal = null;
        ByteArrayOutputStream compilerOut = null;
        ByteArrayOutputStream compilerErr = null;
        Class retval = null;
      
        Rexx lastCompiler = null;

        /* Classes in the java.* and netrexx.* packages are never compiled here.
         */
        systemClass = name.startsWith("java.");
        systemClass = systemClass | name.startsWith("netrexx.");
        // Returns null before any compiler is consulted, so classes in these packages always fall
        // through to findSystemClass in loadClass.
        if (!(new Rexx(systemClass)).OpNot(null)) return retval;
            
        // Index of the last compiler: with two compilers it is 1, so the loop visits 0 and 1; with
        // none it is -1 and the loop never runs.
        lastCompiler = (new Rexx(compilers.length)).OpSub(null, ONE);
        for (Rexx compilerIndexSigned = ZERO;
                compilerIndexSigned.OpLtEq(null, lastCompiler);
                compilerIndexSigned = compilerIndexSigned.OpAdd(null, ONE)) {
            compilerIndex = compilerIndexSigned.toint();
        
            // Both lookups are repeated for each compiler, so each compiler decides where its own
            // class and source files live.
            classFile = compilers[compilerIndex].findClass(Rexx.toRexx(name));
            sourceFile = compilers[compilerIndex].findSource(Rexx.toRexx(name));

            /* If the source file is newer than the class file, then recompile it.
               Also, recompile if forceCompile is explicitly set and the source
               file is available.
             */

            if ((isNewer(sourceFile, classFile))
                    .OpOr(null, (new Rexx(forceCompile.OpAnd(null, CompilerSupport.isAvailable(sourceFile)))))) {
                // Reached when the source is newer than the class file, or when forceCompile is
                // true and the source exists; for example, a source modified at 2000 and a class
                // at 1000 make isNewer true and trigger a rebuild.
                try {
                    // The current streams are saved before anything is redirected, so the finally
                    // block can always put them back.
                    outOriginal = System.out;
                    errOriginal = System.err;

                    // Without a source the compile step is skipped and only the class file is
                    // looked up again; deleting the old class file first means any class file
                    // found afterwards came from this compilation.
                    if (sourceFile != null) {
                        /* Try removing the existing class file.
                         */
                        if (CompilerSupport.isAvailable(classFile).toboolean()) classFile.delete();

                        // Printed before redirection, so this message still reaches the real
                        // console.
                        if (nrOptions.getnode(Rexx.toRexx("vc")).leaf.toboolean())
                            RexxIO.Say(
                                    commandName.OpCc(null, Rexx.toRexx(": compiling "))
                                    .OpCc(null, Rexx.toRexx(sourceFile.getAbsolutePath()))
                                    .OpCc(null, ELLIPSIS));
                        
                        compilerOut = new ByteArrayOutputStream();
                        compilerErr = new ByteArrayOutputStream();
                        // From here until the finally block, anything the compiler prints goes
                        // into the two buffers instead of the console.
                        System.setOut(new PrintStream(compilerOut));
                        System.setErr(new PrintStream(compilerErr));

                        compilers[compilerIndex].compile(sourceFile);
                    }

                    // Looked up again after compiling, because the earlier File may point at the
                    // deleted copy; the failure report below treats a null result as a failed
                    // compilation.
                    classFile = compilers[compilerIndex].findClass(Rexx.toRexx(name));
                    }
                catch(Exception e) {
                    // Any exception from the compiler counts as a failure and leaves nothing to
                    // load from this compiler.
                    classFile = null;
                    }
                finally {
                    // Restored on every path, including exceptions, so later output from the
                    // loaded program reaches the console again.
                    System.setOut(outOriginal);
                    System.setErr(errOriginal);

                    // Captured compiler output is shown only when "vc" is set and no class file
                    // resulted; otherwise it is discarded.
                    if (nrOptions.getnode(Rexx.toRexx("vc")).leaf
                            .OpAnd(null, new Rexx(classFile == null))) {
                        String sourceFilePath = sourceFile.getAbsolutePath();
                        
                        RexxIO.Say(
                                commandName.OpCc(null, Rexx.toRexx(": compilation failed: "))
                                .OpCc(null, Rexx.toRexx(sourceFilePath)));
                        
                        String compilerOutString = compilerOut.toString();
                        // Each buffer is echoed only if it holds at least one character, and each
                        // appears under its own heading.
                        if (compilerOutString != null
                                && (new Rexx(compilerOutString.length())).OpGtEq(null, ONE)) {
                            RexxIO.Say(
                                    commandName.OpCc(null, Rexx.toRexx(": compiler message follows (output):")));
                            RexxIO.Say(compilerOutString);
                            }
                        
                        String compilerErrString = compilerErr.toString();
                        if (compilerErrString != null
                                && (new Rexx(compilerErrString.length())).OpGtEq(null, ONE)) {
                            RexxIO.Say(
                                    commandName.OpCc(null, Rexx.toRexx(": compiler message follows (error):")));
                            RexxIO.Say(compilerErrString);
                            }
                        }
                    }
                }
            
            // Bypass class loading if not desired.
            if (allowLoad.OpNot(null))
                // don't load classes
                return null;

            // Reached only when allowLoad is true; when it is false the method returns null after
            // the first compiler, so later compilers are neither checked nor compiled. Load
            // failures are swallowed so the next compiler gets a chance.
            if (classFile != null) {
                try {
                    retval = loadClass(name, classFile);
                    }
                catch(Exception e) {
                    retval = null;
                    }
                }

            // The first compiler whose class file defines successfully ends the search.
            if (retval != null) return retval;
        }
        
        // Null when no compiler produced a loadable class.
        return retval;
        }

    /** Determine whether a source file is newer than its class file.
      * @param sourceFile - a source file.
      * @param classFile - the class file associated with <b>sourceFile</b>.
      * @return false if the sourceFile is not available, true if the classFile is not
      *         available, otherwise true if the sourceFile is newer than the classFile.
      */
    public static Rexx isNewer(File sourceFile, File classFile) {
        // For example, a source modified at 2000 ms and a class at 1000 ms give true, while equal
        // times give false, so a class built in the same millisecond counts as current.
        // A missing source is never newer, so a missing source never triggers compilation.
        if (CompilerSupport.isAvailable(sourceFile).OpNot(null))
            return new Rexx(false);
        
        // An existing source with no class file always triggers compilation.
        if (CompilerSupport.isAvailable(classFile).OpNot(null))
            return new Rexx(true);
        
        return new Rexx((new Rexx(sourceFile.lastModified()))
                .OpGt(null, new Rexx(classFile.lastModified())));
        }
    
    /** Initialize compilers.
      */
    public void initCompilers() {
        // The order of these entries is the search order in compileClass: for the same name, the
        // NetRexxCompiler entry's files are preferred over the JavaCompiler entry's.
        compilers = new ICompiler[2];
        compilers[0] = new NetRexxCompiler();
        compilers[1] = new JavaCompiler();
        }
    }
