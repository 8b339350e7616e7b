/*
 * Command-line launcher: it reads verbose options, loads a named class through NRLoader, which
 * rebuilds stale class files on the way, and calls that class's static main with the remaining
 * arguments. main reads leading options of the form -v followed by c and/or l into the nrOptions
 * nodes "vc" and "vl", then takes the next argument as the class name. run finds main through
 * getMain, invokes it, and turns failures into printed messages and a -1 result. When the invoked
 * code throws, its message is split by a parse template, and the JVM type signatures in it are
 * made readable by decodeSignature and decodeSignatureChar. Every message starts with commandName.
 */
package net.altelix.abcoates.nr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import netrexx.lang.Rexx;
import netrexx.lang.RexxIO;
import netrexx.lang.RexxParse;

/** The <code>nr.nr</code> class runs a NetRexx class by compiling source
  * files, updating class files, and loading the class using a custom class file
  * loader.
  */
public class nr {
    private static final Rexx ONE = new Rexx(1);
    private static final Rexx THREE = new Rexx(3);

    private static final Rexx V_CHAR = new Rexx('v');
    private static final Rexx C_CHAR = new Rexx('c');
    private static final Rexx L_CHAR = new Rexx('l');
    
    /** The prefix for "sorry" message.
      */
    private static final Rexx SORRY_PREFIX =
            Rexx.toRexx("Sorry, ");
    /** The "Class:" label used by various messages.
      */
    private static final Rexx CLASS_LABEL =
            Rexx.toRexx("Class: ");
    /** The colon character.
      */
    private static final Rexx COLON =
            new Rexx(':');
    
    /** The message template with which to parse a message from the
      * getMessage method of the exception thrown by an invocation mismatch.
     */
    private static final char[] MESSAGE_TEMPLATE = {
        2, 9, 58, 32,
        109, 101, 116, 104, 111, 100, 32,
        10,
        1,
        0,
        2, 1, 40, 10,
        1,
        1, 2, 1,
        41, 10,
        1,
        2, 2,
        10,
        32,
        110, 111, 116, 32, 102, 111, 117, 110, 100, 
        10,
        1,
        3,
        0
        };
    /** The double quote character
     */
    private static final Rexx QUOTE =
            new Rexx('"');
    /** The open parenthesis constant.
     */
    private static final Rexx OPEN_PAREN =
            new Rexx('(');
    /** The close parenthesis constant.
     */
    private static final Rexx CLOSE_PAREN =
            new Rexx(')');
    /** The string 'returns ' (note the trailing blank).
     */
    private static final Rexx RETURNS_TEXT =
            Rexx.toRexx("returns ");
    /** The string " again." (note the leading blank).
     */
    private static final Rexx AGAIN_TEXT =
            Rexx.toRexx(" again.");
    /** The greeting for the usage message.
     */
    private static final Rexx USAGE_PREFIX =
            Rexx.toRexx("Usage: ");
    /** A Rexx empty string for comparing with signature.
     */
    private static final Rexx EMPTY =
            Rexx.toRexx("");
    /** The separator for display of parameter types.
     */
    private static final Rexx SEPARATOR =
            Rexx.toRexx(", ");
    /**
     * The position of the letter after "-" in an option or after 'L' in a signature, and the
     * length of "L;" that decodeSignature subtracts to measure the class name between them.
     */
    private static final Rexx TWO = new Rexx(2);
    /**
     * This and the following letters are the primitive and void descriptor characters matched by
     * decodeSignatureChar.
     */
    private static final Rexx SIG_Z = new Rexx('Z');
    private static final Rexx SIG_B = new Rexx('B');
    private static final Rexx SIG_S = new Rexx('S');
    private static final Rexx SIG_I = new Rexx('I');
    private static final Rexx SIG_J = new Rexx('J');
    private static final Rexx SIG_C = new Rexx('C');
    private static final Rexx SIG_F = new Rexx('F');
    private static final Rexx SIG_D = new Rexx('D');
    private static final Rexx SIG_V = new Rexx('V');
    
    private static final String SOURCE_FILE = "nr.nrx";
    /**
      * Flag value: do not load the class.
      */
    public static final Rexx DoNotLoad = new Rexx(false);
    /**
      * Flag value: force recompilation of the class.
      */
    public static final Rexx ForceCompile = new Rexx(true);
    /**
      * The name with which this program was initiated.
      */
    public Rexx commandName = Rexx.toRexx("nr");
    
    /** Option flags (vc, vl) set from the command line.
      */
    public Rexx nrOptions = new Rexx(false);
    
    /** The object that loads class
      */
    private NRLoader loader = null;

    /** Main method for nr class.
      * @param args options, then the class name, then the arguments for that class.
      */
    public static void main(String[] args) {
        nr launcher;
        Rexx option = null;
        Rexx ii = null, LastArg = null, ij = null;
        Class targetClass = null;
        Throwable e = null;
        String[] argv = null;
        
        // The new instance carries the default command name "nr" and an options value in which
        // both flags read false.
        launcher = new nr();
        
        // No parameters is an error.
        if (new Rexx(args.length).OpLt(null, ONE)) {
            // With no arguments at all, only the usage text is printed.
            usage(launcher.commandName);
            return;
            }

        // Scan for options.
        for (ii = new Rexx(0); 
                ii.OpLt(null, new Rexx(args.length))
                    && args[ii.toint()].startsWith("-");
                ii = ii.OpAdd(null,  ONE)) {
            // Scanning stops at the first argument not starting with '-', so options must come
            // before the class name, and ii ends as the index of that name.
            option = Rexx.toRexx(args[ii.toint()]);
            /* If the length of the option is less than 3 or
                 if the second character is not v, then exit with usage().
               */
             
            if (! ((new Rexx(option.length()
                        .OpGtEq(null, THREE))
                    .OpAnd(null, (new Rexx(option
                        .substr(TWO, ONE)
                        .OpEq(null, V_CHAR))
                            ))
                        ))) {
                // Positions are 1-based: "-vc" has length 3 and 'v' as character 2, so it passes,
                // while "-v" or "-xc" end here with the usage text.
                usage(launcher.commandName);
                return;
            }
        
            // For each char after the 2nd char, allowing only l and c, set associated option.
            LastArg = option.length();
            // Letters from position 3 onward are accepted in any order and may repeat: "-vlc" sets
            // both flags, and "-vlx" prints usage at the 'x' after 'l' has already been set.
            for (ij = THREE; ij.OpLtEq(null, LastArg); ij = ij.OpAdd(null, ONE)) {
                Rexx optionChar = option.substr(ij, ONE);
                if (optionChar.OpEq(null, C_CHAR))
                    launcher.nrOptions.getnode(Rexx.toRexx("vc")).leaf = new Rexx(true);
                else if (optionChar.OpEq(null, L_CHAR))
                    launcher.nrOptions.getnode(Rexx.toRexx("vl")).leaf = new Rexx(true);
                else {
                    usage(launcher.commandName);
                    return;
                  }
                }
            }

        // Options without a class name are an error.
        if (ii.OpGtEq(null, new Rexx(args.length))) {
            // Reached when every argument started with '-', as with a lone "-vc", leaving ii past
            // the end.
            usage(launcher.commandName);
            return;
            }

        argv = args;
        e = null;
        /* Create the loader and load the class in a try block.
           Finally, report a failure.
           */
        try {
            // The loader is built only after option parsing, so it sees the final flag values.
            launcher.loader = new NRLoader(launcher.nrOptions);
            // Goes through ClassLoader.loadClass(String), which calls the overridden two-argument
            // loadClass without resolving.
            targetClass = launcher.loader.loadClass(argv[ii.toint()]);
            }
        catch(Throwable ee) {
            e = ee;
            targetClass = null;
            }
        finally {
            // Any failure, whether thrown or a null result, prints the class name, plus the
            // exception type and message if one was caught, and main then ends without running
            // anything.
            if (targetClass==null) {
                RexxIO.Say(
                        SORRY_PREFIX.OpCc(null, launcher.commandName)
                        .OpCc(null, Rexx.toRexx(" could not load the requested class.")));
                RexxIO.Say(
                        CLASS_LABEL.OpCc(null, Rexx.toRexx(argv[ii.toint()])));
                if (e!=null) {
                    RexxIO.Say(
                            Rexx.toRexx("Details: ")
                            .OpCc(null, Rexx.toRexx(e.getClass().getName()))
                            .OpCc(null, COLON));
                    RexxIO.Say(e.getMessage());
                    }
                return;
                }
            }

        /* At this point, the requested class has been loaded.
           Build an array of method parameters and invoke the "main" method.
           */
        argv = new String[(new Rexx(args.length)
                .OpSub(null, ii).OpSub(null, ONE)).toint()];

        /* LastArg is used in the for statement.  It is the index of the last
           command line argument.
         */
        LastArg = new Rexx(args.length).OpSub(null, ONE);
        
        // Copies the arguments after the class name: for "-vc", "Foo", "a", "b", ii is 1, argv
        // gets 4 - 1 - 1 = 2 slots, and ij runs from 2 to 3, copying "a" and "b".
        Rexx iargv = new Rexx(0);
        for (ij = ii.OpAdd(null, ONE).OpPlus(null);
                ij.OpLtEq(null, LastArg);
                ij = ij.OpAdd(null, ONE)) {
            argv[iargv.toint()] = args[ij.toint()];
            iargv = iargv.OpAdd(null, ONE);
            }

        // run prints its own failure messages, so nothing further is reported here.
        launcher.run(targetClass, argv);
        }

    /**
     * Looks up main(String[]) declared directly on the target class, at any access level; an
     * inherited main is not found, and the NoSuchMethodException reaches the general handler in
     * run.
     */
    public Method getMain(Class targetClass) throws NoSuchMethodException {
        Class[] methodArgv = new Class[1];
        methodArgv[0] = String[].class;
        
        return targetClass.getDeclaredMethod("main", methodArgv);
        }

    /**
     * Invoke the "main" method of the specified class, passing arguments from the
     * command line.  A description of any problem is printed to the standard output.
     * @return 0 if the "main" method ran, -1 otherwise.
     */
    public Rexx run(Class targetClass, String[] argv) {
        // Set by the general catch, and for an exception other than NoSuchMethodError thrown by
        // main, so the finally block reports those failures; the API-change report for a
        // NoSuchMethodError is printed by its own branch.
        Throwable e = null;
        Rexx retVal = new Rexx(0);
        
        if (targetClass != null) {
            try {
                Method mainMethod = getMain(targetClass);
                if (mainMethod != null) {
                    // A null receiver is passed because main is invoked as a static method, and
                    // argv is wrapped in an Object array so it arrives as the single String[]
                    // parameter instead of being taken as the argument list.
                    mainMethod.invoke(null, new Object[] { argv });
                    return retVal;
                    }
                
                // else method missing
                return ONE.OpMinus(null);
                }
            catch (InvocationTargetException ite) {
                /* A NoSuchMethodError was thrown during the invocation; report it
                   as a changed method API.
                 */
                if (!(ite.getTargetException() instanceof NoSuchMethodError)) {
                    e = ite.getTargetException();
                    return ONE.OpMinus(null);
                    }
                String message = ite.getTargetException().getMessage();
                Rexx[] fields = new Rexx[4];
                // The target exception's message is split by the compiled parse template into four
                // slots, which the messages below use as class name, method name, parameter
                // signature and return signature.
                RexxParse.parse(Rexx.toRexx(message), MESSAGE_TEMPLATE, fields);
                Rexx targetClassName = fields[0];
                Rexx methodName = fields[1];
                Rexx parameterTypes = fields[2];
                Rexx returnType = fields[3];

                RexxIO.Say(
                        SORRY_PREFIX.OpCc(null, commandName)
                        .OpCc(null, Rexx.toRexx(" could not run the \"main\" method.")));
                RexxIO.Say(Rexx.toRexx("Details: The API for the class \"")
                        .OpCc(null, targetClassName).OpCc(null, QUOTE));
                RexxIO.Say("  has changed.  Please delete the class files");
                RexxIO.Say("  for any classes which use the following method:");
                RexxIO.Say(Rexx.toRexx("    class ").OpCc(null, targetClassName));
                // Signatures are turned into Java type names: a parameter signature
                // "[Ljava/lang/String;" prints as "java.lang.String[]" and a return signature "V"
                // as "void". OpCcblank puts a blank before "returns ".
                RexxIO.Say(
                        Rexx.toRexx("      method ").OpCc(null, methodName)
                        .OpCc(null, OPEN_PAREN).OpCc(null, decodeSignature(parameterTypes))
                        .OpCc(null, CLOSE_PAREN).OpCcblank(null, RETURNS_TEXT)
                        .OpCc(null, decodeSignature(returnType)));
                RexxIO.Say(Rexx.toRexx("  and then run ").OpCc(null, commandName)
                        .OpCc(null, AGAIN_TEXT));

                // -1, the same result as every other failure.
                retVal = ONE.OpMinus(null);
                }
            catch (Exception se) {
                // Covers lookup and reflection failures such as a missing main; the details are
                // printed in the finally block.
                e = se;
                retVal = ONE.OpMinus(null);
                }
            finally {
                if (e != null) {
                    RexxIO.Say(SORRY_PREFIX.OpCc(null, commandName)
                            .OpCc(null, Rexx.toRexx(" could not run the \"main\" method.")));
                    RexxIO.Say(CLASS_LABEL.OpCc(null, Rexx.toRexx(targetClass.getName())));
                    RexxIO.Say(Rexx.toRexx("Details: ")
                            .OpCc(null, Rexx.toRexx(e.getClass().getName()))
                            .OpCc(null, COLON));
                    RexxIO.Say(e.getMessage());
                  }
                }
            }
        else { retVal = ONE.OpMinus(null); }
        
        // 0 after main returns normally, -1 otherwise.
        return(retVal);
        }

    /**
     * Display usage for nr.nr.
     */
    public static void usage(Rexx commandName) {
        // Lists the option forms; main also accepts c and l in other orders or repeated after -v.
        RexxIO.Say(
                USAGE_PREFIX.OpCc(null, commandName)
                .OpCc(null, Rexx.toRexx(" [ <option> ] <classFile> [ <arg1> <arg2> ... ]")));
        RexxIO.Say("  where <option> is one of:");
        RexxIO.Say("    -vc:  print a message when compiling a source;");
        RexxIO.Say("    -vl:  print a message when loading a class;");            
        RexxIO.Say("    -vlc: equivalent to -vl and -vc options together.");
        }
    
    /**
     * Return a formatted string from a method parameter signature or return
     * type signature.  That is, if the signature string contains "[I", then
     * the return string will be "int[]".  If the signature string contains
     * "[Ljava/lang/String;", then the return string will be
     * "java.lang.String[]".  Several types are separated by ", ".
     * If signature is null, the empty string is returned.
     * @param signature - A JVM type signature.
     *        @return A human-readable type string.
     */
    private static Rexx decodeSignature(Rexx signature) {
        Rexx retVal = null;
        Rexx tail = null;
        Rexx indexRexx = null;
        
        /* null params causes an NPE
         */
        if (signature == null) { return (EMPTY); }
        
        retVal = EMPTY;
        tail = EMPTY;

        // Decode one signature element per pass.
        while (signature.OpNotEq(null, EMPTY)) {
            // A separator goes before each new element once something has been decoded, but not
            // while tail holds array suffixes, so they stay joined to their element type.
            if ((new Rexx(retVal.OpNotEq(null, EMPTY))
                        .OpAnd(null, new Rexx(tail.OpEq(null, EMPTY))))) {
                retVal = retVal.OpCc(null, SEPARATOR);
                }

            // Each '[' only adds an array suffix; the next element pass appends them after the
            // element type.
            if (signature.abbrev(new Rexx('[')).toboolean()) {
                tail = tail.OpCc(null, Rexx.toRexx("[]"));
                signature = signature.delstr(ONE, ONE);
                }
            else if (signature.abbrev(new Rexx('L')).toboolean()) {
                // The class name runs from position 2 to just before the ';': for
                // "Ljava/lang/String;" the ';' is at 18, so 16 characters, "java/lang/String", are
                // taken and the slashes become dots.
                indexRexx = signature.pos(new Rexx(';'), TWO);
                retVal = (retVal.OpCc(null, signature
                        .substr(TWO, indexRexx.OpSub(null, TWO))
                        .translate(new Rexx('.'), new Rexx('/'))).OpCc(null, tail));
                // Continues after the ';', so "Ljava/lang/String;I" leaves "I" for the next pass.
                signature = signature.substr(indexRexx.OpAdd(null, ONE));
                tail = EMPTY;
                }
            else {
                // Any other first character is taken as a single primitive letter and removed.
                retVal = ((retVal.OpCc(null, decodeSignatureChar(signature.left(ONE)))).OpCc(null, tail));
                signature = signature.delstr(ONE, ONE) ;
                tail = EMPTY;
                }
            }
        
        // Full trace: "[ILjava/lang/String;" gives "int[]" and then "int[], java.lang.String".
        return(retVal);
        }

    /**
     * Map a type signature character to a primitive type name.
     * @param c - Type signature character
     *        @return The type name.
     */
    private static Rexx decodeSignatureChar(Rexx c) {
        // Checks the nine primitive and void descriptor letters in turn.
        if (c.OpEq(null, SIG_Z))
            return Rexx.toRexx("boolean");
        if (c.OpEq(null, SIG_B))
            return Rexx.toRexx("byte");
        if (c.OpEq(null, SIG_S))
            return Rexx.toRexx("short");
        if (c.OpEq(null, SIG_I))
            return Rexx.toRexx("int");
        if (c.OpEq(null, SIG_J))
            return Rexx.toRexx("long");
        if (c.OpEq(null, SIG_C))
            return Rexx.toRexx("char");
        if (c.OpEq(null, SIG_F))
            return Rexx.toRexx("float");
        if (c.OpEq(null, SIG_D))
            return Rexx.toRexx("double");
        if (c.OpEq(null, SIG_V))
            return Rexx.toRexx("void");
        
        // Unknown letters print as '?' instead of failing.
        return new Rexx('?');
        }
    }
