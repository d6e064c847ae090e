package msd.compiler.lib;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionConstraint;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.InteractionOperand;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.StateInvariant;

/**
 * MSDConstraint lass is the basic constraint in MSDInteractions,
 * it extends MSDInteracitonFragment and isIgnorable type in MSDLifeline,
 * that's to say, its each lifeline copy is MSDMessage who has no predecessor/successor message.
 * MSDConstraint instances could be immediate true or immediate false, this will influence no progress
 * detection.
 */
public class MSDConstraint extends MSDInteractionFragment {	
	/**
	 * Expressions list which joint by an AND operator.
	 * */
	private ArrayList<String> expressions;
	private boolean isHot;
	private boolean isExecute;
	
	//TODO shall execute expression be connected with AND operator? 

	/**
	 * Constructor constructs MSDConstraint instances from UML StateInvariant instances
	 * or from CombinedFragment instances.
	 * 
	 * @param fragment StateInvariant or CombinedFragment instance.
	 * @param isExecute constraint kind flag: true if the constraint is transient execute condition, false otherwise.
	 * @param isHot constraint kind flag: true if the constraint is hot, false otherwise.
	 */
	public MSDConstraint(InteractionFragment fragment, boolean isExecute, boolean isHot) {
		super(fragment);
		this.isHot = isHot;
		this.isExecute = isExecute;
		// Constraints are always immediate, meaning they evaluate to true or false at once. This
		// matters for no-progress detection.
		isImmediate = true;
		type = MSDInteractionFragmentType.CONSTRAINT;
		
		if (fragment instanceof StateInvariant) {
			initStateInvariant((StateInvariant)fragment);
		} else {
			// Any fragment that is not a StateInvariant is cast to CombinedFragment, so callers
			// must pass one of these two kinds or the cast throws ClassCastException.
			initAssertFragment((CombinedFragment)fragment);
		}
	}	
	
	public void initStateInvariant(StateInvariant state) {		
		Constraint con = state.getInvariant();
		
		expressions = new ArrayList<String>();
		
		// The invariant's specification must be an OpaqueExpression. Each of its bodies becomes
		// one conjunct, kept in body order.
		OpaqueExpression opaque = ((OpaqueExpression)con.getSpecification());
		
		Iterator it = opaque.getBodies().iterator();
		
		while (it.hasNext()) {
			expressions.add((String)it.next());	
		}
		
		// now we are assuming that state invariant can not cover any lifelines 
	}
	
	public void initAssertFragment(CombinedFragment fragment) {		
		// Only the guard of the first operand is read. The fragment must have at least one
		// operand, that operand must have a guard, and the guard's specification must be an
		// OpaqueExpression.
		InteractionOperand operand = fragment.getOperands().get(0);
		InteractionConstraint con =  operand.getGuard();
		
		expressions = new ArrayList<String>();
		
		OpaqueExpression opaque = ((OpaqueExpression)con.getSpecification());
		
		Iterator it = opaque.getBodies().iterator();
		
		while (it.hasNext()) {
			expressions.add((String)it.next());	
		}
	}
	
	/**
	 * Constructor constructs constraints in the case of diagonalizing that is when interactions are 
	 * split into the separate constraints that mostly join the regions.
	 * 
	 * @param lines lifelines covered by the constraint
	 */
	private MSDConstraint(ArrayList<MSDLifeline> lines) {
		// isHot and isExecute keep their default false, so a SYNC constraint is never hot-false or
		// execute.
		coveredLifeLines = lines;
		type = MSDInteractionFragmentType.CONSTRAINT;
		expressions = new ArrayList<String>();
	}
	
	public ArrayList<String> getExpression() {
		return expressions;
	}
	
	/**
	 * The expressions are joined by AND, so one literal false makes the whole constraint false.
	 * For example, a hot constraint with ["x > 0", "FALSE"] returns true, while a cold one always
	 * returns false.
	 */
	public boolean isHotFalseConstraint() {
		if (!isHot)
			return false;
		
		for (String exp : expressions) {
			if (exp.equalsIgnoreCase("false"))
				return true;
		}
		
		return false;
	}
	
	public boolean isHot() {
		return isHot;
	}
	
	public boolean isExecute() {
		return isExecute;
	}
		
	/**
	 * Represents this MSDConstraint object as a string
	 * @return a constraint'a conjuncond expression 
	 */
	@Override
	public String toString() {
		// Conjuncts are joined with " && ". For example, ["a", "b"] gives "a && b", and an empty
		// list gives "".
		StringBuffer str = new StringBuffer(20);
		Iterator<String> it = expressions.iterator();
		boolean first = true;
		String exp;
		
		while (it.hasNext()) {
			exp = it.next();
			if (!first) {
				str.append(" && ").append(exp);
			} else {
				str.append(exp);
				first = false;
			}
		}
		
		return str.toString();
	}
	
	/**
	 * Gets the SYNC constraint. In our model it is a separate constraint which does not
	 * cover any relevant lifeline and has always true as its one expression
	 * @return the SYNC constraint
	 */
	public static MSDConstraint getSyncConstraint(ArrayList<MSDLifeline> lines) {
		MSDConstraint cons = new MSDConstraint(lines);
		
		cons.name = "SYNC";
		cons.expressions.add("true");
		
		return cons;
	}

	/**
	 * Checks possibility of unification for a common interaction, that is
	 * when all interaction's lifelines are in common, except those that are not
	 * relevant, i.e. stab or env lifelines
	 * @param upConstraint upper interaction's correspondent constraint
	 * @param upLine the upper interaction's correspondent lifeline
	 * @return true if the constraints have the same expressions, and, if the current
	 * 			interaction has all its relevant lifelines, false otherwise
	 */
	public boolean checkUnification(MSDConstraint upConstraint, Lifeline upLine) {
		// The membership test wraps upLine in a new MSDLifeline, so it depends on MSDLifeline
		// equality rather than identity.
		int lifeLineNumber;
		
		// checking the covered lifelines
		if (!upConstraint.coveredLifeLines.contains(new MSDLifeline(upLine)))
			return false;
		// The relevant-lifeline count is only checked when the upper constraint spans several
		// lifelines. In that case upLine must be decomposed, because getDecomposedAs() is
		// dereferenced.
		if (upConstraint.coveredLifeLines.size() > 1) {
			// get number of relevant lifelines of the decompisition
			lifeLineNumber = getRelevantLifelineNum(upLine.getDecomposedAs().getRefersTo());
			if (coveredLifeLines.size() < lifeLineNumber)
				return false;
		}
		// checking the expressions themselves
		if (this.expressions.size() != upConstraint.expressions.size())
			return false;
		for (int i = 0; i < this.expressions.size(); i++) {
			// The comparison depends on order and ignores surrounding whitespace. For example,
			// ["a", "b"] does not match ["b", "a"], but " a" matches "a".
			if (!this.expressions.get(i).trim().equals(upConstraint.expressions.get(i).trim()))
				return false;
		}
		return true;
	}
	
	/**
	 * Checks if comparing of this constraint to its corresponding constraint from decomposition
	 * is possible to perform, i.e. if their expressions are the same
	 * @param upConstraint correspondent constraint from the interaction decomposition
	 * @return true if possible to compare, false otherwise
	 */
	public boolean checkUnification(MSDConstraint upConstraint) {
		// checking the expressions themselves
		if (this.expressions.size() != upConstraint.expressions.size())
			return false;
		for (int i = 0; i < this.expressions.size(); i++) {
			if (!this.expressions.get(i).trim().equals(upConstraint.expressions.get(i).trim()))
				return false;
		}
		return true;
	}
	
	/**
	 * Gets the number of relevant lifelines for unification (i.e. not stab or env)
	 * @param inter interaction to get the number from
	 * @return number of relevant lifelines
	 */
	private int getRelevantLifelineNum(Interaction inter) {
		int res = 0;
		MSDLifeline line;
		for (Iterator it = inter.getLifelines().iterator(); it.hasNext();) {
			line = new MSDLifeline((Lifeline)it.next());
			// Stab and env lifelines are not counted, so this is the minimum coverage that
			// unification needs.
			if (!line.isStab() && !line.isEnv()) res += 1;
		}
		return res;
	}
	
	/**
	 * Unifies this constraint with a correspondent constraint from the upper level
	 * @param upConstraint correspondent constraint from the upper level
	 * @param upLine the upper interaction's correspondent lifeline
	 */
	public void unifyWith(MSDConstraint upConstraint, MSDLifeline upLine) {
		for (MSDLifeline line : upConstraint.coveredLifeLines) {
			// The shared lifeline is skipped because this constraint already represents it at the
			// lower level.
			if (!line.equals(upLine))
				coveredLifeLines.add(line);
		}
	}
	
	/**
	 * Unifies the diagonalized constraints before the interaction to synthesize
	 * has been diagonalized. In other words, it joins all relevant lifelines covered by
	 * all received before constraints
	 * @param upCons constraints from the upper level covering the same regions as this constraint
	 * @param sideCons constraints from the side that have to join reagions of the decomposed interaction
	 */
	public void unifyWith(ArrayList<MSDConstraint> upCons, ArrayList<MSDConstraint> sideCons) {
		addAllRelevantLines(upCons);
		addAllRelevantLines(sideCons);
	}
	
	/**
	 * Adds only relevant lifelines covered by listed constraints to this constraint
	 * @param list list of constraints whose lifelines should be added to this constraint
	 */
	private void addAllRelevantLines(ArrayList<MSDConstraint> list) {
		for (MSDConstraint cons : list) {
			for (MSDLifeline line : cons.getCoveredLines()) {
				// Decomposed and stab lifelines are left out here, but env lifelines are still
				// added.
				if (!line.isDecomposed() && !line.isStab())
					coveredLifeLines.add(line);
			}
		}
	}
}
