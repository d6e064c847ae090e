/*
 * Static helpers that emit Java source text for the generated aspect.
 * generateChangeCutStateConstants opens the changeActiveMSDCutState method and its switch. The
 * getChangeCut* methods add branches, and generateChangeCutStateCloser closes the switch and the
 * method; evaluateCondition and doBindings are emitted separately. A typical branch is an if that
 * tests lifeline bindings and sets unification to true, then a nested isInCut(oldState) test that
 * binds any unbound lines and moves the cut. Each branch ends with return, or with break when the
 * new state is final.
 */
package msd.compiler.stringutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import msd.compiler.interaction2aspect.ImmidiateEventsTree;

public class ChangeCutStringGen {

	/**
	 * Line-wrap period for repeated case labels in evaluateCondition: a newline is emitted before
	 * the 7th, 14th and later multiples of seven.
	 */
	private final static int MAX_CASE = 7;

	/**
	 * Constructor branch: the target line must still be unbound, and it is then bound to
	 * targetObject. Unlike the other getChangeCut builders, this one closes its own outer block at
	 * the end.
	 */
	public static String getChangeCutForConstructors(String oldState,
			String TargetConstant, String newState,
			HashSet<String> finalStates, String varCheck,
			String varsSet, ImmidiateEventsTree tree, boolean first) {
		StringBuffer str = getUnificationCheckingString(first);
		str.append(getInstanceEquals(TargetConstant, "null")).append(varCheck)
				.append(")");
		str.append(getIsInCutString(oldState));
		str.append("\t\t\t\t\t\t").append(
				getInstanceSetter(TargetConstant, "targetObject"))
				.append(";\n");
		str.append(varsSet);
		str.append(addBranchBody(newState, finalStates, tree));
		str.append("\t\t\t\t}\n");
		return str.toString();
	}

	/**
	 * Tests that sourceObject matches the line, then re-checks and sets newState itself. The outer
	 * block opened by getIsInCutString is left open.
	 */
	public static String getChangeCutForSmallConstructorsSenderUnified(
			String newState, String sourceConstant,
			HashSet<String> finalStates) {
		StringBuffer str = new StringBuffer(100);
		str.append("\t\t\t\tif(");
		str.append(getInstanceEquals(sourceConstant, "sourceObject"))
				.append(")");
		str.append(getIsInCutString(newState));
		str.append("\t\t\t\t\t\t");
		str.append(getSetCut(newState));
		if (!finalStates.contains(newState)) {
			str.append("\t\t\t\t\t").append("\treturn;\n");
		} else {
			str.append("\t\t\t\t\t").append("\tbreak;\n");
		}
		str.append("\t\t\t\t\t}\n");
		return str.toString();
	}

	/**
	 * Binds the sender and keeps the cut at oldState. The if block it opens is not closed here.
	 */
	public static String getChangeCutForSmallConstructorsSenderNotUnified(
			String oldState, String sourceConstant,
			HashSet<String> finalStates) {
		StringBuffer str = new StringBuffer(100);
		str.append("\t\t\t\tif(");
		str.append("activeMSD").append(
				".isInCut(").append(oldState).append(")");
		str.append(")\n\t\t\t\t{\n\t\t\t\t\t");
		str.append(getInstanceSetter(sourceConstant, "sourceObject"));
		str.append(";\n\t\t\t\t\t").append(getSetCut(oldState));
		if (!finalStates.contains(oldState)) {
			str.append("\t\t\t\t\t").append("return;\n");
		} else {
			str.append("\t\t\t\t\t").append("\tbreak;\n");
		}
		return str.toString();
	}

	public static String getChangeCutForSrcAndTargetUni(String oldState,
			String sourceConstant, String TargetConstant, String newState,
			HashSet<String> finalStates, String varCheck,
			String varsSet, ImmidiateEventsTree tree, boolean first,
			String compositionCheck, String compositionSet) {
		StringBuffer str = getUnificationCheckingString(first);
		// The environment sender "env" has no instance to compare, so the sender test is dropped.
		if (!sourceConstant.equals("env"))
			str.append(getInstanceEquals(sourceConstant, "sourceObject"))
					.append("\n\t\t\t\t\t&& ");
		str.append(getInstanceEquals(TargetConstant, "targetObject"));
		str.append(compositionCheck).append(varCheck).append(")");
		str.append(getIsInCutString(oldState));
		str.append(varsSet).append(compositionSet);
		str.append(addBranchBody(newState, finalStates, tree));
		return str.toString();
	}

	/**
	 * Opens the branch's outer block, records that unification succeeded, and opens the isInCut
	 * block. addBranchBody closes only the inner block.
	 */
	private static StringBuffer getIsInCutString(String oldState) {
		StringBuffer str = new StringBuffer(30);
		str.append("\n\t\t\t\t{\n");
		str.append("\t\t\t\t\t").append("unification").append("=true;");
		str.append("\n\t\t\t\t\tif(").append("activeMSD")
				.append(".isInCut(");
		str.append(oldState).append("))\n\t\t\t\t\t{\n");
		return str;
	}

	private static StringBuffer getUnificationCheckingString(boolean first) {
		StringBuffer str = new StringBuffer(100);
		// When this is not the first branch, the leading brace closes the previous branch's
		// still-open outer block.
		String addition = (first) ? "\t\t\t\t" : "\t\t\t\t}\n\t\t\t\t";
		str.append(addition).append("if(");
		return str;
	}

	/**
	 * Target already bound and sender unbound: the sender is bound to sourceObject.
	 */
	public static String getChangeCutForTargetUni(String oldState,
			String sourceConstant, String TargetConstant, String newState,
			HashSet<String> finalStates, String varCheck,
			String varsSet, ImmidiateEventsTree tree, boolean first,
			String compositionCheck, String compositionSet) {
		StringBuffer str = getUnificationCheckingString(first);
		str.append(getInstanceEquals(TargetConstant, "targetObject"));
		str.append("\n\t\t\t\t\t&& ").append(
				getInstanceEquals(sourceConstant, "null"));
		str.append(compositionCheck).append(varCheck).append(")");
		str.append(getIsInCutString(oldState));
		str.append("\t\t\t\t\t\t").append(
				getInstanceSetter(sourceConstant, "sourceObject"));
		str.append(";\n");
		str.append(varsSet).append(compositionSet);
		str.append(addBranchBody(newState, finalStates, tree));
		return str.toString();
	}

	/**
	 * Sender bound (or "env") and target unbound: the target is bound to targetObject.
	 */
	public static String getChangeCutForSrcUni(String oldState,
			String sourceConstant, String TargetConstant, String newState,
			HashSet<String> finalStates, String varCheck,
			String varsSet, ImmidiateEventsTree tree, boolean first,
			String compositionCheck, String compositionSet) {
		StringBuffer str = getUnificationCheckingString(first);
		if (!sourceConstant.equals("env"))
			str.append(getInstanceEquals(sourceConstant, "sourceObject"))
					.append("\n\t\t\t\t\t&& ");
		str.append(getInstanceEquals(TargetConstant, "null"));
		str.append(compositionCheck).append(varCheck).append(")");
		str.append(getIsInCutString(oldState));
		str.append("\t\t\t\t\t\t").append(
				getInstanceSetter(TargetConstant, "targetObject")).append(";\n");
		str.append(varsSet).append(compositionSet);
		str.append(addBranchBody(newState, finalStates, tree));
		return str.toString();
	}

	/**
	 * Both lines unbound: both are bound.
	 */
	public static String getChangeCutNoBindings(String oldState,
			String sourceConstant, String TargetConstant, String newState,
			HashSet<String> finalStates, String varCheck,
			String varsSet, ImmidiateEventsTree tree, boolean first,
			String compositionCheck, String compositionSet) {
		StringBuffer str = getUnificationCheckingString(first);
		str.append(getInstanceEquals(TargetConstant, "null"));
		str.append("\n\t\t\t\t\t&& ").append(
				getInstanceEquals(sourceConstant, "null"));
		str.append(compositionCheck).append(varCheck).append(")");
		str.append(getIsInCutString(oldState));
		str.append("\t\t\t\t\t\t").append(
				getInstanceSetter(TargetConstant, "targetObject"));
		str.append(";\n");
		// the sender line is bound separately only when it differs from the receiver line
		if (!sourceConstant.equals(TargetConstant)) {
			str.append("\t\t\t\t\t\t").append(
					getInstanceSetter(sourceConstant, "sourceObject"));
			str.append(";\n");
		}
		str.append(varsSet).append(compositionSet);
		str.append(addBranchBody(newState, finalStates, tree));
		return str.toString();
	}

	/**
	 * Emits only the unification test and leaves its block open without checking or changing the
	 * cut.
	 */
	public static String getVilationUnificationCheck(String sourceConstant,
			String targetConstant, String compositionCheck, String varCheck) {
		StringBuffer str = getUnificationCheckingString(true);
		if (!sourceConstant.equals("env"))
			str.append(getInstanceEquals(sourceConstant, "sourceObject"))
					.append("\n\t\t\t\t\t&& ");
		str.append(getInstanceEquals(targetConstant, "targetObject"));
		str.append(compositionCheck).append(varCheck).append(")");
		str.append("\n\t\t\t\t{\n\t\t\t\t\t").append("unification").append("=true;");
		str.append("\n");
		return str.toString();
	}

	/**
	 * With an empty tree, the cut moves straight to newState. Otherwise the nested guard
	 * evaluation from getTreeEvaluation decides the cut. Generated break leaves the switch and
	 * reaches the checkViolation call from generateChangeCutStateCloser; return skips it.
	 */
	private static String addBranchBody(String newState,
			HashSet<String> finalStates,
			ImmidiateEventsTree tree) {
		StringBuffer str = new StringBuffer();
		StringBuffer ident = new StringBuffer("\t\t\t\t\t\t");
		if (!tree.isEmpty()) {
			str.append(getTreeEvaluation(tree.getRoot(), ident,finalStates));
		} else {
			str.append("\t\t\t\t\t\t").append(getSetCut(newState));

			if (!finalStates.contains(newState)) {
				str.append("\t\t\t\t\t").append("\treturn;\n");

			} else {
				str.append("\t\t\t\t\t").append("\tbreak;\n");
			}
		}
		// Closes the isInCut block opened by getIsInCutString.
		str.append("\t\t\t\t\t}\n");
		return str.toString();
	}

	/**
	 * Recursively emits nested guard tests. Example with guard children A and then B, where B is
	 * the last guard and no state is final: setCut(A.old); if(evaluateCondition(idA,activeMSD)){
	 * setCut(A.new); return; } if(evaluateCondition(idB,activeMSD)){ setCut(B.new); return; }
	 * setCut(nextCut); return;
	 */
	static String getTreeEvaluation(
			ImmidiateEventsTree.ImmidiateEventsTreeNode node, StringBuffer ident, HashSet<String> finalStates) {
		StringBuffer str = new StringBuffer(100);
		// realIdent keeps this level's indentation, because ident gains a tab for each child's
		// recursive call.
		StringBuffer realIdent = new StringBuffer(ident);
		Iterator<ImmidiateEventsTree.ImmidiateEventsTreeNode> it = node.getChildren()
				.iterator();
		ImmidiateEventsTree tree = node.getTree();
		int childNumber = 0;
		while (it.hasNext()) {
			ImmidiateEventsTree.ImmidiateEventsTreeNode child = it.next();
			int stringId = tree.getStringId(child.getId());
			String oldState = tree.getBeforeConstraintStates()
					.get(child.getId());
			String newState = tree.getAfterConstraintStates()
					.get(child.getId());
			if (childNumber == 0) {
				// The pre-guard state is set once, before the first child's test.
				str.append(realIdent).append(getSetCut(oldState));
			}
			str.append(getConstraintExpressions(stringId, realIdent.toString()));
			str.append(realIdent).append("\t").append(getSetCut(newState));
			str.append(getTreeEvaluation(child, ident.append("\t"),
					finalStates));
			// Only a leaf with a non-final state returns. A final state breaks, and a non-final
			// inner node simply falls out of its block.
			if (!child.hasChildren() && (!finalStates.contains(newState))) {
				str.append(realIdent).append("\t").append("return;\n");

			} else {
				if (finalStates.contains(newState)) {
					str.append(realIdent).append("\t").append("break;\n");
				}
			}
			str.append(realIdent).append("}\n");
			// After the last guard, the node's next cut is the fallback when no guard condition
			// held.
			if (child.isLastGuard()) {
				String cut = node.getNextCut();
				str.append(realIdent).append(getSetCut(cut));
				if (!it.hasNext() && (!finalStates.contains(cut))) {
					str.append(realIdent).append("return;\n");
				} else {
					if (finalStates.contains(cut)) {
						str.append(realIdent).append("break;\n");
					}
				}
			}
			// A non-guard child ends the case with break.
			if(!child.isGuard())
				str.append(realIdent).append("break;\n");
			childNumber++;
		}
		return str.toString();
	}

	private static String getSetCut(String newState) {
		StringBuffer str = new StringBuffer();
		str.append("activeMSD").
		append(".setCut(").append(newState).append(");\n"); 
		return str.toString();
	}

	private static String getConstraintExpressions(int id, String ident) {
		StringBuffer str = new StringBuffer();
		str.append(ident).append("if(").append("evaluateCondition");
		str.append("(").append(id).append(",")
				.append("activeMSD");
		str.append("))\n").append(ident).append("{\n");
		return str.toString();
	}

	/**
	 * Emits evaluateCondition as a switch over condition numbers. Every number sharing the same
	 * expression text, taken from repetitionMap, becomes an extra case label before one return of
	 * that expression. Unmatched numbers return false.
	 */
	public static String generateEvaluateCondition(String inits,
			HashMap<Integer, String> condNumberToCondExpression,
			HashMap<String, ArrayList<Integer>> repetitionMap) {
		StringBuffer str = new StringBuffer(200);
		str.append("\t").append("@SuppressWarnings(\"unused\")");
		str.append("\n\tprivate boolean ").append("evaluateCondition");
		str.append("(int ").append("conditionNumber").append(",")
		.append("ActiveMSDAspect");
		str.append(" ").append("activeMSD").append(")\n\t{\n");
		str.append(inits).append("\t\tswitch (").append("conditionNumber")
				.append(")\n\t\t{\n");
		Iterator<Integer> it = condNumberToCondExpression.keySet().iterator();
		while (it.hasNext()) {
			Integer i = it.next();
			int count = 0;
			String expression = condNumberToCondExpression.get(i);
			str.append("\t\t\tcase ").append(i).append(": ");
			// repetitionMap must have an entry for every expression, or this throws
			// NullPointerException.
			Iterator<Integer> repIt = repetitionMap.get(expression).iterator();
			while (repIt.hasNext()) {
				count++;
				if (count % MAX_CASE == 0)
					str.append("\n\t\t\t");
				str.append("case ").append(repIt.next()).append(": ");
			}
			str.append("\n\t\t\t\treturn ");
			str.append(expression).append(";\n");
		}
		str.append("\t\t}\n");
		str.append("\t\treturn false;\n\t}\n\n");
		return str.toString();
	}

	/**
	 * The method header declares a local unification flag starting at false, which generated
	 * branches set to true.
	 */
	public static String generateChangeCutStateConstants() {
		StringBuffer str = new StringBuffer(300);
		str.append("\t// MSD Logic:\n");
		str.append("\tprotected void  changeActiveMSDCutState(int ").append("MSDm");
		str.append(", Object ").append(
				"sourceObject")
				.append(", Object ");
		str.append("targetObject").append(",").
		append("ActiveMSDAspect");
		str.append(" ").append("activeMSD").append(",\n");
		str.append("\t\tArrayList args)\n").append("\t{\n");
		str.append("\n\t\tboolean ").append("unification").append("=false;");
		str.append("\n\t\tswitch (").append("MSDm")
				.append(")\n\t\t{\n");
		return str.toString();
	}

	public static String generateChangeCutStateCloser() {
		StringBuffer str = new StringBuffer();
		// Closes the switch; after any break, completion runs only when checkViolation returns
		// true.
		str.append("\t\t\t}\n\t\tif(").append("activeMSD").append(".checkViolation()");
		str.append(")\n\t\t\t").append("activeMSD");
		str.append(".completion();\n\t}\n\n");
		return str.toString();
	}

	public static String generateDoBindings(String inst,
			StringBuffer changeCutStateInits) {
		StringBuffer str = new StringBuffer(300);
		str.append("\n\t").append("@SuppressWarnings(\"unused\")").append(
				"\n\t");
		str.append("protected void doBindings(ActiveMSDAspect activeMSD)\n")
				.append("\t{\n");
		// Binding initialisations come before the instance code in the generated body.
		str.append(changeCutStateInits).append(inst).append("\t}\n\n");
		return str.toString();
	}

	public static String getLoopEvaluation(int id) {
		return new StringBuilder("activeMSD.countLoop(")
				.append(id).append(")").toString();
	}

	static String getInstanceEquals(String cons, String obj) {
		return new StringBuilder("activeMSD.instancesEquals(")
				.append(cons).append(",").append(obj)
				.append(")").toString();
	}

	static String getInstanceGetter(String constant) {
		return new StringBuilder("activeMSD.getLineInstance(")
				.append(constant).append(")").toString();
	}

	static String getInstanceSetter(String constant, String obj) {
		return new StringBuilder("activeMSD.setLineInstance(")
				.append(constant).append(",").append(obj).append(")")
				.toString();
	}

	public static String generateCheckSenderOwnerType(String type) {
		// Produces a condition fragment starting with && that is meant to be passed as
		// compositionCheck into the branch builders.
		return new StringBuilder(
				"\n\t\t\t\t\t&& activeMSD.checkOwnerType(sourceObject,")
				.append(type).append(".class)").toString();
	}

	public static String generateCheckSenderOwnerEqual(String ownerConstant) {
		return new StringBuilder(
				"\n\t\t\t\t\t&& activeMSD.ownerInstanceEqual(sourceObject,")
				.append(ownerConstant).append(")").toString();
	}

	public static String generateCheckReceiverOwnerType(String type) {
		return new StringBuilder(
				"\n\t\t\t\t\t&& activeMSD.checkOwnerType(targetObject,")
				.append(type).append(".class)").toString();
	}

	public static String generateCheckReceiverOwnerEqual(String ownerConstant) {
		return new StringBuilder(
				"\n\t\t\t\t\t&& activeMSD.ownerInstanceEqual(targetObject,")
				.append(ownerConstant).append(")").toString();
	}

	public static String checkEqualsOwners() {
		return "\n\t\t\t\t\t&& activeMSD.checkEqualOwners(sourceObject,targetObject)";
	}

	public static String generateSenderOwnerSet(String bindingConstant) {
		// Binds the given line to the owner of sourceObject through an IPart cast.
		return new StringBuilder("\t\t\t\t\t\tactiveMSD.setLineInstance(")
				.append(bindingConstant).append(",(").append("(IPart)").
				append("sourceObject").append(")").append(".getOwner()").append(");\n").toString();
	}

	public static String generateReceiverOwnerSet(String bindingConstant) {
		return new StringBuilder("\t\t\t\t\t\tactiveMSD.setLineInstance(")
				.append(bindingConstant).append(",(").append("(IPart)").
				append("targetObject").append(")").append(".getOwner()").append(");\n").toString();
	}

}
