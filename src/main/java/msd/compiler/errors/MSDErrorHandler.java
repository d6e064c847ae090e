/*
 * Prints conversion failures to standard error, with the interaction name and exception message
 * first and the stack trace last. The UML-to-MSD report adds a hint when the exception came from
 * the interaction graph, and the fragment report also names the fragment and any message it
 * carries. All methods are static and share no state.
 */
package msd.compiler.errors;

import msd.compiler.lib.MSDInteraction;

import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;

/**
 *  This class handles errors that can be identified and reported
 *  with highlivel information.
 *
 */
public class MSDErrorHandler {

	public static void printErrorInUML2MSDPhase(Interaction inter, Exception e) {
		System.err.println("Exception Occured while trying to convert UML interaction:\""+
				inter.getName()+"\" to MSDInteraction");
		System.err.println("ExceptionDetails: "+e.getMessage());
		StackTraceElement[] stackTrace = e.getStackTrace();
		// Only the top stack frame is checked, so an exception thrown in a method that
		// InteractionGraph calls gets no hint.
		if (stackTrace[0].getClassName().equals("msd.compiler.lib.InteractionGraph")) {
			printInteractionGraphError(e);
		}
		e.printStackTrace();
	}

	private static void printInteractionGraphError(Exception e) {
		// A NullPointerException raised inside getNewCutState is reported as a null lifeline name;
		// anything else adds no output.
		if (e instanceof NullPointerException && e.getStackTrace()[0].
			getMethodName().equals("getNewCutState")) 
			System.err.println("Some lifeline's name seems to be null.");
			
		
	}

	public static void printErrorInAddingFragment(MSDInteraction inter,
			InteractionFragment fragment, Exception e) {
		System.err.println("Exception Occured while trying to convert UML interaction:\""+
				inter.getName()+"\" to MSDInteraction");
		System.err.println("Dealing with the fragment:"+fragment.getName());
		if (fragment instanceof MessageOccurrenceSpecification) {
			MessageOccurrenceSpecification mos = (MessageOccurrenceSpecification) fragment;
			// The message name is printed only when a message is attached.
			if (mos.getMessage()!=null) {
				System.err.println("of type message. Message name was: "+mos.getMessage().getName());
			}
		}
		System.err.println("ExceptionDetails: "+e.getMessage());
		e.printStackTrace();
	}
	
	public static void printErrorInMSD2Aspectphase(MSDInteraction inter, Exception e) {
		System.err.println("Exception Occured while trying to create Aspect for UML interaction:\""+
				inter.getName());
		System.err.println("ExceptionDetails: "+e.getMessage());
		e.printStackTrace();
	}
}
