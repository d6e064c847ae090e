package msd.compiler.lib;

import java.util.ArrayList;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.Lifeline;

/**
 * Base for message and combined fragments; subclasses set type and isImmediate, which stay 0 and
 * false here.
 */
public class MSDInteractionFragment {

	// Msd Interaction Fragments contains one or more Lifelines. They can be spanned by:
	// 1. Function - Message
	// 2. Interaction - CombinedFragment - operands
	protected ArrayList<MSDLifeline> coveredLifeLines;
	protected String name;
	protected int type;
	
	protected boolean isImmediate;

	/**
	 * A null name becomes empty, and lifelines whose represented type is named "STAB" are dropped
	 * from the covered list.
	 */
	public MSDInteractionFragment(InteractionFragment fragment) {
		name = fragment.getName() != null ? fragment.getName() : "";
		coveredLifeLines = new ArrayList<MSDLifeline>();
		
		// Init all Covered LifeLines 
		for (Object element : fragment.getCovereds()) {
			MSDLifeline line = new MSDLifeline( (Lifeline) element);
			// We don't support STAB life lines, for now ....
			if (!line.isStab()) {
				coveredLifeLines.add(line);
			}
		}
	}
	
	/**
	 * Unlike the fragment constructor, this keeps every lifeline, STAB ones included.
	 */
	public MSDInteractionFragment(String name,EList lifeLines) {
		this.name = name != null ? name : "";
		coveredLifeLines = new ArrayList<MSDLifeline>();
		
		// Init all Covered LifeLines 
		for (Object element : lifeLines) {
			coveredLifeLines.add( new MSDLifeline( (Lifeline) element));
		}
	}
	
	/**
	 * coveredLifeLines stays null here, so it must be set before getNumberOfLifeLines or
	 * getCoveredLines is used.
	 */
	public MSDInteractionFragment(String name) {
		this.name = name;
	}

	public MSDInteractionFragment() {}
	
	public ArrayList<MSDLifeline> getCoveredLines() { return coveredLifeLines;}
	
	public String getName() { return name; }
	
	public int getType() { return type; }

	public int getNumberOfLifeLines() { return coveredLifeLines.size();	}
	
	public boolean isImmediate() { return isImmediate; }
}
