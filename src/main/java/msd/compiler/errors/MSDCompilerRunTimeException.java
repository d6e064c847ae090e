package msd.compiler.errors;

import msd.compiler.lib.MSDInteraction;

import org.eclipse.uml2.uml.Lifeline;

/**
 * This exception is thrown in case the compiler faces an inconsistency
 * in an input diagram.
 * 
 *
 */
public class MSDCompilerRunTimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads the names of both interaction and line, so neither may be null; the text is printed
	 * here rather than kept as the exception message.
	 */
	public MSDCompilerRunTimeException (String exceptionCode,
			MSDInteraction interaction,Lifeline line) {
		out ("In interacation: "+interaction.getName()+
				"When dealing with lifeline"+ line.getName()+" "+ExceptionConstants.REFERS_TO_NULL);
	}
	
	private static void out (String str) {
		System.out.println(str);
	}
}
