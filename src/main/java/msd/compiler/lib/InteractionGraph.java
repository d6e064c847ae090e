/*
 * Builds, in the constructor, a graph of cut states for one interaction by recursive expansion.
 * First, processListOfFragments gives every fragment key the projected cut its covered lifelines
 * reach when it fires. Then createStateNode starts from a cut with every lifeline at 0 and, for
 * each key that is enabled and not yet occurred, follows it to a child node. Combined fragments
 * are expanded by buildCombinedFragmentSection. It pushes a CombinedObject on a shared stack, adds
 * one guard edge per operand, parks each operand's final event in a dummy node and, once all
 * operands are done, resumes the trace from those dummies; loops also get a guard edge back into
 * the body. Guard keys are created during building and registered in the interaction's
 * key-to-fragment map, and the print methods write nodes, keys and cuts to standard output.
 */
package msd.compiler.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

/**
 * 
 * This class represents the Interaction Graph.
 * This graph represents the interaction trace. 
 * Each node in the graph represents an interaction
 * cut. An edge from Node1 to Node2 means 
 * than an interaction fragment has been passed.
 * 
 */
public class InteractionGraph 
{
    protected StateNode root;	
    protected ArrayList<InteractionFragmentKey> fragmentOrderedList;	
    /**
     * For each key, the positions its covered lifelines reach once it fires, holding only those
     * lifelines; isViolation tests cuts against these.
     */
    protected HashMap<InteractionFragmentKey, CutState> keyToEnabledProjectedCutState;
    protected MSDInteraction refferedInteraction;
    
    /**
     * Holds each node created by createStateNode, keyed by its cut; a later node with an equal cut
     * replaces the earlier entry.
     */
    private HashMap<CutState, StateNode> cutToNodesMap;
    
    /**
     * Leaves every field null, so they must be assigned before createStateNode or isViolation can
     * run.
     */
    protected InteractionGraph()
    {
 
    }

    /**
     * Order matters here. The projected cuts must exist before createStateNode runs, because
     * getEnabledEvents relies on isViolation, and cutToNodesMap must exist before the first node
     * is registered. Building the root recursively builds the whole graph, and the elapsed time is
     * then printed.
     */
    public InteractionGraph(MSDInteraction interaction)
    {
	    this.refferedInteraction = interaction;
        this.fragmentOrderedList = interaction.getFragmentsOrderedList();
        this.keyToEnabledProjectedCutState = processListOfFragments();
        this.cutToNodesMap = new HashMap<CutState,StateNode>();
        
        long t = System.currentTimeMillis();
        this.root = createStateNode(new HashSet<InteractionFragmentKey>(), 
								    new CutState(this.refferedInteraction.getCoveredLines()), 
								    null ,
								    new Stack<CombinedObject>(), "");
    	System.out.println("building the graph for interaction: "+interaction.getName()+"took " +(System.currentTimeMillis() - t) +" millis");
}

    /**
     * Walks the ordered list once with a running cut that starts every lifeline at 0; each key
     * advances its covered lifelines by one and records only those. Example: with lifelines a and
     * b, key1 covering both gives {a=1, b=1}, then key2 covering b gives {b=2}.
     */
    protected HashMap<InteractionFragmentKey, CutState> processListOfFragments()
    {
    	HashMap<InteractionFragmentKey, CutState> map = new HashMap<InteractionFragmentKey, CutState>();
     	CutState curCut = new CutState(this.refferedInteraction.getCoveredLines());         
        
        for(InteractionFragmentKey key : this.fragmentOrderedList)
        {
        	CutState newCut = getNewCutState(key, curCut);        	
            map.put(key, newCut);        
        }
        
		return map;    	
    }
    
    /**
     * Unlike getNextCutState, this mutates allCut so the next key starts from the advanced
     * positions. A covered lifeline missing from allCut throws.
     */
    private CutState getNewCutState(InteractionFragmentKey key , CutState allCut)
    {	
    	CutState newCut = new CutState();
    	Iterator<MSDLifeline> it = key.getCoveredLifelines().iterator();
     	while(it.hasNext())
    	{
    		String name = it.next().getName();
    		int i = allCut.get(name).intValue();
    		newCut.put(name,new Integer(++i));    		
    		allCut.put(name, new Integer(i));        		
    	}
     	
		return newCut;
    }
    
    /**
     * True means the key cannot fire in cutState. It is enabled only when each covered lifeline
     * sits at its projected position or one below it, with at least one below. Example: projected
     * {a=2, b=1}; cut {a=1, b=1} gives steps 1 and 0, so it is enabled; {a=2, b=1} gives all 0, a
     * violation because it has already passed; {a=0, b=1} gives a step of 2, a violation.
     */
    protected boolean isViolation(InteractionFragmentKey key, CutState cutState)
    {
        CutState newCut = this.keyToEnabledProjectedCutState.get(key);
        
        boolean equals = true;
        Iterator iterator = newCut.keySet().iterator();
        while(iterator.hasNext())
        {
        	String name = (String) iterator.next();
        	int old = cutState.get(name).intValue();
        	int newValue = newCut.get(name).intValue();
        	if (old != newValue){
        		equals = false;
        	}
   			if(newValue - old < 0||
   			   newValue - old > 1){
   				return true;
   			}
        }
        
        if(equals){
            return true;
        }

        return false;
    }
 
    /**
     * Builds depth first: the node is registered, then each enabled key gets a child on a fresh
     * copy of the occurred set, so sibling branches never see each other's keys. Paths that reach
     * the same cut in different orders produce separate nodes. The combined stack is shared down
     * the recursion, and its top decides whether an event closes the current operand.
     */
    protected StateNode createStateNode(HashSet<InteractionFragmentKey> occuredInterKeys , 
							    		CutState cutState , 
							    		StateNode parent,
							    		Stack<CombinedObject> combindStack , String ident)
    {   
        StateNode curNode = new StateNode(cutState, parent);
        cutToNodesMap.put(cutState, curNode);

        
        HashSet<InteractionFragmentKey> list = this.getEnabledEvents(occuredInterKeys, cutState);
        // With no enabled key, the node is a leaf that ends one trace.
        if(list.isEmpty())
        {
        	return curNode;        	
        }
        
        Iterator<InteractionFragmentKey> iterator = list.iterator();
        
        while (iterator.hasNext())
        {
            InteractionFragmentKey key = iterator.next();
            HashSet<InteractionFragmentKey> tempOccuredInterKeys = new HashSet<InteractionFragmentKey>(occuredInterKeys);        
            tempOccuredInterKeys.add(key);
            // The node turns hot or execute if any of its outgoing keys is; these flags are only
            // set here, never cleared.
            updateNodeTemperature(key , curNode);        
            
            // if the fragment is a combined fragment 
            if(MUSDCombinedFragment.isCombined(this.getFragment(key)))
            {
            	buildCombinedFragmentSection(key , combindStack , curNode , tempOccuredInterKeys , ident+"\t");
            }
            else
            {
            	// An event that ends the current operand of the innermost combined fragment is not
            	// expanded now. It gets a dummy child that buildCombinedFragmentSection resumes
            	// after all operands are built.
            	if(!combindStack.isEmpty() && combindStack.peek().isKeyLastInCurOperand(key)){
            		handleLastOperandsEvent(key , curNode , combindStack.peek() , tempOccuredInterKeys);
            	}else
            	{
                	CutState nextCut = getNextCutState(key, cutState);
                	StateNode tempNode = createStateNode(tempOccuredInterKeys,nextCut , curNode , combindStack, ident+"\t");
                	curNode.addChild(key , tempNode);	            	
                }
          }
        }
        
		return curNode;    	
    }

    /**
     * Advances past the key into a dummy node and records that cut as lastCut, so the next operand
     * starts after this one. It also stores the occurred keys so the trace can later resume from
     * the dummy.
     */
    private void handleLastOperandsEvent(InteractionFragmentKey key , StateNode currentNode , CombinedObject comb, HashSet<InteractionFragmentKey> occuredKeys)
    {
    	CutState nextCut = getNextCutState(key, currentNode.getCutState());
    	
    	StateNode dummyNode = new StateNode(nextCut, currentNode);
    	
    	comb.lastCut = nextCut;
    	comb.dummyNodes.add(dummyNode);
    	comb.putInDummyToOccurMap(dummyNode, occuredKeys);
    	
    	currentNode.addDummyChild(dummyNode,key);
    }
    
    /**
     * Pushes a CombinedObject, then for each guard adds a guard edge whose child cut has the
     * fragment's lifelines moved to lastCut, and builds that operand recursively. lastCut starts
     * as the cut after the combined key and is moved on by each operand's last event, so the
     * operands follow one another in cut positions. After popping, the dummies are resumed outside
     * the fragment, and the current node learns the cut and node where the fragment ends.
     */
    private void buildCombinedFragmentSection(InteractionFragmentKey key,Stack<CombinedObject> combinedObjectStack ,
    										  StateNode currentNode , HashSet<InteractionFragmentKey> occuredInterKeys , String ident)
    {
    	   MUSDCombinedFragment combined = (MUSDCombinedFragment) this.getFragment(key);    	      	   
    	   
    	   CombinedObject combinedObject = new CombinedObject(this.refferedInteraction,combined,getNextCutState(key, currentNode.getCutState()));    	   
    	   combinedObjectStack.push(combinedObject);

    	   ArrayList<MUSDInteractionGuard> guardList = combined.getAllGuards();    	   
    	   
    	   currentNode.addCombinedFragment(combined);
    	   
    	   for (MUSDInteractionGuard guard : guardList) 
    	   {    	   
    		   // create a new key for a combined fragment guard
    		   // always passable , always a part of execute trace
    		   InteractionFragmentKey guardKey = new InteractionFragmentKey(false, true, combined.getCoveredLines());
        	   this.putFragment(guardKey, guard);

        	   currentNode.addCombinedFragmentGuard(combined , guardKey);

    		   CutState nextCut = this.updateCut(combinedObject , currentNode.getCutState(),combinedObject.getLastCut());
        	   StateNode nextNode = createStateNode(occuredInterKeys, nextCut ,currentNode , combinedObjectStack, ident+"\t");
    		   currentNode.addChild(guardKey,nextNode);
    		         	   
        	   combinedObject.nextOperand();	// this is needed for remember the current operand in order to know when to the next duplication.
        	   // After the loop this holds the first node of the last guard's operand, which is
        	   // the node handleLastLoopNode links back to.
        	   combinedObject.setFirstNode(nextNode);
    	   }
    	   
    	   // Popped before resuming, so events after the fragment are checked against the
    	   // enclosing combined fragment, if any.
    	   combinedObjectStack.pop();
    	   // At least one dummy must have been recorded, or get(-1) throws; the last dummy's cut
    	   // marks where the fragment ends.
    	   int last = combinedObject.dummyNodes.size()-1;
    	   
    	   CutState lastCut = combinedObject.dummyNodes.get(last).getCutState(); 
    	   handleDummyNode(combinedObject,combinedObjectStack , ident);
    	   // realLastNode becomes the node built for the last dummy in the list.
    	   combinedObject.realLastNode = handleDummyNode(combinedObject,combinedObjectStack , ident);
  	   
    	   CutState nextCut = this.updateCut(combinedObject, currentNode.getCutState(), lastCut);    	   
    	   currentNode.setCombinedNextCut(nextCut);
    	   currentNode.setCombinedNextNode(combinedObject.getRealLastNode());
    	   
    	   
    	   // Loops get an extra guard edge back into the body.
    	   if(this.getFragment(key).type == MSDInteractionFragmentType.LOOP){
    		   this.handleLastLoopNode(combinedObject);
    	   }
    }

    /**
     * For each dummy, builds a real node at the dummy's cut with the fragment's lifelines set to
     * lastCut, using the keys occurred on that path, and attaches it to the dummy's parent under
     * the same key. Returns the node built for the last dummy, or null when there are no dummies.
     */
    private StateNode handleDummyNode(CombinedObject combObject , Stack<CombinedObject> combinedObjectStack , String ident)
    {
    	ArrayList<StateNode> list = combObject.dummyNodes;
    	StateNode newNode = null;
    	for(StateNode node : list)
    	{
    		StateNode parent = node.getParent();
    		InteractionFragmentKey key = parent.getDummyKey(node);
    		CutState nextCut = this.updateCut(combObject, node.getCutState(), combObject.getLastCut());
    		HashSet<InteractionFragmentKey> occuredKeys = combObject.getOccuredInterKey(node);
    		newNode = createStateNode(occuredKeys, nextCut, parent, combinedObjectStack,ident);
    		parent.addChild(key, newNode);
    	}
    	
    	return newNode;
    }
    
    /**
     * Copies the current cut and overwrites only those covered lifelines of the fragment that are
     * present in lastCut; other lifelines keep their positions. A null lastCut yields an empty
     * cut. Example: current {a=1, b=5}, a fragment covering a, and lastCut {a=4} give {a=4, b=5}.
     */
    private CutState updateCut(CombinedObject combObject , CutState currentCutState, CutState lastCut)
    {   
    	if(lastCut == null){
    		return new CutState();
    	}
    	
    	CutState state = new CutState(currentCutState);    	
    	Iterator it = combObject.currentCombFragment.getCoveredLines().iterator();
    	while(it.hasNext()){
    		MSDLifeline line = (MSDLifeline)it.next();    		
    		if(lastCut.get(line.getName()) != null){
    			state.put(line.getName(), lastCut.get(line.getName()));
    		}    		
    	}
    	
		return state;    	
    }
    
    /**
     * Adds a guard edge from the fragment's final real node back to firstNode, which makes the
     * graph cyclic. That node also records itself and its own cut as where the fragment continues.
     */
    private void handleLastLoopNode(CombinedObject object)
    {
    	MUSDCombinedFragment combined = object.currentCombFragment;
    	//  Loop Operator has only one guard
    	MUSDInteractionGuard guard = combined.getAllGuards().get(0);    	  

    	// create a new key for a loop operator guard specially for Loop case
    	// always passable , always a part of execute trace
    	InteractionFragmentKey guardKey = new InteractionFragmentKey(false, true, combined.getCoveredLines());
    	this.putFragment(guardKey, guard);
    	
    	StateNode lastNode = object.realLastNode;
		lastNode.addCombinedFragment(combined);
		lastNode.addCombinedFragmentGuard(combined, guardKey);
    	lastNode.addChild(guardKey, object.getFirstNode());    	
    	lastNode.setCombinedNextCut(object.getRealLastCutState());
    	lastNode.setCombinedNextNode(object.getRealLastNode());
    }
    
    private void updateNodeTemperature(InteractionFragmentKey key , StateNode node)
    {  
        if (key.isHot()){
            node.setHot(true);
        }

        if (key.isExecute()){
            node.setExecute(true);
        }
    }

    /**
     * Returns a copy with each covered lifeline advanced by one, leaving cutState unchanged; a
     * covered lifeline absent from cutState throws.
     */
    private CutState getNextCutState(InteractionFragmentKey key, CutState cutState)
    {
        CutState tempCut = new CutState(cutState);
    	Iterator<MSDLifeline> it = key.getCoveredLifelines().iterator();
    	while(it.hasNext())
    	{
    		String name = it.next().getName();
    		int state = cutState.get(name).intValue();
    		tempCut.put(name,new Integer(++state));
    	}
    	
    	return tempCut;
    }

    /**
     * Starts from every ordered key and removes each one that has already occurred or is a
     * violation at cutState.
     */
    protected HashSet<InteractionFragmentKey> getEnabledEvents(HashSet<InteractionFragmentKey> occuredInterKeys, CutState cutState)
    {
    	HashSet<InteractionFragmentKey> min = new HashSet<InteractionFragmentKey>(this.fragmentOrderedList);
        
        for(InteractionFragmentKey key: this.fragmentOrderedList)
        {
            // if this event is a violation or has occured before , remove it
            if(!occuredInterKeys.contains(key) && !isViolation(key, cutState)){
            	continue;
            }
            
        	min.remove(key);
        }
        
    	return min;        
    }

    private MSDInteractionFragment getFragment(InteractionFragmentKey key)
    {
    	return this.refferedInteraction.getInterKeyToInterFragments().get(key);    	
    }
    
    private void putFragment(InteractionFragmentKey key , MSDInteractionFragment frag)
    {
    	this.refferedInteraction.getInterKeyToInterFragments().put(key, frag);
    }

    public StateNode getRoot()
    {
        return root;
    }
    
    public void printGraph()
    {
    	System.out.println("Printing Graph for interaction:"+ this.refferedInteraction.getName() +"\n");
    	StateNode root = this.root;
    	HashMap<StateNode,Integer> isVisited = new HashMap<StateNode,Integer>();
    	printSubGraph(root,isVisited,"");
		
    	System.out.println("\n\n\n\n\n\n");
    }
    
    /**
     * Prints the node, then each outgoing key and, for a child not yet visited, its subtree. A
     * node's visit count is set on entry and children with a count of 1 or more are skipped, so
     * each node is expanded once, which also keeps loop back-edges from recursing forever.
     */
    private void printSubGraph(StateNode node , HashMap<StateNode,Integer> isVisited , String ident)
    {
    	printNode(ident , node);
    	HashMap<InteractionFragmentKey, StateNode> map =  node.getChildren();
    	
    	int i = -1;
    	if (isVisited.get(node) != null) {
			i = isVisited.get(node).intValue();
		}
    	i++;
		isVisited.put(node, i);
    	
    	
    	if(map==null||map.isEmpty()){
    		System.out.println("****** End Of one Sub Trace;****************");
    		return;
    	}

    	Iterator it = map.keySet().iterator();

    	ident = ident+"    ";
    	while (it.hasNext()) 
    	{    		
        	InteractionFragmentKey key = (InteractionFragmentKey)it.next();
        	StateNode curNode = map.get(key);
        	this.printInterKey(key);
        	
        	if(isVisited.get(curNode)!= null&&
        	   isVisited.get(curNode).intValue() >= 1){
        		continue;
        	}
        	
        	printSubGraph(curNode,isVisited,ident);
    	}
    }
    
    /**
     * The text depends on the fragment type: message name, sender, receiver and arguments for
     * messages, or expressions and covered lifelines for constraints and guards. Any other type
     * prints an empty line.
     */
    private void printInterKey(InteractionFragmentKey key)
    {    	
    	StringBuffer str = new StringBuffer();
    	
    	MSDInteractionFragment interFrag = this.getFragment(key);    	
    	if (interFrag.getType() == MSDInteractionFragmentType.MESSAGE)
    	{
    		str.append("Method named: ");
	    	MSDMessage mes = (MSDMessage)this.getFragment(key);
	    	str.append(mes.getName()+" sender is:"+mes.getSender().getName()+". reciever is: "+mes.getReciever().getName());
	    	if(mes.hasArguments()){
		    	Iterator<MUSDArgument> it = mes.getArguments().iterator();	    		
		    	int j = 0;
		    	while(it.hasNext()){
		    		str.append(" arg"+j+": ");
		    		str.append(it.next().getStringValue());
		    		j++;
		    	}
	    	}
    	}
    	
    	if (interFrag.getType()== MSDInteractionFragmentType.CONSTRAINT){
    		str.append("Constraint: ");
    		MSDConstraint con = (MSDConstraint)this.getFragment(key);
        	str.append(", expressions: ");    		
        	Iterator it = con.getExpression().iterator();
        	while(it.hasNext()){
        		String s = (String)it.next();
        		str.append(s+" ");
        	}
        	
	    	Iterator<MSDLifeline> it2 = con.getCoveredLines().iterator();
	    	str.append(". covered lifeLines: ");
	    	while(it2.hasNext()){
	    		str.append(it2.next().getName()+" , ");
	    	}        		        	
    	}
   
    	if (interFrag.type == MSDInteractionFragmentType.GUARD)
    	{
    		str.append("GuardCondition: ");
    		MUSDInteractionGuard guard = (MUSDInteractionGuard)this.getFragment(key);        
        	str.append(",expressions: ");    		
	        	
			Iterator it = guard.getExpression().iterator();
		    while(it.hasNext()){
		    	String s = (String)it.next();
		    	str.append(s+" ");
		     }
	    	       
		       
			Iterator<MSDLifeline> it2 = guard.getCoveredLines().iterator();
	        str.append(". the guard covers: ");
	        while(it2.hasNext()){
	        	str.append(it2.next().getName()+" , ");
	        }        	
    	}
    	
		System.out.println(str.toString());    	
    }
    
    private void printNode(String ident , StateNode node)
    {
        StringBuffer str = new StringBuffer("node cut state:  ");
    	Iterator it = node.getCutState().keySet().iterator();
    	while (it.hasNext()){
    		String s = (String) it.next();
    		Integer i = node.getCutState().get(s);
    		str.append(" "+s +" is in cut: "+i.intValue() +" ");    		
    	}
    	    	
        System.out.println(ident+str.toString());
    }

    public void printList(String id , HashSet<InteractionFragmentKey> set)
    {
        this.printList(id, new ArrayList<InteractionFragmentKey>(set));
    }
   
    /**
     * Prints each key's description followed by its projected cut; a key with no projected cut
     * prints null.
     */
    public void printList(String id , ArrayList<InteractionFragmentKey> list)
    {
    	Iterator<InteractionFragmentKey> it = list.iterator();
        
    	System.out.print(id);
        while(it.hasNext())
        { 
            InteractionFragmentKey key = it.next();
            this.printInterKey(key);
            CutState state = this.keyToEnabledProjectedCutState.get(key);
            System.out.println(" state is: " +state);
        }
    }
    
	public ArrayList<InteractionFragmentKey> getFragmentOrderedList() {
		return this.fragmentOrderedList;
	}
    
}
