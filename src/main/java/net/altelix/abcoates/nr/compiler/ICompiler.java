package net.altelix.abcoates.nr.compiler;

import java.io.File;

import net.altelix.abcoates.nr.NRException;

import netrexx.lang.Rexx;

/**
 * All compilers used by NR must implement this interface.
 */
public interface ICompiler {
	/** Constant for the source name of this class file. */
	public static final String SOURCE_NAME =
	"ICompiler.nrx";
	/**
	 * Method by which the compiler finds class files for the described class.
	 *
	 * @param	className  the name of the class in Java format
	 *
	 * @return	the class file
	 */
	public File findClass(Rexx className);
	/**
	 * Method by which the compiler finds source files for the described class.
	 *
	 * @param	className  the name of the class in Java format
	 *
	 * @return	the source file
	 */
	public File findSource(Rexx className);
	/**
	 * The method which uses the compiler to compile the given file.
	 *
	 * @param	file  the file to compile
	 *
	 * @throws	NRException  when errors occur while compiling
	 */
	public void compile(File file) throws NRException;
}
