/*
 * Integer codes that fragment classes store in their type field and compare against, for example
 * MESSAGE, ALT and LOOP.
 */
package msd.compiler.lib;

public class MSDInteractionFragmentType {
	public static final int MESSAGE 	= 0;
	public static final int CONSTRAINT 	= 1;
	public static final int COMBINED	= 2;
	public static final int GUARD 		= 3;
	public static final int OPERAND		= 4;
	public static final int ALT 		= 5;
	public static final int LOOP 		= 6;
	
	
	// This isn't a fragment!
	public static final int INTERACTION = 7;


}
