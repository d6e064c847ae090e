package msd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import msd.compiler.lib.CutState;
import msd.compiler.lib.InteractionFragmentKey;
import msd.compiler.lib.MSDInteraction;
import msd.compiler.lib.MSDInteractionFragment;
import msd.compiler.lib.MSDInteractionFragmentType;
import msd.compiler.lib.MSDLifeline;
import msd.compiler.lib.MSDMessage;
import msd.compiler.lib.MUSDArgument;
import msd.compiler.lib.MUSDCombinedFragment;
import msd.compiler.lib.StateNode;
import msd.compiler.stringutils.MUSDAspectStringGen;

/**
 * <code>MSDInteractionLogic</code> creates an organized data structure of all the messages and 
 * constraints in the interaction graph. Every message on the Interaction graph
 * holds the cutState in which the message occurs. A MSDInteractionLogic holds a map
 * of message names and every message name hold a list of MessageData objects that 
 * are used to build the message's logic.
 *
 */
public class MSDInteractionLogic extends HashMap<String, ArrayList<MessageData>> {
	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Last node entered by getFollowingImmidiateEvents. createMessageRecords reads it right after
	 * that call as the message's new state, so no other call may come in between.
	 */
	private StateNode tempNode;
	
	private MSDInteraction interaction;
	
	private HashSet<CutState> hotCutStates;
	
	/**
	 * A record is added for every message found, even when an equal record is already in the name
	 * map.
	 */
	private HashMap<CutState,ArrayList<MessageData>> cutToEnabledMessages;
	
	private HashMap<String,String> lineNamesToInstancesConst;
	
	private HashSet<CutState> finalStates;
	
	/**
	 * Shared by the whole traversal, so each node is walked once. Bindings from the first path
	 * that reaches a node are the ones used.
	 */
	private HashSet<StateNode> visited;

	/**
	 * Creates an organized data structure of all the messages and 
	 * constraints in the interaction graph. Every message on the Interaction graph
	 * holds the cutState in which the message occurs. A MSDInteractionLogic holds a map
	 * of message names and every message name hold a list of MessageData objects that 
	 * are used to build the message's logic.
	 * 
	 * @param inter The interaction given as input
	 */
	MSDInteractionLogic (MSDInteraction inter,
			HashMap<String,String> lineNamesToInstancesConst) {
		interaction = inter;
		visited = new HashSet<StateNode>();
		finalStates = new HashSet<CutState> ();
		this.lineNamesToInstancesConst = lineNamesToInstancesConst;
		hotCutStates = new HashSet<CutState> ();
		cutToEnabledMessages = new HashMap<CutState, ArrayList<MessageData>>();
		// Bindings are set up before the walk because records read them from the root on.
		StateNode root = inter.getGraph().getRoot();
		final HashMap<String,Boolean> lifeLinesBindingState = initLifeLineBindings ();
		final HashMap<String,Boolean> variablesBindingState = initVariablesBindings ();
		createMessageRecords(root,lifeLinesBindingState,variablesBindingState);
	}
	
	/**
	 * Adds records for the messages reachable from the given node.
	 * When the node has a constraint child, only that child is followed.
	 * @param node The node to traverse
	 */
	private void createMessageRecords(StateNode node,
			HashMap<String,Boolean> lifeLinesBindingState,
			HashMap<String,Boolean> variablesBindingState) {
		// Stops on cycles and on nodes reached by another path.
		if (visited.contains(node))
			return;
		visited.add(node);
		InteractionFragmentKey constraintKey = null;
		HashMap<String,Boolean> nextLifeLinesBindingState;
		HashMap<String,Boolean> nextVariablesBindingState;
		// Bindings pass through a constraint node unchanged.
		nextLifeLinesBindingState = new HashMap<String, Boolean> (lifeLinesBindingState);
		nextVariablesBindingState = new HashMap<String, Boolean> (variablesBindingState);
		if (node.isHot())
			hotCutStates.add(node.getCutState());
		
		constraintKey = getConstraintChildren (node);		
		if (constraintKey!=null) {
			createMessageRecords(node.getChild(constraintKey),
					nextLifeLinesBindingState,nextVariablesBindingState);
			return;
		}
		
		for (InteractionFragmentKey key:node.getChildren().keySet()) {
			// Fresh copies per child, so a message's bindings do not leak into sibling branches.
			nextLifeLinesBindingState = new HashMap<String, Boolean> (lifeLinesBindingState);
			nextVariablesBindingState = new HashMap<String, Boolean> (variablesBindingState);
			MSDInteractionFragment fragment = getFragment(key);			
			if (fragment.getType()==MSDInteractionFragmentType.MESSAGE) {
				MSDMessage mes = (MSDMessage)fragment;
				StateNode nextNode = node.getChild(key);
				MessageData data = new MessageData (node.getCutState(),mes,
						key.isHot(),key.isExecute());
				// Reads bound state before the message and writes the state after it into the next
				// maps.
				setLifelineBindings(lifeLinesBindingState, data, mes,
						nextLifeLinesBindingState);		
				setBindingsConstants(data, mes);
				handleMessageArgsBinding(data,mes,nextVariablesBindingState);
				// A new visited set per message, so loop detection is local to this message's
				// followers.
				data.followingImmidiateEvents = getFollowingImmidiateEvents(data, nextNode, new HashSet<StateNode>());
				data.newState = tempNode.getCutState();
				// A state reached with no children is recorded as final.
				if (tempNode.getChildren().isEmpty()) {
					finalStates.add(tempNode.getCutState());
				}
				// Equal records are dropped from the name map but still added to the cut map.
				addToDataList(mes, data);
				addCutToMessagesCutMap(data.oldState,data);				
			}			
			createMessageRecords(node.getChild(key),
				nextLifeLinesBindingState,nextVariablesBindingState);
		}
	}
	
	
	/**
	 * Collects, in order, the constraints and combined fragments that follow node directly. It
	 * stops at a node with neither, and it records before and after cuts for each one in data.
	 * Visited sets are per path: a cycle stops, but a rejoined branch is walked again.
	 */
	private ArrayList<MSDInteractionFragment> getFollowingImmidiateEvents (
			MessageData data,
			StateNode node, HashSet<StateNode> localVisited) {
		 ArrayList<MSDInteractionFragment> arr = new ArrayList<MSDInteractionFragment>();
			 if (localVisited.contains(node))
				 return arr;
			 HashSet<StateNode> nextVisited = new HashSet<StateNode>(localVisited);
			 nextVisited.add(node);
			 tempNode = node;
			 // A constraint child takes precedence; combined fragments are looked at only when
			 // there is none.
			 InteractionFragmentKey key = getConstraintChildren(node);
			 if ( key != null ){
				 MSDInteractionFragment fragment = getFragment(key);
				 arr.add(fragment);
				 data.beforeImmidiateCuts.put(fragment, node.getCutState());
				 data.afterImmidiateCuts.put(fragment,node.getChildrenState(key));	
				 arr.addAll(getFollowingImmidiateEvents(data, node.getChild(key),nextVisited));
				 return arr;
			 }
			 if (node.getComb2guardList().isEmpty())
				 return arr;	
			 Iterator<MUSDCombinedFragment> it = node.getComb2guardList().keySet().iterator();
			 while (it.hasNext()) {
				 final MUSDCombinedFragment combined = it.next();
				 arr.add(combined);
				 data.combinedToNextCut.put(combined, node.getCombinedNextCut());
				 Iterator<InteractionFragmentKey> keyIt = node.getCombGuardList(combined).iterator();
				 while (keyIt.hasNext()) {
					 // Each guard branch starts from the visited set of the enclosing call, so
					 // branches do not block one another.
					 nextVisited = new HashSet<StateNode>(localVisited);
					 nextVisited.add(node);
					 InteractionFragmentKey guardKey = keyIt.next();
					 MSDInteractionFragment fragment = getFragment(guardKey) ;		
					 data.beforeImmidiateCuts.put(fragment,node.getCutState());
					 data.afterImmidiateCuts.put(fragment,node.getChildrenState(guardKey));	
					 data.guardsTofollowingImmidiateEvents.
					 	put(fragment, getFollowingImmidiateEvents(data,node.getChild(guardKey) , nextVisited));				 
				 }
				 // events after the combined fragment are not collected for a loop
			 	if (combined.getType() != MSDInteractionFragmentType.LOOP)
			 		arr.addAll(getFollowingImmidiateEvents(data,node.getCombinedNextNode(),nextVisited));
			 }				 
		return arr;
	}

	

	/**
	 * Sets the initial binding states of private variables
	 */
	private HashMap<String,Boolean> initVariablesBindings () {
		// Exact variables start bound; all others start unbound.
		HashMap<String,Boolean> variablesBindingState = new HashMap<String,Boolean>();
		Iterator<MUSDArgument> it = interaction.getPrivateVariables().iterator();
		while(it.hasNext()) {
			MUSDArgument arg = it.next();
			if (arg.isExact())
				variablesBindingState.put(arg.getName(), true);
			else
				variablesBindingState.put(arg.getName(), false);				
		}
		return variablesBindingState;
	}
	
	/**
	 * Evaluates the initial binding states of LifeLines, according to
	 * the lifeLines' fields and  their parent Lifelines.
	 * A covered line, and the parent line of a covered line, is initially
	 * bound iff it is static or env.
	 *   
	 */
	private HashMap<String,Boolean> initLifeLineBindings () {
		HashMap<String,Boolean> lifeLinesBindingState = new HashMap<String,Boolean>();
		 Iterator<MSDLifeline> it = interaction.getCoveredLines().iterator();		 
		 while (it.hasNext()) {
			MSDLifeline line = it.next();
			if (line.isStatic() || line.isEnv())
				lifeLinesBindingState.put(line.getName(), true);
			else
				lifeLinesBindingState.put(line.getName(), false);
			// A parent that is also a covered line gets the same value either way, since both use
			// the static-or-env rule.
			MSDLifeline parentLifeline = line.getParentLine();
			if (parentLifeline!=null) {
				boolean isBound = (parentLifeline.isStatic()||
					parentLifeline.isEnv());
				lifeLinesBindingState.put(parentLifeline.getName(),isBound );
			}
		}
		return lifeLinesBindingState;
	}
	
	/**
	 * Returns the first constraint key in the children map's iteration order, or null.
	 */
	private InteractionFragmentKey getConstraintChildren(StateNode node) {
		Iterator<InteractionFragmentKey> it = node.getChildren().keySet().iterator();
		InteractionFragmentKey key = null;
		while (it.hasNext()) {
			key = it.next();
			MSDInteractionFragment fragment = getFragment(key);
			if (fragment.getType()==MSDInteractionFragmentType.CONSTRAINT) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Records are keyed by coded message name. A record equal to one already listed is ignored.
	 */
	private void addToDataList(MSDMessage mes, MessageData data) {
		ArrayList<MessageData> dataList = this.get(MUSDAspectStringGen.getMessageCoddedName(mes));
		if (dataList!=null) {
			Iterator<MessageData> it = dataList.iterator();
			while(it.hasNext()){
				if (data.equals(it.next()))
					return ;
			}
			dataList.add(data);
		} else {			
			dataList = new ArrayList<MessageData>();
			this.put(MUSDAspectStringGen.getMessageCoddedName(mes),dataList);
			dataList.add(data);
		}
	}

	private void addCutToMessagesCutMap(CutState state,
			MessageData data) {
		ArrayList<MessageData> arr = cutToEnabledMessages.get(state);
		if (arr==null) {
			arr=new ArrayList<MessageData>();
			cutToEnabledMessages.put(state, arr);
		}
		arr.add(data);
	}

	/**
	 * Records whether each argument was bound before this message; unknown names count as unbound.
	 * It then marks every argument bound for later messages.
	 */
	private void handleMessageArgsBinding (MessageData data,
		MSDMessage mes, HashMap<String, Boolean> bindingState) {
		String name = null;
		for (MUSDArgument arg: mes.getArguments()) {
			name = arg.getName();
			final boolean isBound = 
				(bindingState.get(name)==null)?false:bindingState.get(name);
			data.varNamesToBindingState.put(name, isBound);
			bindingState.put(name, true);
		}
	}

	/**
	 * Env lines use the constant "env". Other lines are looked up by name and get null when
	 * absent. Owner constants are set only for IPart lines.
	 */
	private void setBindingsConstants(MessageData data, MSDMessage mes) {
		if (mes.getSender().isEnv()) {
			data.senderBindingConstant="env";
		} else {
			data.senderBindingConstant = lineNamesToInstancesConst.get(mes.getSender().getName());
		}
		if (mes.getReciever().isEnv()) {
			data.receiverBindingConstant = "env";
		} else {
			data.receiverBindingConstant =  lineNamesToInstancesConst.get(mes.getReciever().getName());
		}
		if (mes.getSender().isIPart()) {
			data.senderOwnerBindingConstant = 
				lineNamesToInstancesConst.get(mes.getSender().getParentLine().getName());
		}
		if (mes.getReciever().isIPart()) {
			data.receiverOwnerBindingConstant = lineNamesToInstancesConst.get(mes.getReciever().getParentLine().getName());
		}
		
	}

	/**
	 * Bound flags are read from the incoming state. The sender, the receiver and the owners of
	 * IPart lines are marked bound in the next state.
	 */
	private void setLifelineBindings (HashMap<String, Boolean> lifeLinesBindingState,
			MessageData data, MSDMessage mes,
			HashMap<String, Boolean> nextLifeLinesBindingState) {
		data.isSenderBound = lifeLinesBindingState.get(mes.getSender().getName());
		data.isReceiverBound = lifeLinesBindingState.get(mes.getReciever().getName());
		nextLifeLinesBindingState.put(mes.getSender().getName(), true);
		nextLifeLinesBindingState.put(mes.getReciever().getName(), true);
		if (mes.getReciever().isIPart()) {
			String ownerName = mes.getReciever().getParentLine().getName();
			data.isReceiverOwnerBound = lifeLinesBindingState.get(ownerName);
			nextLifeLinesBindingState.put(ownerName, true);
		}
		if (mes.getSender().isIPart()) {
			String ownerName = mes.getSender().getParentLine().getName();
			data.isSenderOwnerBound = lifeLinesBindingState.get(ownerName);
			nextLifeLinesBindingState.put(ownerName, true);
		}
		
	}
	
	private MSDInteractionFragment getFragment (InteractionFragmentKey key) {
		 return interaction.getInterKeyToInterFragments().get(key);
	}

	/**
	 * @return the set of all hot cut states in the graph traversed.
	 */
	public HashSet<CutState> getHotCutStates() {
		return hotCutStates;
	}

	/**
	 * @return a map between cut states to messages enabled on them
	 */
	public HashMap<CutState, ArrayList<MessageData>> getCutToEnabledMessages() {
		return cutToEnabledMessages;
	}


	public HashSet<CutState> getFinalStates() {
		return finalStates;
	}
	



}
