/*
 * Represents an alt or loop combined fragment. It takes covered lifelines from the UML fragment,
 * marks itself immediate, sets its type from the interaction operator, and collects operands that
 * its caller adds one at a time. Questions about the last fragment and the guards are answered
 * through those operands.
 */
package msd.compiler.lib;

import java.util.ArrayList;

import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.InteractionOperatorKind;

public class MUSDCombinedFragment extends MSDInteractionFragment {
	
	// All Operands containes in this combined fragments (USD-Platforms)
	protected ArrayList<MUSDInteractionOperand> operands;
	
	// Interaction enclosing this combined fragment
	protected MSDInteraction enclosingInteraction;
	
	/**
	 * An operator other than alt or loop leaves type at its default 0, which is the MESSAGE code.
	 */
	MUSDCombinedFragment(CombinedFragment comb, MSDInteraction inter) {
		super(comb);
		
		enclosingInteraction = inter;
		
		// This is immediate
		this.isImmediate = true;
		
		// Combined fragment can be < alt, loop > - by that we can determine its uSD type.
		int kind = comb.getInteractionOperator().getValue();
		
		if (kind == InteractionOperatorKind.ALT) {
			this.type = MSDInteractionFragmentType.ALT;
		}
		if (kind == InteractionOperatorKind.LOOP) {
			this.type = MSDInteractionFragmentType.LOOP;
		}
		
		operands = new ArrayList<MUSDInteractionOperand>();
	}
	
	/**
	 * Returns null while no operand has been added.
	 */
	public MUSDInteractionOperand getLastOperand() {
		if (operands != null && operands.size() > 0) {
			return operands.get(operands.size()-1);
		}
		return null;
	}
	
	public ArrayList<MUSDInteractionOperand> getOperands() { return operands; }
	
	public void addOperand(MUSDInteractionOperand operand) { operands.add(operand); }
	
	
	/**
	 * With no operands, only a null fragment counts as last; otherwise the last operand decides.
	 */
	public boolean isLastFragment(MSDInteractionFragment fragment) { 
		MUSDInteractionOperand op = getLastOperand();
		if (op == null) {
			if (fragment == null) { return true; }
			else 				  { return false;}
		}
		return op.isLastFragment(fragment); 
	}
	
	/**
	 * Returns one guard per operand, in operand order.
	 */
	public ArrayList<MUSDInteractionGuard> getAllGuards() {
		ArrayList<MUSDInteractionGuard> guardsList = new ArrayList<MUSDInteractionGuard>();
		for (MUSDInteractionOperand op : getOperands()) {
			guardsList.add(op.getGuard());
		}
		
		return guardsList;
	}
	
	/**
	 * Throws when no operand has been added.
	 */
	public MUSDInteractionGuard getFirstGuard() { return getOperands().get(0).getGuard(); }
	
	/**
	 * True only for the ALT and LOOP type codes.
	 */
	public static boolean isCombined(MSDInteractionFragment frag) {
		int type = frag.getType();
		if (type != MSDInteractionFragmentType.ALT  && 
			type != MSDInteractionFragmentType.LOOP &&
			type != MSDInteractionFragmentType.LOOP) {
			return false;
		}
		return true;
	}
	
	public MSDInteraction getEnclosingInteraction() { return enclosingInteraction; }
}
