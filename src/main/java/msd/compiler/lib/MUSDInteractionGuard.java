/*
 * Wraps a UML interaction constraint as the guard fragment of an interaction operand and extracts
 * either a textual condition or a constant loop bound from it. The constructor takes the operand's
 * covered lifelines and then reads the constraint's specification. If a stereotype is applied, the
 * condition is that stereotype's "body" property; otherwise it is the first body of an opaque
 * expression. A constraint with no specification but a minint value becomes a constant loop guard
 * with a fixed count. The enclosing combined fragment and interaction are both reached through the
 * operand.
 */
package msd.compiler.lib;

import java.util.ArrayList;

import msd.uml.UML2ProfileOperations;

import org.eclipse.uml2.uml.Expression;
import org.eclipse.uml2.uml.InteractionConstraint;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

public class MUSDInteractionGuard extends MSDInteractionFragment {
	private ArrayList<String> expressions;
	private MUSDInteractionOperand enclosingOperand;
	private int loopsNumber = -1;
	private boolean isConstantLoopGuard = false;

	public MUSDInteractionGuard(InteractionConstraint cons,
			MUSDInteractionOperand op) {
		super();
		// Guards count as immediate fragments, while operands set this flag to false.
		this.isImmediate = true;
		// A constraint without a name gets an empty string, so later string building never sees
		// null here.
		this.name = ((cons.getName() != null) ? cons.getName() : "");
		this.type = MSDInteractionFragmentType.GUARD;
		this.enclosingOperand = op;
		this.expressions = new ArrayList<String>();
		this.coveredLifeLines = op.getCoveredLines();
		// Must run after the expressions list is created above, because it appends to that list.
		updateExpressionsUsingGuardSttereoTypes(cons);
	}

	private void updateExpressionsUsingGuardSttereoTypes(
			InteractionConstraint cons) {
		String s = "";
		if (cons.getSpecification() != null) {
			if (cons.getSpecification().getAppliedStereotypes() != null
					&& cons.getSpecification().getAppliedStereotypes().size() > 0) {
				// Only the first applied stereotype is read; any others are ignored.
				Stereotype stereo = cons.getSpecification()
						.getAppliedStereotypes().get(0);
				Property property = stereo.getAttribute("body", null);
				s = (String) UML2ProfileOperations.getStereotypePropertyValue(
						cons.getSpecification(), stereo, property);
				expressions.add(s);
			} else {
				if (cons.getSpecification() instanceof Expression) {
					Expression oe = ((Expression) cons.getSpecification());
					// For a plain Expression, the condition is the first body of its first owned
					// element. That element is cast to OpaqueExpression, so any other element type
					// there throws ClassCastException.
					s = ((OpaqueExpression) oe.getOwnedElements().get(
							0)).getBodies().get(0);
					expressions.add(s);
				}
				if (cons.getSpecification() instanceof OpaqueExpression) {
					s = ((OpaqueExpression) cons.getSpecification())
							.getBodies().get(0);
					expressions.add(s);
				}
			}
		} else {
			// no specification: a constant loop bound given by minint
			if(cons.getMinint()!=null){
				// Without a minint, loopsNumber stays at -1 and the guard is neither an expression
				// nor a constant loop.
				this.loopsNumber = cons.getMinint().integerValue();
				isConstantLoopGuard = true;
			}
		}
	}

	public String toString() {
		// Order of precedence: the first extracted expression, then "true" for an unconstrained
		// guard, then "LOOP" for a constant loop bound.
		if (!expressions.isEmpty())
			return this.expressions.get(0);
		if (!isConstantLoopGuard)
			return "true";
		return "LOOP";

	}

	public ArrayList<String> getExpression() {
		// Returns the internal list itself, so changes made by a caller affect this guard.
		return this.expressions;
	}

	public MUSDInteractionOperand getEnclosingOperand() {
		return this.enclosingOperand;
	}

	public int getLoopsNumber(){
		return this.loopsNumber;
	}

	public MSDInteraction getEnclosingInteraction() {
		// Relies on the operand having been built with its combined fragment, which in turn must
		// know its interaction.
		return enclosingOperand.getEnclosingCombinedFragment()
				.getEnclosingInteraction();
	}
	
	public MUSDCombinedFragment getEnclosingCombinedFragment(){
		return enclosingOperand.getEnclosingCombinedFragment();
	}

	public boolean isConstantLoopGuard() {
		return isConstantLoopGuard;
	}

}
