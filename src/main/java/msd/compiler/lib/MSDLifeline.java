/*
 * Captures a UML lifeline as flat values: its trimmed name, the name of the type it represents,
 * and flags. The flags are system and environment from the modal profile, whether that type is
 * named STAB, and whether the line is decomposed. Message and fragment code compares these values
 * rather than the UML objects.
 */
package msd.compiler.lib;

import java.util.Iterator;

import msd.uml.ModalProfileUtils;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Lifeline;

public class MSDLifeline {

	public static final String ENV = "env";
	
	private MSDLifeline parentLine = null;
	private String name;
	private String represents;
	private String representsType;
	private boolean isEnv;
	private boolean isStab;
	private boolean isStatic;
	private boolean isDecomposed;

	/**
	 * Requires the lifeline to represent an element that has a type, since the type's name is read
	 * three times. The name falls back to the represented element's name before trimming.
	 */
	public MSDLifeline(Lifeline line) {
		this.name = getName(line).trim();
		isStatic = ModalProfileUtils.isSystem(line);
		isEnv = ModalProfileUtils.isEnvironment(line);
		represents = line.getRepresents().getType().getName();
		// Environment lines all get "env" here so they compare alike in message matching, while
		// represents keeps the real type name.
		representsType = isEnv ? ENV : line.getRepresents().getType().getName();
		isStab = line.getRepresents().getType().getName().equals("STAB");
		isDecomposed = line.getDecomposedAs() != null;
	}

	public MSDLifeline(Lifeline line, MSDLifeline parent) { this(line); this.parentLine = parent; }

	public boolean isDecomposed() { return isDecomposed; }

	public boolean isStab() { return isStab; }
	
	public boolean isStatic() { return isStatic; }
	
	public boolean isEnv() { return isEnv; }
	
	public String getName() { return name; }
	
	public String getRepresents() { return represents; }
	
	public String getRepresentsType() { return representsType; }
	
	/**
	 * Hashing on the name alone agrees with equals, which also requires equal names.
	 */
	public int hashCode() { return name.hashCode(); }
	
	/**
	 * Compares every captured value except isDecomposed and the parent line.
	 */
	public boolean equals(Object o) {
		MSDLifeline line = (MSDLifeline)o;
		if (this.isStatic == line.isStatic &&
			this.isEnv == line.isEnv &&
			this.name.equals(line.name) &&
			this.represents.equals(line.represents) &&
			this.representsType.equals(line.representsType) && 
			this.isStab == line.isStab
			) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getName(Lifeline line) { return line.getName() != null ? line.getName() : line.getRepresents().getName(); }

	public MSDLifeline getParentLine() { return parentLine; }
	
	public boolean isIPart() { if (parentLine != null) return true; return false; }
	
	/**
	 * Matches against line.getName() without the fallback or trim used for this.name, so a covered
	 * line with no name of its own never matches.
	 */
	public boolean isDecomposed(EList covereds) {
		for (Iterator it = covereds.iterator(); it.hasNext();) {
			Lifeline line = (Lifeline) it.next();
			if (this.name.equals(line.getName()) && line.getDecomposedAs() != null) {
				return true;
			}
		}
		return false;
	}
	
	public String toString() { return name; }
}
