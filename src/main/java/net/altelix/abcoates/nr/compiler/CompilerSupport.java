package net.altelix.abcoates.nr.compiler;

import java.io.File;
import java.util.Vector;

import netrexx.lang.Rexx;
import netrexx.lang.RexxParse;

/**
 * Static class which provides various methods which are useful for
 * compilers.  These methods should be useful for any compiler.
 */
public class CompilerSupport
{
	private final static Rexx EMPTY = Rexx.toRexx("");
	/** Parse template: first path entry, separator, rest of the path. */
	private final static char PATH_TEMPLATE[] = {
		'\u0006',
		'\u0001',
		'\n',
		'\u0001',
		'\u0000',
		'\u0001',
		'\n',
		'\u0001',
		'\u0002',
		'\u0000'
	};
	private final static Rexx ONE = new Rexx(1);
	private final static Rexx CLASS_EXTENSION = Rexx.toRexx(".class");
	private final static String SOURCE_NAME =
	"CompilerSupport.nrx";
	/**
	 * Reads a path property string from the given Java system
	 * property name and calls readPath, passing the path property
	 * as path and System.getProperty("path.separator") as separator.
	 *
	 * @param	propertyName  the name of the Java system property to read
	 *
	 * @return	an array of directory File objects created from the path
	 * property value, or a zero-length array if the property is not set
	 */
	public static File[] readPathProperty(Rexx propertyName)
	{
		return readPath(
			Rexx.toRexx(System.getProperty(Rexx.toString(propertyName))),
			Rexx.toRexx(System.getProperty("path.separator")));
	}
	/**
	 * Converts a path string into an array of File objects.
	 *
	 * @param	path  the entire path string
	 * @param	separator  the path separator
	 *
	 * @return	an array of File objects represented by the given path, or an
	 * empty array if either argument is null
	 */
	public static File[] readPath(Rexx path, Rexx separator)
	{
		Rexx file = null;
		Rexx[] fields = null;
		if (new Rexx(path == null).OpOr(null, new Rexx(separator == null)))
		{
			// Exit now so that we don't have to test for null.
			return new File[0];
		}
		Vector v = new Vector();
		while (path.OpNotEq(null, CompilerSupport.EMPTY))
		{
			fields = new Rexx[] {null, separator, null};
			RexxParse.parse(path, PATH_TEMPLATE, fields);
			file = fields[0];
			path = fields[2];
			File f = new File(Rexx.toString(file));
			if (isAvailable(f).OpAnd(null, new Rexx(f.isDirectory())))
			{
				v.addElement(f);
			}
		}
		File[] fa = new File[v.size()];
		v.copyInto(fa);
		return fa;
	}
	/**
	 * Takes a class name, extension, and source path and returns a
	 * File object for the pre-processed source file.
	 *
	 * @param	className	the name of the class
	 * @param	extension	the extension (like .nrx)
	 * @param	sourcePath	the source path
	 *
	 * @return	a File object for the specified class, or null if the class
	 * does not exist
	 */
	public static File findSource(Rexx className, Rexx extension,
	File[] sourcePath)
	{
		Rexx s = null;
		Rexx f = null;
		Rexx i = null;
		Rexx end = null;
		Rexx temp = null;
		Rexx separator =
		Rexx.toRexx(System.getProperty("file.separator"));
		temp = className.changestr(new Rexx('.'), separator);
		temp = temp.OpCc(null, extension);
		File file = null;
		end = (new Rexx(sourcePath.length)).OpSub(null,
		CompilerSupport.ONE);
		for (i = new Rexx(0); i.OpLtEq(null, end);
		i = i.OpAdd(null, CompilerSupport.ONE))
		{
			f = Rexx.toRexx(sourcePath[i.toint()].getAbsolutePath());
			s = f.OpCc(null, separator);
			s = s.OpCc(null, temp);
			file = new File(Rexx.toString(s));
			if (isAvailable(file).toboolean())
			{
				break;
			}
			file = null;
		}
		return file;
	}
	/**
	 * Takes a class name and class path and returns a File object for
	 * the compiled class file.
	 *
	 * @param	className  the name of the class
	 * @param	classPath  the directories in which to look for the class
	 *
	 * @return	a File object for the specified class, or null if the class
	 * does not exist
	 */
	public static File findClass(Rexx className, File[] classPath)
	{
		Rexx s = null;
		Rexx f = null;
		Rexx i = null;
		Rexx end = null;
		Rexx temp = null;
		Rexx separator =
		Rexx.toRexx(System.getProperty("file.separator"));
		temp = className.changestr(new Rexx('.'), separator);
		temp = temp.OpCc(null, CompilerSupport.CLASS_EXTENSION);
		File file = null;
		end = (new Rexx(classPath.length)).OpSub(null,
		CompilerSupport.ONE);
		for (i = new Rexx(0); i.OpLtEq(null, end);
		i = i.OpAdd(null, CompilerSupport.ONE))
		{
			f = Rexx.toRexx(classPath[i.toint()].getAbsolutePath());
			s = f.OpCc(null, separator);
			s = s.OpCc(null, temp);
			file = new File(Rexx.toString(s));
			if (isAvailable(file).toboolean())
			{
				break;
			}
			file = null;
		}
		return file;
	}
	/**
	 * Finds the source for a particular class, given the absolute
	 * file path to the class.  This is useful because, once the
	 * class is found, its source must be in the same place and
	 * differ from the class only by extension.
	 *
	 * @param	classFile  the File object for the found class
	 * @param	extension  the source file extension
	 *
	 * @return	a File object representing the source for the class, or null
	 * if it can't be found
	 */
	public static File findSource(File classFile, Rexx extension)
	{
		Rexx tempName = null;
		File sourceFile = null;
		tempName = Rexx.toRexx(classFile.getAbsolutePath());
		tempName = tempName.left(tempName.length().OpSub(null,
		CompilerSupport.CLASS_EXTENSION.length()));
		tempName = tempName.OpCc(null, extension);
		sourceFile = new File(Rexx.toString(tempName));
		if (isAvailable(sourceFile).OpNot(null))
		{
			sourceFile = null;
		}
		return sourceFile;
	}
	/**
	 * Finds the class file for a particular source, given the absolute
	 * file path to the source.  This is useful because, once the
	 * source is found, its class will exist in the same place and
	 * differ from the source only by extension.
	 *
	 * @param	sourceFile  the File object for the source
	 * @param	extension  the source file extension
	 *
	 * @return	a File object representing the class for the source, or null
	 * if it can't be found
	 */
	public static File findClass(File sourceFile, Rexx extension)
	{
		Rexx tempName = null;
		File classFile = null;
		tempName = Rexx.toRexx(sourceFile.getAbsolutePath());
		tempName = tempName.left(tempName.length().OpSub(null,
		extension.length()));
		tempName = tempName.OpCc(null, CompilerSupport.CLASS_EXTENSION);
		classFile = new File(Rexx.toString(tempName));
		if (isAvailable(classFile).OpNot(null))
		{
			classFile = null;
		}
		return classFile;
	}
	/**
	 * Tells whether the given file exists.
	 *
	 * @param	f  the file to check
	 *
	 * @return	1 if the file exists, otherwise 0 (also when f is null)
	 */
	public static Rexx isAvailable(File f)
	{
		if (f == null)
		{
			return new Rexx(0);
		}
		if (f.exists())
		{
			return ONE;
		}
		return new Rexx(0);
	}
	/**
	 * Default private constructor.
	 */
	private CompilerSupport()
	{
	}
}
