/*
 * Represents one operand of a combined fragment. It inherits the fragment's covered lifelines and
 * builds its own guard from the UML operand's guard constraint. It also records the last fragment
 * inside the operand, so callers can test whether a given fragment ends it.
 */
package msd.compiler.lib;

import org.eclipse.uml2.uml.InteractionOperand;

public class MUSDInteractionOperand extends MSDInteractionFragment {

	private MUSDCombinedFragment enclosingCombinedFragment;
	private MUSDInteractionGuard guard;
	private MSDInteractionFragment last;

	public MUSDInteractionOperand(InteractionOperand operand,
			MUSDCombinedFragment comb) {
		super( operand);
		this.isImmediate = false;
		this.coveredLifeLines = comb.getCoveredLines();
		this.enclosingCombinedFragment = comb;
		// The guard constructor reads this operand's covered lines, so it is built only after they
		// are assigned.
		this.guard = new MUSDInteractionGuard(operand.getGuard(), this);
		this.type = MSDInteractionFragmentType.OPERAND;
	}

	public MUSDCombinedFragment getEnclosingCombinedFragment() {
		return enclosingCombinedFragment;
	}

	public void setGuard(MUSDInteractionGuard gu) {
		this.guard = gu;
	}

	public MUSDInteractionGuard getGuard() {
		return this.guard;
	}
	
	public MSDInteractionFragment getLastFragment() {
		return last;
	}

	public void setLastFragment(MSDInteractionFragment fragment) {
		this.last = fragment;
	}

	public boolean isLastFragment(MSDInteractionFragment frag) {
		// Delegates to frag.equals, so a null frag throws; if no last fragment was set, the result
		// depends on how frag's equals treats null.
		return frag.equals(last);
	}
}
