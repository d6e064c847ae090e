/*
 * Carries the traversal state of one combined fragment while InteractionGraph expands it. It
 * tracks the current operand and the cut the next operand starts from. It also keeps the dummy
 * nodes that end each operand, with the keys occurred on their paths, and the first and final real
 * nodes used to continue after the fragment or loop back into it. InteractionGraph pushes it on
 * its stack, reads and writes its package fields directly, and calls nextOperand after each guard.
 */
package msd.compiler.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

class CombinedObject 
{
	private MSDInteraction interaction;
	MUSDCombinedFragment currentCombFragment;
	private int index;
	MUSDInteractionOperand curOperand;
	StateNode realLastNode;
	StateNode firstNode;
	CutState lastCut;
	ArrayList<StateNode> dummyNodes;
	private HashMap<StateNode,HashSet<InteractionFragmentKey>> dummyToOccurMap;

	/**
	 * Starts at operand 0, so the fragment needs at least one operand. The cut argument is the cut
	 * after the combined key itself and seeds lastCut.
	 */
	CombinedObject(MSDInteraction interaction , MUSDCombinedFragment combined , CutState cut)
	{
		this.interaction = interaction;
		currentCombFragment = combined;
		this.dummyToOccurMap = new HashMap<StateNode,HashSet<InteractionFragmentKey>>();
		curOperand = combined.getOperands().get(0);
		this.index = 0;
		realLastNode = null;
		lastCut = cut;
		dummyNodes = new ArrayList<StateNode>();
	}

	/**
	 * With two operands, moving the index from 0 to 1 selects the second operand, and from 1 to 2
	 * sets curOperand to null. After that, isKeyLastInCurOperand can no longer be called.
	 */
	void nextOperand(){
		index++;
		if(index > this.currentCombFragment.getOperands().size()-1){
			this.curOperand = null;
		}else{
			this.curOperand = currentCombFragment.getOperands().get(index);
		}
	}

	boolean isKeyLastInCurOperand(InteractionFragmentKey key){
		MSDInteractionFragment fragment = this.getFragment(key);
		return this.curOperand.isLastFragment(fragment);
	}

	/**
	 * Valid only after realLastNode has been assigned, since it is null from construction.
	 */
	CutState getRealLastCutState(){
		return this.realLastNode.getCutState();
	}

	StateNode getRealLastNode(){
		return this.realLastNode;
	}

	CutState getLastCut(){
		return lastCut;
	}

	boolean isKeyLastEvent(InteractionFragmentKey key){
		MSDInteractionFragment frag = this.getFragment(key);
		return this.currentCombFragment.isLastFragment(frag);
	}

	private MSDInteractionFragment getFragment(InteractionFragmentKey key)
	{
		return this.interaction.getInterKeyToInterFragments().get(key);		
	}

	public StateNode getFirstNode(){
		return this.firstNode;
	}

	public void setFirstNode(StateNode firstNode){
		this.firstNode = firstNode;
	}

	public void putInDummyToOccurMap(StateNode dummyNode , HashSet<InteractionFragmentKey> occuredKeys){
		this.dummyToOccurMap.put(dummyNode , occuredKeys);
	}

	public HashSet<InteractionFragmentKey> getOccuredInterKey(StateNode node){
		return this.dummyToOccurMap.get(node);
	}	
}
