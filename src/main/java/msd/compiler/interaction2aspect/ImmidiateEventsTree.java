package msd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import msd.compiler.lib.MSDConstraint;
import msd.compiler.lib.MSDInteraction;
import msd.compiler.lib.MSDInteractionFragment;
import msd.compiler.lib.MSDInteractionFragmentType;
import msd.compiler.lib.MUSDCombinedFragment;
import msd.compiler.lib.MUSDInteractionGuard;
import msd.compiler.stringutils.ChangeCutStringGen;

/**
 * ImmidiateEventsTree handles data about constraints and guards that 
 * follow a message directly. Every node other than the root stands for 
 * a constraint or a guard; the root has the id -1.
 *
 */
public class ImmidiateEventsTree {
	/**
	 * A serial number counter for all nodes in this tree.
	 */
	private int constraintNumber;
	
	/**
	 * Root of tree
	 */
	private ImmidiateEventsTreeNode root;
	
	
	/**
	 * Source of the cut maps and follower lists that the nodes are built from.
	 */
	private MessageData data;
	
	/**
	 * Key: id of a constraint or guard node. Value: the cut state string before it.
	 */
	private HashMap<Integer,String> beforeConstraintStates = new HashMap<Integer,String>();
	/**
	 * Key: id of a constraint node 
	 * Value: the cut state string after the constraint.
	 */
	private HashMap<Integer,String> afterConstraintStates = new HashMap<Integer,String>();
	/**
	 * These three maps are the builder's own objects, so entries added here are seen through the
	 * builder.
	 */
	private HashMap<Integer,String> constraintsAndGuardsStringsMap;
	private HashMap<String,Integer> lineToIndexes;
	private HashMap<String,Integer> constraintReverseMap;
	/**
	 * Node id to string id. Nodes with equal constraint text share the string id of the first such
	 * node.
	 */
	private HashMap<Integer,Integer> idToStringId = new HashMap<Integer,Integer>();
	
	/**
	 * Numbering starts from builder.consNumber, and the root uses up one number. With consNumber
	 * 5, the root moves the counter to 6 and the first child gets id 6.
	 */
	public ImmidiateEventsTree(MessageData data,MUSDChangeCutStateBuilder builder){
		constraintsAndGuardsStringsMap = builder.constraintsAndGuardsStringsMap;
		constraintReverseMap = builder.constraintReverseMap;
		lineToIndexes = builder.lineToIndexes;
		this.data = data;
		constraintNumber = builder.consNumber;
		root = new ImmidiateEventsTreeNode(-1, data.followingImmidiateEvents,this,false,false);
	}
	
	
	public HashMap<Integer, String> getAfterConstraintStates() {
		return afterConstraintStates;
	}


	public HashMap<Integer, String> getBeforeConstraintStates() {
		return beforeConstraintStates;
	}

	/**
	 * Returns -1 for the root and for any id without a string id.
	 */
	public int getStringId(int id) {
		Integer res = idToStringId.get(id);
		return res!=null?res:-1;
	}

	public boolean isEmpty () {
		return !root.hasChildren();
	}
	

	/**
	 * @return the value of the serial number counter after building this Tree
	 */
	public int getConstraintNumber() {
		return constraintNumber;
	}



	/**
	 * @return the root node of this tree
	 */
	public ImmidiateEventsTreeNode getRoot() {
		return root;
	}

	/**
	 * An UnbiundedTree node.
	 * Can recieve children.
	 *
	 */
	public class ImmidiateEventsTreeNode {
		
		private ArrayList<ImmidiateEventsTreeNode> children;
		private int id;
		private boolean isGuard;
		private boolean isLastGuard;
		private ImmidiateEventsTree tree;
		private String nextCut;
		
		/**
		 * The counter is raised before the children are built. A child's id is the counter value
		 * when its parent creates it, so ids are given depth first. With counter 6, a constraint
		 * child gets 6, its own child gets 7, and the parent's next child gets 8.
		 */
		public ImmidiateEventsTreeNode (int id, ArrayList<MSDInteractionFragment> list,ImmidiateEventsTree owner,boolean isGuard,boolean isLastGuard) {
			this.id = id;
			tree = owner;
			children = new ArrayList<ImmidiateEventsTreeNode>();
			this.isGuard = isGuard;
			this.isLastGuard = isLastGuard;
			constraintNumber++;
			setChildren(list);
		}
		
		/**
		 * Sets the children of this node according to a list sent
		 * to the tree's constructor.
		 * Creates a new node per constraing on the list. 
		 * Handles guards.
		 * In case of a guard, creates a node per guard and
		 * connects the set of finite states that follow each guard.
		 * 
		 * @param list: a list of ImmidiateEvents. When this list is empty children 
		 * aren't added.
		 */
		public void setChildren (ArrayList<MSDInteractionFragment> list) {
			if ((list==null)||(list.isEmpty()))//if this followers list has no fragments
				return;
			// Only the first fragment is handled here; the rest of the list goes to the child or
			// to the recursive call below.
			MSDInteractionFragment fragment = list.get(0);			
			// Copied so that removing the head never changes the caller's list.
			ArrayList<MSDInteractionFragment> nextList = new ArrayList<MSDInteractionFragment> (list);
			//if the next tree level is an constraint
			if (fragment.getType()==MSDInteractionFragmentType.CONSTRAINT) {
				nextList.remove(0);
				String constraintString = ((MSDConstraint)fragment).toString();
				// An equal constraint text reuses its string id. A new text takes this node's id
				// as its string id.
				Integer stringId = constraintReverseMap .get(constraintString);
				if (stringId==null) {
					stringId = constraintNumber;
					constraintReverseMap.put(constraintString, stringId);
				}
				idToStringId.put(constraintNumber,stringId);// maps this id to its string id
				// Both cuts must already be recorded in data for this fragment, or the call fails.
				String beforeCut = data.beforeImmidiateCuts.get(fragment).getCutStateString(lineToIndexes);
				String afterCut = data.afterImmidiateCuts.get(fragment).getCutStateString(lineToIndexes);
				// Keyed by constraintNumber before the child is made, so the keys equal the
				// child's id.
				beforeConstraintStates.put(constraintNumber , beforeCut);
				afterConstraintStates .put(constraintNumber , afterCut);
				constraintsAndGuardsStringsMap.put( stringId , constraintString);
				
				children.add(new ImmidiateEventsTreeNode(
						constraintNumber,nextList,tree,false,false));///adds a node to the tree
			}
			//if the next tree level is a combined fragment.
			if (MUSDCombinedFragment.isCombined(fragment)) {
				MUSDCombinedFragment combined = (MUSDCombinedFragment)fragment;
				nextCut = data.combinedToNextCut.get(combined).
					getCutStateString(lineToIndexes);				
				Iterator<MUSDInteractionGuard> it = 
					combined.getAllGuards().iterator();
				// Only the final guard from the iterator is marked last. A combined fragment with
				// no guards adds no guard child.
				boolean isLastGuard = false;
				while (it.hasNext()) {
					final MUSDInteractionGuard guard = it.next();					
					// May be null when no follower list was recorded for the guard; setChildren
					// then adds no children.
					nextList = data.guardsTofollowingImmidiateEvents.
						get(guard);
					final String beforeCut = data.beforeImmidiateCuts.get(guard).
						getCutStateString(lineToIndexes);
					final String afterCut = data.afterImmidiateCuts.get(guard).
						getCutStateString(lineToIndexes);					
					String constraintString = getGuardString(guard);
					Integer stringId = constraintReverseMap.get(constraintString);
					if (stringId==null) {
						stringId = constraintNumber;
						constraintReverseMap.put(constraintString, stringId);
					}
					idToStringId.put(constraintNumber,stringId);
					beforeConstraintStates.put(constraintNumber , beforeCut);
					afterConstraintStates .put(constraintNumber , afterCut);
					constraintsAndGuardsStringsMap.put(stringId,constraintString );
					if (!it.hasNext()) {
						isLastGuard=true;
					}
					children.add(new ImmidiateEventsTreeNode(
							constraintNumber,nextList,tree,true,isLastGuard));
				}
				// Rebuilt from the original list because nextList was replaced by the guard lists.
				nextList = new ArrayList<MSDInteractionFragment>(list);
				nextList.remove(0);	
				setChildren (nextList);
			}
		}
		
		/**
		 * A constant loop guard is named by its loop's id in the enclosing interaction. Other
		 * guards use their own text.
		 */
		private String getGuardString(MUSDInteractionGuard guard) {
			if (guard.isConstantLoopGuard()) {
				MSDInteraction inter = guard.getEnclosingInteraction();
				MUSDCombinedFragment combined = guard.
					getEnclosingCombinedFragment();
				int id = inter.getLoopFragmentId(combined);
				return ChangeCutStringGen.getLoopEvaluation(id);
			}
			return guard.toString();
		}
		
		/**
		 * @return the list of the children of this node
		 */
		public ArrayList<ImmidiateEventsTreeNode> getChildren () {
			return children;	
		}
		
		/**
		 * @return a number that identifies this node in the tre<br>
		 * The root node has the id -1.
		 */
		public int getId() {
			return id;
		}
		
		/**
		 * @return true if this node has children
		 */
		public boolean hasChildren() {
			return !children.isEmpty();
		}


		/**
		 * Cut string after the last combined fragment handled by this node. Null when its list
		 * held none.
		 */
		public String getNextCut() {
			return nextCut;
		}


		public ImmidiateEventsTree getTree() {
			return tree;
		}


		public boolean isGuard() {
			return isGuard;
		}


		public boolean isLastGuard() {
			return isLastGuard;
		}
	}
	
	
	
	
	
	
}
