/*
 * Wraps one UML value specification used as a message argument, recording its type name, the text
 * of its value, and whether it is exact (a literal or opaque expression) or symbolic. Exact
 * arguments are named exact_<name><n> from a counter shared by the class, so each construction
 * gets a distinct name until initIdentValue resets the counter. Symbolic arguments are named
 * symbolic_<name> and leave the counter alone. parstRealName strips the prefix again.
 */
package msd.compiler.lib;

import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.ValueSpecification;

public class MUSDArgument {
	public final static String STRING = "String";
	public final static String INT = "int";
	public final static String BOOLEAN = "boolean";
	public final static String VAR = "var";
	
	private static String EXACT = "exact";
	private static String SYMBOLIC ="symbolic";
	private boolean isExact;
	private String type;
	String stringValue;
	private String name;
	private String originalName;
	private static int identValue;
	
	/**
	 * Requires a named value, and the name is trimmed. A string literal is wrapped in double
	 * quotes (hi becomes "hi"), numbers and booleans become their text, and an opaque expression
	 * keeps its first body.
	 */
	public MUSDArgument(ValueSpecification val) {
		this.originalName = val.getName().trim();
		if (val instanceof LiteralString) {
			this.type = STRING;
			this.stringValue = "\"" + val.stringValue() + "\"";
			isExact = true;
			this.name = buildName(this.originalName, this.isExact);
		} else 	if (val instanceof LiteralUnlimitedNatural) {
			this.type = INT;
			this.stringValue = String.valueOf(((LiteralUnlimitedNatural)val).getValue());
			isExact = true;
			this.name = buildName(this.originalName, this.isExact);
		} else if (val instanceof LiteralBoolean) {
			this.type = BOOLEAN;
			this.stringValue = String.valueOf(((LiteralBoolean)val).booleanValue());
			isExact = true;
			this.name = buildName(this.originalName, this.isExact);
		} else if (val instanceof LiteralInteger) {
			this.type = INT;
			this.stringValue = String.valueOf(((LiteralInteger)val).integerValue());
			isExact = true;
			this.name = buildName(this.originalName, this.isExact);
		} else if (val instanceof OpaqueExpression) {
			type = VAR;
			stringValue = ((OpaqueExpression)val).getBodies().get(0);
			isExact = true;
			this.name = buildName(this.originalName, this.isExact);
		} else {
			isExact = false;
			this.name = buildName(this.originalName, this.isExact);
			type = VAR;
			// A symbolic value uses its own name as its value text.
			stringValue = this.originalName;
		}
	}

	/**
	 * For example, name x with the counter at 4 gives exact_x4 and moves the counter to 5, while
	 * the symbolic case gives symbolic_x.
	 */
	private String buildName(String name, boolean isExact) {
		
		String type = isExact ? EXACT : SYMBOLIC;
		String str = type + "_" + name;
		// Make exact names to unique literals
		if (isExact) {
			str += identValue++;
		}
		
		return str;
	}
	
	/**
	 * Hashing on the value text agrees with equals, which compares it too.
	 */
	public int hashCode() { return stringValue.hashCode(); }
	
	public String getType() { return this.type; }

	public String getStringValue() { return stringValue; }
	
	public boolean isExact() { return isExact;	}
	
	public String getOriginalName() { return this.originalName; }
	
	public String getName() { return this.name; }
	
	/**
	 * All four fields must match, including the counter-suffixed name.
	 */
	public boolean equals(Object o) {
		MUSDArgument arg = (MUSDArgument) o;
		if (arg.originalName.equals(this.originalName) && 
			arg.stringValue.equals(this.stringValue) &&
			arg.type.equals(this.type) &&
			arg.name.equals(this.name)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Uses the same kind-to-type mapping as the constructor, for values with no type set; any
	 * other kind gives var.
	 */
	public static String getValueSpecificationType(ValueSpecification val) {
		if (val instanceof LiteralString) {
			return STRING;
		} else 	if (val instanceof LiteralUnlimitedNatural) {
			return INT;
		} else if (val instanceof LiteralBoolean) {
			return BOOLEAN;
		} else if (val instanceof LiteralInteger) {
			return INT;
		} else if (val instanceof OpaqueExpression) {
			return VAR;
		} else {
			return VAR;
		}
	}

	/**
	 * Resets the shared counter, so exact names made afterwards can repeat earlier ones.
	 */
	public static void initIdentValue() {
		identValue = 0;
	}
	
	/**
	 * Returns the text after the first underscore: "exact_x0" gives "x0", "symbolic_a_b" gives
	 * "a_b". Throws when there is no underscore.
	 */
	public static String parstRealName(String name) {
		return name.split("_", 2)[1];
	}
}
