/*
 * Wraps the javac compiler behind the ICompiler interface. The constructor fills the search path
 * from the java.class.path property and then sets the option list; subclasses may override
 * initPath and initOptions to change either. The finders pass that path to CompilerSupport.
 * compile hands the options plus the source's absolute path to Main, then treats the build as done
 * only if a .class file exists beside the source; otherwise it throws NRException.
 */
package net.altelix.abcoates.nr.compiler;

import java.io.File;

import net.altelix.abcoates.nr.NRException;

import netrexx.lang.Rexx;

import sun.tools.javac.Main;

/**
 * Encapsulates the Java compiler.  Uses sun.tools.javac.Main.
 */
public class JavaCompiler implements ICompiler
{
	private final static Rexx ONE = new Rexx(1);
	/**
	 * Newline plus two spaces, so the file path sits indented on its own line in error messages.
	 */
	private final static Rexx SEPARATOR = Rexx.toRexx("\n  ");
	private final static String SOURCE_NAME =
	"JavaCompiler.nrx";
	/** The path to use to find java files. */
	public File[] searchPath = new File[0];
	/** Extra options for the compiler. */
	public Rexx[] compilerOptions = new Rexx[0];
	/** Constant for the extension .java. */
	public final static Rexx EXTENSION = Rexx.toRexx(".java");
	/**
	 * Constructor initializes the path and compiler options.
	 */
	public JavaCompiler()
	{
		initPath();
		initOptions();
	}
	/**
	 * Implemented to conform to the interface.  Just uses static
	 * method of CompilerSupport.
	 *
	 * @param	className  package.class-style name of the class for which
	 * to search
	 *
	 * @return	the corresponding File object, or null if it can't be found
	 */
	public File findClass(Rexx className)
	{
		return CompilerSupport.findClass(className, searchPath);
	}
	/**
	 * Implemented to conform to the interface.  Just uses static
	 * method of CompilerSupport.
	 *
	 * @param	className  package.class-style name of the class for which
	 * to search
	 *
	 * @return	the corresponding File object, or null if it can't be found
	 */
	public File findSource(Rexx className)
	{
		return CompilerSupport.findSource(className, JavaCompiler.EXTENSION,
		searchPath);
	}
	/**
	 * Uses sun.tools.javac.Main to compile the described file.
	 *
	 * @param	file  the file to compile
	 *
	 * @throws	NRException  if the compilation fails
	 */
	public void compile(File file) throws NRException
	{
		File classFile = null;
		boolean compiled = false;
		if (file == null)
		{
			throw new NRException(Rexx.toRexx(
				"JavaCompiler was given a null file to compile"));
		}
		try
		{
			// Add the source to the options.
			String[] options = new String[compilerOptions.length+1];
			// Runs from 0 to length-1; with no options the bound is -1, so the loop is skipped and
			// the array holds only the file path, e.g. {"-g"} becomes {"-g", "/src/A.java"}.
			for (Rexx i = new Rexx(0);
			i.OpLtEq(null, new Rexx(compilerOptions.length).OpSub(null,
			ONE)); i = i.OpAdd(null, ONE))
			{
				options[i.toint()] = Rexx.toString(compilerOptions[i.toint()]);
			}
			options[compilerOptions.length] = file.getAbsolutePath();
			Main mainObject = new Main(
				System.out, null);
			// An exception thrown here becomes the "unable to compile" error; a false result, or
			// no class file, fails the check below.
			compiled = mainObject.compile(options);
		}
		catch (Exception e)
		{
			throw new NRException(Rexx.toRexx(
				"JavaCompiler was unable to compile the following file:")
				.OpCcblank(null, SEPARATOR).OpCc(null,
				Rexx.toRexx(file.getAbsolutePath())).OpCcblank(null,
				Rexx.toRexx("\nDetails follow:\n")).OpCc(null,
				Rexx.toRexx(e.getMessage())));
		}
		// Make sure the compile succeeded and there's a class; an older class file from an
		// earlier build does not count when this compile failed.
		classFile = CompilerSupport.findClass(file, JavaCompiler.EXTENSION);
		// The ".java" suffix is cut off and ".class" appended, so /src/A.java is looked up as
		// /src/A.class; null means that file does not exist.
		if (classFile == null || !compiled)
		{
			throw new NRException(Rexx.toRexx("JavaCompiler failed to" +
				" compile the following file:").OpCcblank(null, SEPARATOR)
				.OpCc(null, Rexx.toRexx(file.getAbsolutePath())).OpCcblank(null,
				Rexx.toRexx("\nReason unknown.")));
		}
		return;
	}
	/**
	 * Calls the static method CompilerSupport.readPathProperty()
	 * with the java.class.path property.
	 */
	protected void initPath()
	{
		// Only existing directories are kept; if the property is unset the path is empty and both
		// finders return null.
		searchPath = CompilerSupport.readPathProperty(Rexx.toRexx(
		"java.class.path"));
	}
	/**
	 * Sets the compilerOptions field.  The default implementation
	 * just sets it to an array of length 0.
	 */
	protected void initOptions()
	{
		compilerOptions = new Rexx[0];
	}
}
