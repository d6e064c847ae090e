package msd.compiler.errors;

/**
 * 
 * This class defines constants used to identify 
 * and report runtime exceptions. 
 *
 */
public class ExceptionConstants {
	/**
	 * Appended to the message when a lifeline's decomposition field is set but its refersTo field
	 * is null.
	 */
	public final static  String REFERS_TO_NULL=
	"line's decomposition field is not null"+
	"but it refersTo field is null";
}
