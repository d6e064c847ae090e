/*
 * Builds the compiler's model of one UML Interaction. It first collects the leaf lifelines. It
 * then walks the fragments in order, turning relevant messages, state invariants or asserts,
 * combined fragments and operand-closing sync constraints into MSD fragments. Each fragment is
 * registered under an InteractionFragmentKey, both in an ordered key list and in a key-to-fragment
 * map, and it also feeds the message, executable-message, constraint and argument sets.
 * Interactions without decomposed lifelines are walked directly. Others go through a recursive
 * composition walk that matches fragments across decomposition levels and unifies them before
 * registering. A stack of open combined fragments lets each operand find its parent, and
 * InteractionGraph is built from the finished collections.
 */
package msd.compiler.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import msd.compiler.errors.MSDCompilerRunTimeException;
import msd.compiler.errors.MSDErrorHandler;
import msd.uml.ModalProfileUtils;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.uml2.uml.BehaviorExecutionSpecification;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.InteractionOperand;
import org.eclipse.uml2.uml.InteractionOperatorKind;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.StateInvariant;

public class MSDInteraction extends MSDInteractionFragment{
	/**
	 * A compile-time switch; while it is true, handleInteractionOperand closes every operand with
	 * a sync constraint after its contents.
	 */
	private static final boolean SYNC = true;
	static final String STAB = "STAB";
	
	
	/**
	 * Holds both ends of each message registered by handleOccurrenceSpecification, so the end met
	 * second is skipped instead of registering the message twice.
	 */
	private HashSet<MessageOccurrenceSpecification> alreadyProcessed;
	/**
	 * The composition walk's own record of message ends. It is kept apart from alreadyProcessed
	 * because dealWithTwinOccurence marks a message before handleFragmnet registers it; with one
	 * shared set, handleFragmnet would find the message already marked and drop it.
	 */
	private HashSet<MessageOccurrenceSpecification> alreadyProcessedComposedUse;
	/**
	 * Keys in the order their fragments were registered; combined fragments come before their
	 * contents, and each operand's sync constraint comes after them.
	 */
	private ArrayList<InteractionFragmentKey> fragmentsOrderedList;
	
	private HashSet<MSDMessage> MUSDMessages;
	private HashSet<MSDMessage> executableMessages;
	private HashSet<MUSDArgument> privateVariables;
	private HashSet<MSDConstraint> constraints;
	private HashMap<InteractionFragmentKey,MSDInteractionFragment> interKeyToInterFragments;
	private InteractionGraph graph;
	/**
	 * Combined fragments whose operands are being walked; the top is the parent of any operand met
	 * next.
	 */
	private Stack<MUSDCombinedFragment> workingCombFragment;
	/**
	 * Maps each loop fragment to its number; non-loop combined fragments never get an entry.
	 */
	private HashMap<MUSDCombinedFragment,Integer> loopFragmentsMap;
	/**
	 * Next loop number to hand out, so the first loop gets 0, the next 1, and so on.
	 */
	private int combinedCounter = 0;
	private boolean isTest;
	
	/**
	 * Lifelines must be collected before any fragment is handled, because every MSDMessage is
	 * built against coveredLifeLines. The graph is built last, from the finished lists. An
	 * MSDCompilerRunTimeException is passed on to the caller.
	 */
	public MSDInteraction(Interaction inter){
		super(inter.getName());
		isImmediate = true;
		Boolean isFlat = isFlat(inter);
		// Called once per interaction, before any fragment or message is handled.
		MUSDArgument.initIdentValue();
		MUSDMessages = new HashSet<MSDMessage>();
		executableMessages = new HashSet<MSDMessage>();
		privateVariables = new HashSet<MUSDArgument>();
		constraints = new HashSet<MSDConstraint>();
		alreadyProcessed = new HashSet<MessageOccurrenceSpecification>();
		alreadyProcessedComposedUse = new HashSet<MessageOccurrenceSpecification>();
		fragmentsOrderedList = new ArrayList<InteractionFragmentKey>();
		interKeyToInterFragments = new  HashMap<InteractionFragmentKey,MSDInteractionFragment>();
		workingCombFragment = new Stack<MUSDCombinedFragment>();
		loopFragmentsMap = new HashMap<MUSDCombinedFragment,Integer>();
		// The interaction counts as a test when either it or its owner is flagged; the cast
		// requires the owner to be a BehavioredClassifier.
		this.isTest = ModalProfileUtils.isTest((BehavioredClassifier)inter.getOwner()) ||ModalProfileUtils.isTest(inter);
		// The top-level call passes no parent line; decomposed lines become parents further down
		// the recursion.
		coveredLifeLines = getInteractionLifelines(inter.getLifelines(),null);
		if (isFlat){
			appendInteractionsToInterKeyMap(inter.getFragments());
		}else{ //new compsed 
			// The duration of the composition walk is printed to standard output.
			long t = System.currentTimeMillis();
			appendInteractionsToInterKeyMapCompVerstion(inter);
			System.out.println("Composition Algorithm for the interaction tree: "+name+" took: "+(System.currentTimeMillis() - t)+" millis");
		}
		graph = new InteractionGraph(this);
	}
	
	/**
	 * Returns false as soon as any lifeline has a decomposition; an interaction with no lifelines
	 * counts as flat.
	 */
	private Boolean isFlat(Interaction inter) {
		for (Lifeline l: inter.getLifelines()){
			if (l.getDecomposedAs() != null)
				return false;
		}
		return true;
	}

	/**
	 * Flattens lifelines to their leaves by recursing into each decomposition's referenced
	 * interaction, tagging each leaf with the composed line directly above it. For example, if A
	 * decomposes into an interaction with B and C, the result is [B(parent A), C(parent A)]. A
	 * stub line is skipped together with everything under it. Throws when a decomposition refers
	 * to nothing.
	 */
	private ArrayList<MSDLifeline> getInteractionLifelines(EList lifeLines,MSDLifeline parentLine) throws MSDCompilerRunTimeException {
		ArrayList<MSDLifeline> list = new ArrayList<MSDLifeline>();
		for (Iterator it = lifeLines.iterator(); it.hasNext();){
			Lifeline line = (Lifeline)it.next();
			if (new MSDLifeline(line).isStab()){
				continue;
			}
			if (line.getDecomposedAs() == null) //Leaf Lifeline (to be covered by messages)
				list.add(new MSDLifeline(line,parentLine));
			else{ //Composed Lifeline (need to perform recursive search for leaves)
				if (line.getDecomposedAs().getRefersTo() == null){
					throw new MSDCompilerRunTimeException("line's decomposition field is not null" +
							"but it refersTo field is null", this, line);
				}
				EList decLines = line.getDecomposedAs().getRefersTo().getLifelines();
				list.addAll(getInteractionLifelines(decLines, new MSDLifeline(line)));
			}
		}
		return list;
	}
	
	/**
	 * Used for the top-level fragments, for a combined fragment's operands and for an operand's
	 * contents, so registration follows model order. If any fragment throws, the error is reported
	 * and the process exits with status 1.
	 */
	private void appendInteractionsToInterKeyMap(EList fragments){
		for (Iterator it = fragments.iterator(); it.hasNext();){
			InteractionFragment fragment = (InteractionFragment)it.next();
			try{
				handleFragmnet(fragment);
			}catch(Exception e){
				MSDErrorHandler.printErrorInAddingFragment(this, fragment, e);
				System.exit(1);
			}
		}
	}

	/**
	 * Asserts are tested before combined fragments, so an assert CombinedFragment becomes a
	 * constraint and never a MUSDCombinedFragment. Fragment kinds not tested here, such as
	 * execution specifications, are ignored.
	 */
	private void handleFragmnet(InteractionFragment fragment) {
		boolean isExe = ModalProfileUtils.getExecutionBooleanValue(fragment);
		boolean isHot = ModalProfileUtils.getTemperatureBooleanValue(fragment);
		
		if (fragment instanceof StateInvariant || isFragmentAnAssert(fragment)){
			handleStateInvariant(fragment,isHot,isExe);
			return;
		}
		if (fragment instanceof MessageOccurrenceSpecification){
			handleOccurrenceSpecification((MessageOccurrenceSpecification)fragment,isHot,isExe);
		}
		if (fragment instanceof CombinedFragment){
			handleCombinedFragment((CombinedFragment)fragment,isHot,isExe);
		}
		if (fragment instanceof InteractionOperand){
			handleInteractionOperand((InteractionOperand)fragment);
		}
	}
	
	private boolean isFragmentAnAssert(InteractionFragment fragment) {
		if (fragment instanceof CombinedFragment){
			if (((CombinedFragment)fragment).getInteractionOperator().getValue() == InteractionOperatorKind.ASSERT)
				return true;
		}
		return false;
	}

	/**
	 * Registers a message at whichever of its two ends appears first in fragment order. The
	 * temperature and execution flags passed in from the fragment are replaced by the message's
	 * own values, and the key covers the message's lines rather than the occurrence's.
	 */
	private void handleOccurrenceSpecification(MessageOccurrenceSpecification mos, boolean isHot, boolean isExe) {
		Message mes = mos.getMessage();
		if (mes == null || !MSDMessage.isRelevantMessage(mes))
			return;
		MSDMessage MUSDMes = new MSDMessage(mes,coveredLifeLines);
		isExe = ModalProfileUtils.getExecutionBooleanValue(mes);
		isHot = ModalProfileUtils.getTemperatureBooleanValue(mes);
		MessageOccurrenceSpecification twinOccurence;
		// The other end of the message is found by comparing this occurrence with the receive
		// point, so both ends can be marked at once.
		if (MUSDMes.getReceivePoint().equals(mos)) {
			twinOccurence = MUSDMes.getSendPoint();
		}else {
			twinOccurence = MUSDMes.getReceivePoint();
		}
		if (!alreadyProcessed.contains(mos)){
			// Each end builds its own exact argument names, so the message is kept from the first
			// end alone.
			MUSDMessages.add(MUSDMes);
			if (isExe)
				executableMessages.add(MUSDMes);
			InteractionFragmentKey key = new InteractionFragmentKey(isHot,isExe,MUSDMes.getCoveredLines());
			interKeyToInterFragments.put(key, MUSDMes);
			privateVariables.addAll(MUSDMes.getArguments());
			fragmentsOrderedList.add(key);
			alreadyProcessed.add(mos);
			alreadyProcessed.add(twinOccurence);
		}
	}
	
	
	/**
	 * Constraints are not de-duplicated; each invariant or assert met is registered with a fresh
	 * key over the constraint's covered lines.
	 */
	private void handleStateInvariant(InteractionFragment fragment, boolean isHot, boolean isExe){
		MSDConstraint constraint = new MSDConstraint(fragment, isExe, isHot);
		InteractionFragmentKey key = new InteractionFragmentKey(isHot,isExe,constraint.getCoveredLines());
		interKeyToInterFragments.put(key,constraint);
		constraints.add(constraint);
		fragmentsOrderedList.add(key);
	}
	
	/**
	 * The loop number is assigned and the key added before the operands are walked, so the
	 * combined fragment precedes its contents in the ordered list. Popping afterwards restores the
	 * outer combined fragment as the parent of any later operands at the enclosing level.
	 */
	private void handleCombinedFragment(CombinedFragment fragment, boolean isHot, boolean isExe) {
		MUSDCombinedFragment combined = new MUSDCombinedFragment(fragment,this);
		updateLoopMap(combined);
		workingCombFragment.push(combined);
		InteractionFragmentKey key = new InteractionFragmentKey(isHot,isExe,combined.getCoveredLines());
		interKeyToInterFragments.put(key, combined);
		fragmentsOrderedList.add(key);
		appendInteractionsToInterKeyMap(fragment.getOperands());
		workingCombFragment.pop();
	}

	/**
	 * Needs a combined fragment on the stack, which handleCombinedFragment provides; the operand
	 * gets no key of its own, only its contents and its closing sync constraint do.
	 */
	private void handleInteractionOperand(InteractionOperand operand) {
		MUSDCombinedFragment currentComb = workingCombFragment.peek();
		MUSDInteractionOperand op = new MUSDInteractionOperand(operand,currentComb);
		currentComb.addOperand(op);
		appendInteractionsToInterKeyMap(operand.getFragments());
		if (SYNC)
			appendSyncObject(currentComb.getCoveredLines(),op);
	}

	//The sync obejct is used for graph algorithm, it collects all the fragment at the end of an operand
	private void appendSyncObject(ArrayList<MSDLifeline> lines,	MUSDInteractionOperand op) {
		// The sync key is always cold and executable and spans every line of the enclosing
		// combined fragment; setLastFragment lets the operand point to its closing node.
		MSDConstraint syncContraint = MSDConstraint.getSyncConstraint(lines);
		InteractionFragmentKey key = new InteractionFragmentKey(false, true, lines);
		interKeyToInterFragments.put(key,syncContraint);
		fragmentsOrderedList.add(key);
		op.setLastFragment(syncContraint);
	}
	
	private void updateLoopMap(MUSDCombinedFragment combined){
		if (combined.getType() != MSDInteractionFragmentType.LOOP) //only loops are numbered; combinedcounter is used for distinguish between different loops
			return;
		loopFragmentsMap.put(combined,combinedCounter++);
	}
	
	/**
	 * Starts the composition walk at the root with an empty up list, no side list, index 0, no
	 * decomposed line and the last flag set.
	 */
	private void appendInteractionsToInterKeyMapCompVerstion(Interaction inter){
		MSDInteractionNode root = new MSDInteractionNode(inter);
		appendConstructsToGlobalList(root,new ArrayList<InteractionFragment>(),null,0,null,true);
	}
	
	/*
	 * The compsed algorithm for WSD/SD-slice compsed interactions' tree
	 * eliminates irrelevant fragments (behavior execution specifications and message occurence spec without message)
	 * replace appendInteractionsToInterKeyMap function
	 */
	private int appendConstructsToGlobalList(MSDInteractionNode node,ArrayList<InteractionFragment> upFragmentList,ArrayList<InteractionFragment> sideFragmentList,int downIndex, Lifeline decomposedLine, boolean lastDecomposedLineForUpFragment){
		EList fragments = node.getInteraction().getFragments();
		int nextDownIndex = 0;
		// Starting at downIndex lets a child node resume after the fragment it matched on the
		// previous descent.
		for (int i = downIndex; i < fragments.size(); i++){
			InteractionFragment fragment = (InteractionFragment) fragments.get(i);
			if (isIrelevantFragment(fragment))
				continue;
			EList lineList;
			if (fragment instanceof MessageOccurrenceSpecification){
				lineList = dealWithTwinOccurence((MessageOccurrenceSpecification)fragment);
			}else{
				lineList = fragment.getCovereds();
			}
			if (lineList == null)
				continue; //no need to consider this fragment anymore it is already in the list
			boolean decomposed = false;
			ArrayList<InteractionFragment> nextSideFragmentList = new ArrayList<InteractionFragment>();
			// The parent-level fragment that led into this node, or null at the root or when a
			// child is drained at the end.
			InteractionFragment upFragment = (upFragmentList.size() > 0 ? getLastInList(upFragmentList) : null);
			// Only the descent through this composed line is marked last, and only that descent
			// may complete a unification.
			String lastName = getLastDecomposedName(lineList,node);
			// Pushed for the recursive calls and popped right after them, so later fragments at
			// this level see the same up list as before.
			upFragmentList.add(fragment);
			for (Iterator it = lineList.iterator(); it.hasNext();){
				Lifeline line = (Lifeline)it.next();
				if (node.isComposedLine(line)){
					boolean last = line.getName().equals(lastName);
					nextDownIndex = appendConstructsToGlobalList(node.getLineChildrenNode(line),upFragmentList,nextSideFragmentList,node.getNextDownIndex(line),line,last);
					// Each composed line keeps its own resume index, so two lines of one node
					// advance independently.
					node.setNextDownIndex(line,nextDownIndex);
					decomposed = true;
				}
			}
			upFragmentList.remove(upFragmentList.size() -1);
			if (decomposed){ //Message cannot be handled before its decomposed lines are all encountered before
				// A fragment that itself crossed decomposed lines can still be the match its
				// parent is waiting for; if so, the parent resumes after it.
				if (decomposedLine != null && checkStaticUnificaiotn(fragment,upFragment,decomposedLine)){
					return i + 1; //means there is malstrom and we can stop
				}
				continue; //decomposed lines crossed so continue to move down
			}

			if (decomposedLine != null && checkStaticUnificaiotn(fragment,upFragment,decomposedLine)){ /* decomposedLine != null so can backward (up)
				 if composed line do not interfare, we can do backward matching (up) */
				if (!lastDecomposedLineForUpFragment){
					sideFragmentList.add(fragment); //can be unified only as as part of unification with its up fragment
				}else{ //lastDecomposedLineForUpFragment is true
					MSDInteractionFragment msdFragment = unifyFragments(fragment,upFragmentList,sideFragmentList);
					handleUnifiedFragment(msdFragment,fragment,upFragment);
				}
				return i + 1;
			} /*forward matching */
			// No composed line and no match upward, so the fragment is registered directly, as in
			// the flat walk.
			handleFragmnet(fragment);
		}
		// Drains what is left of every child. With an empty up list the up fragment is null, so no
		// fragment can match and each remaining one is registered forward.
		for (Lifeline line : node.getComposedLines()){
			if (node.getLineChildrenNode(line) != null)
				appendConstructsToGlobalList(node.getLineChildrenNode(line),new ArrayList<InteractionFragment>(),null,node.getNextDownIndex(line),line,true);
		}
		return fragments.size();
	}

	/**
	 * Returns the name of the last composed line in the list's order, or an empty string when
	 * there is none. Lines are compared by name, so every composed line with that name counts as
	 * last.
	 */
	private String getLastDecomposedName(EList lineList,MSDInteractionNode node) {
		String name = "";
		for (Iterator it = lineList.iterator(); it.hasNext();){
			Lifeline line = (Lifeline)it.next();
			if (node.isComposedLine(line))
				name = line.getName();
		}
		return name;
	}

	/**
	 * Execution specifications and occurrences with no message carry nothing to register, so the
	 * walk skips them.
	 */
	private boolean isIrelevantFragment(InteractionFragment fragment) {
		if (fragment instanceof BehaviorExecutionSpecification)
			return true;
		if (fragment instanceof MessageOccurrenceSpecification){
			if (((MessageOccurrenceSpecification)fragment).getMessage() == null)
				return true;
		}
		return false;
	}

	/**
	 * At the first end met, returns the covered lines of both ends without duplicates and marks
	 * both ends; for example, a send on A and a receive on B give [A, B]. Returns null at the
	 * second end or for an irrelevant message, and the caller then skips the fragment.
	 */
	private EList dealWithTwinOccurence(MessageOccurrenceSpecification mos) {
		Message mes = mos.getMessage();
		if (mes == null || !MSDMessage.isRelevantMessage(mes))
			return null;
		MSDMessage MUSDMes = new MSDMessage(mes,coveredLifeLines);
		MessageOccurrenceSpecification twinOccurence;
		if (MUSDMes.getReceivePoint().equals(mos)) {
			twinOccurence = MUSDMes.getSendPoint();
		}else {
			twinOccurence = MUSDMes.getReceivePoint();
		}
		if (!alreadyProcessedComposedUse.contains(mos)){
			EList list = new UniqueEList(mos.getCovereds());
			list.addAll(twinOccurence.getCovereds());
			alreadyProcessedComposedUse.add(mos);
			alreadyProcessedComposedUse.add(twinOccurence);
			return list;
		}
		return null;
	}
	
	/**
	 * Registers a unified fragment the same way the flat handlers do. Its flags come from the down
	 * fragment, so a unified constraint is keyed as cold and not executable.
	 */
	private void handleUnifiedFragment(MSDInteractionFragment msdFragment, InteractionFragment downFragment,InteractionFragment upFragment) {
		boolean isHot = retreiveTemperature(downFragment,upFragment);
		boolean isExe = retreiveExecute(downFragment,upFragment);
		InteractionFragmentKey key = new InteractionFragmentKey(isHot,isExe,msdFragment.getCoveredLines());
		interKeyToInterFragments.put(key,msdFragment);
		fragmentsOrderedList.add(key);
		if (msdFragment.type == MSDInteractionFragmentType.MESSAGE){
			MSDMessage mes = (MSDMessage)msdFragment;
			MUSDMessages.add(mes);
			if (isExe)
				executableMessages.add(mes);
			privateVariables.addAll(mes.getArguments());
		}
		if (msdFragment.type == MSDInteractionFragmentType.CONSTRAINT){
			constraints.add((MSDConstraint)msdFragment);
		}
	}

	/**
	 * Only a message carries the flag here; the result is the down message's execution value, and
	 * constraints get false.
	 */
	private boolean retreiveExecute(InteractionFragment downFragment, InteractionFragment upFragment) {
		if (downFragment instanceof MessageOccurrenceSpecification){
			MessageOccurrenceSpecification downMos = (MessageOccurrenceSpecification)downFragment;
			MessageOccurrenceSpecification upMos = (MessageOccurrenceSpecification)upFragment;
			boolean downIsExe = ModalProfileUtils.getExecutionBooleanValue(downMos.getMessage());
			ModalProfileUtils.getExecutionBooleanValue(upMos.getMessage());
			return downIsExe;
		}
		return false;
	}
	
	/**
	 * Same rule as retreiveExecute, applied to temperature: the down message decides, and
	 * constraints get false.
	 */
	private boolean retreiveTemperature(InteractionFragment downFragment,InteractionFragment upFragment) {
		if (downFragment instanceof MessageOccurrenceSpecification){
			MessageOccurrenceSpecification downMos = (MessageOccurrenceSpecification)downFragment;
			MessageOccurrenceSpecification upMos = (MessageOccurrenceSpecification)upFragment;
			boolean downIsHot = ModalProfileUtils.getTemperatureBooleanValue(downMos.getMessage());
			ModalProfileUtils.getTemperatureBooleanValue(upMos.getMessage());
			return downIsHot;
		}
		return false;
	}


	/**
	 * Unifies only like with like: two messages, or two constraints where an assert counts as a
	 * constraint. A mixed pair gives null.
	 */
	private MSDInteractionFragment unifyFragments(InteractionFragment fragment,ArrayList<InteractionFragment> upFragmentList,ArrayList<InteractionFragment> sideFragmentList) {
		InteractionFragment upFragment = getLastInList(upFragmentList);
		if (fragment instanceof MessageOccurrenceSpecification && upFragment instanceof MessageOccurrenceSpecification){
			return unifyMOS((MessageOccurrenceSpecification)fragment,upFragmentList,sideFragmentList);
		}
		if ((fragment instanceof StateInvariant || isFragmentAnAssert(fragment)) && 
				(upFragment instanceof StateInvariant || isFragmentAnAssert(upFragment))){
			return unifyConstraint(fragment,upFragmentList,sideFragmentList);
		}
		return null;
	}

	/**
	 * The up and side constraints are all built with the down constraint's temperature and
	 * execution, so the unified result carries the down flags.
	 */
	private MSDInteractionFragment unifyConstraint(InteractionFragment fragment,ArrayList<InteractionFragment> upFragmentList,ArrayList<InteractionFragment> sideFragmentList) {
		boolean isHot = ModalProfileUtils.getTemperatureBooleanValue(fragment);
		boolean isExe =  ModalProfileUtils.getExecutionBooleanValue(fragment);
		MSDConstraint downConstraint = new MSDConstraint(fragment,isExe,isHot);
		ArrayList<InteractionFragment> relevantFragmentsList = getRelevantFragmentList(upFragmentList); //return list of fragment that all can be
																									   //unified with the down fragment
		ArrayList<MSDConstraint> upConstraints = buildConstraintsList(relevantFragmentsList,isExe,isHot);
		ArrayList<MSDConstraint> sideConstraints = buildConstraintsList(sideFragmentList,isExe,isHot);
		downConstraint.unifyWith(upConstraints,sideConstraints);
		return downConstraint;
	}
	
	/**
	 * Walks backward from the last entry and collects it together with each earlier entry that
	 * unifies with it, stopping at the first one that does not. For example, in [c1, c2, c3], if
	 * c2 unifies with c3 and c1 does not, the result is [c3, c2], nearest first. The list must not
	 * be empty.
	 */
	private ArrayList<InteractionFragment> getRelevantFragmentList(ArrayList<InteractionFragment> list){
		ArrayList<InteractionFragment> resList = new ArrayList<InteractionFragment>();
		InteractionFragment upFragment = list.get(list.size()-1);
		resList.add(upFragment);
		for(int i = list.size()-2; i >= 0; i--){
			InteractionFragment fragment = list.get(i);
			if (!checkConstraintsUnification(upFragment,fragment)){
				return resList;
			}
			resList.add(fragment);
		}
		return resList;
	}
	
	private ArrayList<MSDConstraint> buildConstraintsList(ArrayList<InteractionFragment> fragmentList,boolean isExe,boolean isHot){
		ArrayList<MSDConstraint> list = new ArrayList<MSDConstraint>();
		for (InteractionFragment fragment : fragmentList){
			list.add(new MSDConstraint(fragment,isExe,isHot));
		}
		return list;
	}

	/**
	 * Each up and side occurrence is rebuilt as an MSDMessage over the leaf lines and merged into
	 * the down message.
	 */
	private MSDInteractionFragment unifyMOS(MessageOccurrenceSpecification downMOS,
			ArrayList<InteractionFragment> upFragmentList,ArrayList<InteractionFragment> sideFragmentList) {
		MSDMessage downMes = new MSDMessage(downMOS.getMessage(),coveredLifeLines);
		ArrayList<MSDMessage> upList = getMessageList(getRelevantMessageList(upFragmentList));
		ArrayList<MSDMessage> sideList = getMessageList(sideFragmentList);
		downMes.unifyWith(upList,sideList);
		return downMes;
	}
	
	/*
	 * return a list for interaction fragment that are relevant for the unification
	 * according to buttom-up unification
	 */
	private ArrayList<InteractionFragment> getRelevantMessageList(ArrayList<InteractionFragment> list){
		ArrayList<InteractionFragment> resList = new ArrayList<InteractionFragment>();
		InteractionFragment upFragment = getLastInList(list);
		resList.add(upFragment);
		MessageOccurrenceSpecification upMos = (MessageOccurrenceSpecification)upFragment;
		for(int i = list.size()-2; i >= 0; i--){
			InteractionFragment fragment = list.get(i);
			if (!(fragment instanceof MessageOccurrenceSpecification)){
				return resList;
			}
			MessageOccurrenceSpecification mos = (MessageOccurrenceSpecification)fragment;
			if (!mos.getMessage().getName().equals(upMos.getMessage().getName())){
				return resList;
			}
			resList.add(fragment);
		}
		return resList;
	}
	
	/**
	 * Every entry must be a message occurrence. On the unification path this holds, because side
	 * entries matched an up fragment that was a message.
	 */
	private ArrayList<MSDMessage> getMessageList(ArrayList<InteractionFragment> list){
		ArrayList<MSDMessage> resList = new ArrayList<MSDMessage>();
		for (InteractionFragment frag : list){
			MessageOccurrenceSpecification mos = (MessageOccurrenceSpecification)frag;
			resList.add(new MSDMessage(mos.getMessage(),coveredLifeLines));
		}
		return resList;
	}
	
	
	/**
	 * Pairs a message only with a message and a constraint only with a constraint; a mixed pair or
	 * a null up fragment gives false, so no match is found.
	 */
	private boolean checkStaticUnificaiotn(InteractionFragment fragment,InteractionFragment upFragment, Lifeline line) {
		if (fragment instanceof MessageOccurrenceSpecification && upFragment instanceof MessageOccurrenceSpecification){
			return checkOccurencesUnification((MessageOccurrenceSpecification)fragment,(MessageOccurrenceSpecification)upFragment,line);
		}
		if ((fragment instanceof StateInvariant || isFragmentAnAssert(fragment)) && 
				(upFragment instanceof StateInvariant || isFragmentAnAssert(upFragment))){
			return checkConstraintsUnification(fragment,upFragment,line);
		}
		return false;
	}

	private boolean checkOccurencesUnification(MessageOccurrenceSpecification downMOS,MessageOccurrenceSpecification upMOS, Lifeline line){
		MSDMessage downMes = new MSDMessage(downMOS.getMessage(),coveredLifeLines);
		MSDMessage upMes = new MSDMessage(upMOS.getMessage(),coveredLifeLines);
		return downMes.checkUnificationWith(upMes,line);
	}
	
	/**
	 * The line-aware check used while walking; both constraints are built with the down fragment's
	 * flags.
	 */
	private boolean checkConstraintsUnification(InteractionFragment fragment,InteractionFragment upFragment, Lifeline line){
		boolean isHot = ModalProfileUtils.getTemperatureBooleanValue(fragment);
		boolean isExe =  ModalProfileUtils.getExecutionBooleanValue(fragment);
		MSDConstraint downConstraint = new MSDConstraint(fragment,isExe,isHot);
		MSDConstraint upConstraint = new MSDConstraint(upFragment,isExe,isHot);
		return downConstraint.checkUnification(upConstraint,line);
	} 
	
	/**
	 * The line-free check used by getRelevantFragmentList to extend the up chain.
	 */
	private boolean checkConstraintsUnification(InteractionFragment fragment, InteractionFragment upFragment){
		boolean isHot = ModalProfileUtils.getTemperatureBooleanValue(fragment);
		boolean isExe =  ModalProfileUtils.getExecutionBooleanValue(fragment);
		MSDConstraint downConstraint = new MSDConstraint(fragment,isExe,isHot);
		MSDConstraint upConstraint = new MSDConstraint(upFragment,isExe,isHot);
		return downConstraint.checkUnification(upConstraint);
	}

	private InteractionFragment getLastInList(ArrayList<InteractionFragment> list){
		return list.get(list.size()-1);
	}
	
	/**
	 * Returns the list itself, not a copy.
	 */
	ArrayList<InteractionFragmentKey> getFragmentsOrderedList() {
		return fragmentsOrderedList;
	}

	
	public HashSet<MSDMessage> getMessages(){
		return MUSDMessages;
	}
	

	
	public InteractionGraph getGraph() {
		return graph;
	}

	
	public HashMap<InteractionFragmentKey, MSDInteractionFragment> getInterKeyToInterFragments() {
		return interKeyToInterFragments;
	}

	
	public HashSet<MSDMessage> getExecutableMessages() {
		return executableMessages;
	}
	
	
	public HashSet<MSDConstraint> getConstraints() {
		return constraints;
	}

	
	public HashSet<MUSDArgument> getPrivateVariables() {
		return privateVariables;
	}

	
	/**
	 * Returns -1 for a combined fragment that is not a loop or was never registered.
	 */
	public int getLoopFragmentId(MUSDCombinedFragment loopFragment) {
		Integer i =loopFragmentsMap.get(loopFragment);
		if (i != null)
			return i;
		return -1;
	}

	
	public HashMap<MUSDCombinedFragment, Integer> getLoopFragmentsMap() {
		return loopFragmentsMap;
	}

	
	/**
	 * Fixed in the constructor from the test flag on the interaction or on its owner.
	 */
	public boolean isTest() {
		return isTest;
	}
	
	
	
	
}
