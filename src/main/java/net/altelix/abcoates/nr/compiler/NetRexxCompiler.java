package net.altelix.abcoates.nr.compiler;

import COM.ibm.netrexx.process.NetRexxC;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;

import net.altelix.abcoates.nr.NRException;

import netrexx.lang.Rexx;
import netrexx.lang.RexxParse;

/**
 * Implements an interface to the NetRexx compiler.
 */
public class NetRexxCompiler implements ICompiler
{
	/** Parse template: file name stem, extension. */
	private final static char PARSE_TEMPLATE[] = {
		'\u0006',
		'\u0001',
		'\n',
		'\u0001',
		'\u0000',
		'\u0000'
	};
	private final static Rexx JAVA_EXTENSION = Rexx.toRexx(".java");
	private final static Rexx ONE = new Rexx(1);
	private final static Rexx SEPARATOR = Rexx.toRexx("\n  ");
	private final static Rexx EMPTY = Rexx.toRexx("");
	/** Parse template: prefix, class name, suffix. */
	private final static char MESSAGE_TEMPLATE[] = {
		'\u0006',
		'\u0000',
		'\u0006',
		'\u0002',
		'\n',
		'\u0001',
		'\u0001',
		'\u0000'
	};
	private final static String SOURCE_NAME =
	"NetRexxCompiler.nrx";
	/** The path to use to find class files. */
	public File[] searchPath = new File[0];
	/** Extra options for the compiler. */
	public Rexx[] compilerOptions = new Rexx[0];
	/** Classes being compiled because a file being compiled needs them. */
	private HashSet dependencies = new HashSet();
	/** Constant for the extension .nrx. */
	public final static Rexx EXTENSION = Rexx.toRexx(".nrx");
	/** Used to see if the class was successfully compiled. */
	public final static Rexx SUCCESSPREFIX = Rexx.toRexx(
	"Compilation of '");
	/** Used to see if the class was successfully compiled. */
	public final static Rexx SUCCESSSUFFIX = Rexx.toRexx("' successful");
	/** Used to tell if a class was not found to import. */
	public final static Rexx NOTFOUNDPREFIX = Rexx.toRexx(
	"+++ Error: The class '");
	/** Used to tell if a class was not found to import. */
	public final static Rexx NOTIMPORTEDSUFFIX = Rexx.toRexx(
	"' could not be found for import");
	/** Used to tell if a class was not found. */
	public final static Rexx NOTFOUNDSUFFIX = Rexx.toRexx(
	"' cannot be found");
	/**
	 * Constructor initializes the path and compiler options.
	 */
	public NetRexxCompiler()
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
		return CompilerSupport.findSource(className, NetRexxCompiler.EXTENSION,
		searchPath);
	}
	/**
	 * Uses COM.ibm.netrexx.process.NetRexxC to compile the described
	 * file.  Also, it recognizes certain error conditions and takes
	 * actions to correct them.  Namely, if it sees that a class is
	 * not found that the compiled class imports, it tries to find the
	 * source for the class and compile it, then compiles the given
	 * file again. <p>
	 *
	 * This method is very heavily dependent upon the message text
	 * printed by the NetRexxC compiler.
	 *
	 * @param	file  the file to compile
	 *
	 * @throws	NRException  if the compilation fails
	 */
	public void compile(File file) throws NRException
	{
		File classFile = null;
		Rexx errorMessage = null;
		PrintStream capturePrint = null;
		PrintStream originalOut = null;
		Rexx unknownClass = null;
		Rexx i = null;
		Rexx output = null;
		Rexx success = null;
		Rexx iCount = null;
		ByteArrayOutputStream bytesCaptured = null;
		Rexx[] fields = null;
		ArrayList added = new ArrayList();
		if (file == null)
		{
			throw new NRException(Rexx.toRexx(
				"NetRexxCompiler was given a null file to compile"));
		}
		Rexx fileName = Rexx.toRexx(file.getAbsolutePath());
		fields = new Rexx[] {null, NetRexxCompiler.EXTENSION};
		RexxParse.parse(fileName, PARSE_TEMPLATE, fields);
		Rexx javaName = fields[0].OpCc(null, NetRexxCompiler.JAVA_EXTENSION);
		File javaFile = new File(Rexx.toString(javaName));
		if (javaFile.exists())
		{
			// Remove any previously generated Java file.
			javaFile.delete();
		}
		// Build the options and compile.
		errorMessage = EMPTY;
		output = EMPTY;
		try
		{
			// Add the source to the options.
			String[] options = new String[compilerOptions.length+1];
			for (i = new Rexx(0);
			i.OpLtEq(null, new Rexx(compilerOptions.length).OpSub(null,
			ONE)); i = i.OpAdd(null, ONE))
			{
				options[i.toint()] = Rexx.toString(compilerOptions[i.toint()]);
			}
			options[compilerOptions.length] = Rexx.toString(fileName);
			// Send the compiler's output to an intermediary stream.
			bytesCaptured = new ByteArrayOutputStream();
			capturePrint = new PrintStream(bytesCaptured);
			originalOut = System.out;
			System.setOut(capturePrint);
			// Start the compiler.
			NetRexxC.main2(options);
		}
		catch (Exception e)
		{
			errorMessage = Rexx.toRexx("NetRexxCompiler was unable to" +
				" compile the following file:").OpCcblank(null, SEPARATOR).OpCc(
				null, Rexx.toRexx(file.getAbsolutePath())).OpCcblank(null,
				Rexx.toRexx("\nDetails follow:\n")).OpCc(null,
				Rexx.toRexx(e.getMessage()));
		}
		finally
		{
			// Entry point after the attempted compile.

			// Retrieve the compiler's output.
			System.setOut(originalOut);
			try
			{
				capturePrint.flush();
				capturePrint.close();
				output = Rexx.toRexx(bytesCaptured.toString());
				System.out.write(bytesCaptured.toByteArray());
			}
			catch (Exception e)
			{
			}
		}
		if (output.OpNotEq(null, NetRexxCompiler.EMPTY))
		{
			// Output string is not empty.  Try to deal with classes which were
			// not imported or could not be found.
			try
			{
				success = new Rexx(0);
				iCount = new Rexx(0);
				BufferedReader outLines = new BufferedReader(new StringReader(
						Rexx.toString(output))
						);
				try
				{
					while (true)
					{
						String nextLine = outLines.readLine();
						if (nextLine == null)
						{
							break;
						}
						Rexx nextText = Rexx.toRexx(nextLine);
						unknownClass = EMPTY;
						if (nextText.pos(NetRexxCompiler.SUCCESSSUFFIX).OpGtEq(null,
								NetRexxCompiler.ONE))
						{
							// Compilation was successful.
							fields = new Rexx[] {NetRexxCompiler.SUCCESSPREFIX, null,
								NetRexxCompiler.SUCCESSSUFFIX};
							RexxParse.parse(nextText,
								NetRexxCompiler.MESSAGE_TEMPLATE, fields);
							if (fields[1].OpNotEq(null,
								NetRexxCompiler.EMPTY))
							{
								// Exit the loop.
								success = ONE;
								output = EMPTY;
								break;
							}
						}
						if (nextText.pos(
							NetRexxCompiler.NOTIMPORTEDSUFFIX).OpGtEq(null,
							NetRexxCompiler.ONE))
						{
							// A class was not found for import somewhere.
							fields = new Rexx[] {NetRexxCompiler.NOTFOUNDPREFIX, null,
								NetRexxCompiler.NOTIMPORTEDSUFFIX};
							RexxParse.parse(nextText,
								NetRexxCompiler.MESSAGE_TEMPLATE, fields);
							unknownClass = fields[1];
						}
						if ((new Rexx(unknownClass.OpEq(null,
								NetRexxCompiler.EMPTY)))
								.OpAnd(null, new Rexx(nextText.pos(
								NetRexxCompiler.NOTFOUNDSUFFIX).OpGtEq(null,
								NetRexxCompiler.ONE)))
						)
						{
							fields = new Rexx[] {NetRexxCompiler.NOTFOUNDPREFIX, null,
								NetRexxCompiler.NOTFOUNDSUFFIX};
							RexxParse.parse(nextText,
								NetRexxCompiler.MESSAGE_TEMPLATE, fields);
							unknownClass = fields[1];
						}
						// A class already being compiled for this file is not compiled again:
						// the compiler still cannot find it, and another try would never end.
						if (unknownClass.OpNotEq(null, NetRexxCompiler.EMPTY)
							&& dependencies.add(Rexx.toString(unknownClass)))
						{
							added.add(Rexx.toString(unknownClass));
							// Find the class's source and try to compile it.
							try
							{
								compile(findSource(unknownClass));
								// If the source is found the code reaches here.
								iCount = iCount.OpAdd(null, NetRexxCompiler.ONE);
							}
							catch (Exception e)
							{
								// Class source not found (or recursion failed); its message is kept.
								errorMessage = Rexx.toRexx(String.valueOf(e.getMessage()));
								throw new NRException(errorMessage);
							}
						}
					}
				}
				catch (Exception e)
				{
				}
				if ((new Rexx(success.OpNot(null))).OpAnd(null, new Rexx(iCount.OpGtEq(
					null, NetRexxCompiler.ONE))))
				{
					// Try again to compile the original file.
					compile(file);
					// The code will reach here once the compile succeeds.
					output = EMPTY;
				}
			}
			catch (Exception e)
			{
				// A failed retry leaves output set, so it is reported below.
			}
			dependencies.removeAll(added);
		}
		if (output.OpNotEq(null, EMPTY))
		{
			// NetRexx failed to get it right even with our help.
			if (errorMessage.OpEq(null, EMPTY))
			{
				errorMessage = Rexx.toRexx("NetRexxCompiler failed to compile the" +
					" following file:").OpCcblank(null, SEPARATOR).OpCc(null,
					Rexx.toRexx(file.getAbsolutePath())).OpCcblank(null,
					Rexx.toRexx("\nDetails follow:\n")).OpCc(null, output);
			}
			throw new NRException(errorMessage);
		}
		// Compile succeeded.  Make sure there's a class.
		classFile = CompilerSupport.findClass(file, NetRexxCompiler.EXTENSION);
		if (classFile == null)
		{
			throw new NRException(Rexx.toRexx("NetRexxCompiler failed to" +
				" compile the following file:").OpCcblank(null, SEPARATOR)
				.OpCc(null, Rexx.toRexx(file.getAbsolutePath())).OpCcblank(null,
				Rexx.toRexx("\nReason unknown.")));
		}
		return;
	}
	/**
	 * Calls the static method CompilerSupport.readPathProperty()
	 * with the netrexx.path property.
	 */
	protected void initPath()
	{
		searchPath = CompilerSupport.readPathProperty(Rexx.toRexx(
		"netrexx.path"));
	}
	/**
	 * Sets the compilerOptions field.  The default implementation
	 * just sets it to an array of length 1 holding the -sourcedir
	 * option.
	 */
	protected void initOptions()
	{
		compilerOptions = new Rexx[1];
		compilerOptions[0] = Rexx.toRexx("-sourcedir");
	}
}
