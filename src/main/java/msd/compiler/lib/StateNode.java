/*
 * One node of the compiled state space. Each node is identified by its cut state, has children
 * keyed by interaction fragment keys, and keeps per-combined-fragment lists of guard keys, dummy
 * children, and a combined next cut and node. Equality and hashing use only the cut state, so two
 * nodes with equal cuts are interchangeable as map or set keys. A combined fragment must be
 * registered with addCombinedFragment before its guards can be added.
 */
package msd.compiler.lib;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One Node in the Compiled MUSD State Space Automatic
 */
public class StateNode {
	private CutState cutState;
	private HashMap<InteractionFragmentKey, StateNode> children;
	private HashMap<MUSDCombinedFragment,ArrayList<InteractionFragmentKey>> comb2guardsList;
	private HashMap<StateNode,InteractionFragmentKey> dummyNodes;
	private boolean isExecute;
	private StateNode parent;
	private StateNode combinedNextNode;
	private CutState combinedNextCut;
	
	StateNode(CutState cutState,StateNode parent ){
		this.parent = parent;
		// Builds a new CutState from the argument instead of keeping the caller's reference;
		// combinedNextCut below starts as a second, separate instance built from the same cut.
		this.cutState = new CutState(cutState);
		this.isExecute =false;
		
		this.children  = new HashMap<InteractionFragmentKey, StateNode>();
		this.dummyNodes  = new HashMap<StateNode,InteractionFragmentKey>();
		this.comb2guardsList = new  HashMap<MUSDCombinedFragment,ArrayList<InteractionFragmentKey>>();
		combinedNextCut = new CutState(cutState);
	}
	
	void addCombinedFragment(MUSDCombinedFragment comb){
		// Registering the same combined fragment again replaces its guard list with an empty one.
		comb2guardsList.put(comb, new ArrayList<InteractionFragmentKey>());
	}
	
	boolean addCombinedFragmentGuard(MUSDCombinedFragment comb , InteractionFragmentKey key){
		// Returns false, and adds nothing, when the combined fragment was never registered.
		ArrayList<InteractionFragmentKey> list = comb2guardsList.get(comb);
		if(list!=null)
			return list.add(key);
		return false;
	}
	
	
	void addChild(InteractionFragmentKey key,StateNode node){
		// A key that is already present has its previous child replaced.
		this.children.put(key, node);
	}
	
	void setHot(boolean b){
		// dynamic setting of the currentCut.isHot
		this.cutState.setHot(b);
	}
	
	void setExecute(boolean b){
		this.isExecute = b;
	}
	
	boolean isExecute(){
		return this.isExecute;
	}
	
	int getChildrenNumber(){
		return this.children.keySet().size();
	}
	
	StateNode getParent(){
		return this.parent;
	}
	
	void addDummyChild(StateNode node , InteractionFragmentKey key){
		// Keys are StateNodes, which hash and compare by cut state, so two dummy nodes with equal
		// cuts share one entry and the later key wins.
		dummyNodes.put(node, key);
	}
	
	InteractionFragmentKey getDummyKey(StateNode node ){
		return dummyNodes.get(node);
	}
	
	void setCombinedNextCut(CutState cut){
		this.combinedNextCut = cut;
	}
	
	
	public boolean equals(Object o){
		// Casts without a type check: a non-StateNode argument throws ClassCastException and null
		// throws NullPointerException.
		StateNode s = (StateNode)o;
		return s.getCutState().equals(this.cutState);
	}

	/**
	 * Uses only the cut state, which equals also compares.
	 */
	public int hashCode(){
		return this.cutState.hashCode();
	}

	public HashMap<InteractionFragmentKey, StateNode> getChildren() {
		return children;
	}

	public CutState getCutState() {
		return cutState;
	}
	
	
	public boolean isHot(){
		return this.cutState.isHot();
	}

	public ArrayList<InteractionFragmentKey> getCombGuardList(MUSDCombinedFragment comb) {
		return comb2guardsList.get(comb);
	}

	public HashMap<MUSDCombinedFragment, ArrayList<InteractionFragmentKey>> getComb2guardList() {
		return comb2guardsList;
	}
	
	public CutState getChildrenState(InteractionFragmentKey key){
		StateNode son = children.get(key);
		// Null means no child is registered under this key.
		return (son!=null)?son.getCutState():null;
	}

	public CutState getCombinedNextCut() {
		return combinedNextCut;
	}

	public StateNode getCombinedNextNode() {
		return combinedNextNode;
	}

	public void setCombinedNextNode(StateNode node) {
		this.combinedNextNode = node;
	}
	
	public StateNode getChild(InteractionFragmentKey key ){
		return this.children.get(key);
		
	}

}
