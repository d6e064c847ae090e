/*
 * Builds a tree that mirrors lifeline decomposition. Each node wraps an interaction and holds, for
 * every one of its lifelines, either a child node for the interaction that the lifeline's
 * decomposition refers to, or null when the line is not decomposed. It also keeps a settable
 * per-line index. Children and indices are keyed by the lifeline name from MSDLifeline.getName, so
 * two lifelines with the same name share one entry.
 */
package msd.compiler.lib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Lifeline;

public class MSDInteractionNode {

	private Interaction interaction;
	private HashMap<String, MSDInteractionNode> children;
	private HashMap<String, Integer> nextIndex;
	
	private HashSet<Lifeline> composedLines;
	
	/**
	 * Recurses into each decomposed lifeline's referenced interaction, so the whole subtree is
	 * built here, and every line's index starts at 0.
	 */
	public MSDInteractionNode(Interaction inter) {
		interaction = inter;
		composedLines = new HashSet<Lifeline>();
		nextIndex = new HashMap<String, Integer>();
		children = new HashMap<String, MSDInteractionNode>();
		
		EList lifeLinesList = inter.getLifelines();
		for (Iterator it = lifeLinesList.iterator(); it.hasNext();) {
			Lifeline line = (Lifeline) it.next();
			nextIndex.put(MSDLifeline.getName(line), 0);
			if (line.getDecomposedAs() == null) {
				children.put(MSDLifeline.getName(line), null);
				continue;
			}
			composedLines.add(line);
			MSDInteractionNode child = new MSDInteractionNode(line.getDecomposedAs().getRefersTo());
			children.put(MSDLifeline.getName(line), child);
		}
	}
	
	public Interaction getInteraction() { return interaction; }
	
	public MSDInteractionNode getLineChildrenNode(Lifeline line) { return children.get(MSDLifeline.getName(line)); }
	
	public boolean isComposedLine(Lifeline line) { return composedLines.contains(line); }
	
	public HashSet<Lifeline> getComposedLines() { return composedLines; }
	
	public void setNextDownIndex(Lifeline line, int val) { nextIndex.put(MSDLifeline.getName(line), val); }
	
	/**
	 * Unboxing throws a NullPointerException for a line whose name was not among this
	 * interaction's lifelines.
	 */
	public int getNextDownIndex(Lifeline line) { return nextIndex.get(MSDLifeline.getName(line)).intValue(); }
}
