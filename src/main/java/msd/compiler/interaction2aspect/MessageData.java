/*
 * Holds what is gathered about one message step: the message, the cut before it, the cut after it,
 * the hot and execute flags, owner binding data for IPart senders and receivers, and per-fragment
 * maps for logical operators. Equality and hashing use only the two cuts and the message.
 */
package msd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;

import msd.compiler.lib.CutState;
import msd.compiler.lib.MSDInteractionFragment;
import msd.compiler.lib.MSDMessage;
import msd.compiler.lib.MUSDCombinedFragment;

class MessageData
{
	/**
	 * The cut after the message, newState, is not set by the constructor and has to be assigned
	 * separately.
	 */
	MSDMessage realMessage;
	CutState oldState;
	CutState newState;
	boolean isHot;
	boolean isReceiverBound, isSenderBound;
	boolean isExecute = false; // true = execute, false = not execute
	
	// data for messages bound to owners
	boolean isSenderOwnerBound;
	boolean isReceiverOwnerBound;
	boolean isSenderIPart;
	boolean isReceiverIPart;
	String senderOwnerType = null;
	String receiverOwnerType = null;
	String senderOwnerBindingConstant = null;
	String receiverOwnerBindingConstant = null;
	
	// data for logical operators 
	ArrayList<MSDInteractionFragment> followingImmidiateEvents; // also from combined
	/**
	 * Each of these maps is created empty with the object and is keyed by fragment identity as
	 * defined by the fragment classes.
	 */
	HashMap<MSDInteractionFragment, CutState> beforeImmidiateCuts = 
		new HashMap<MSDInteractionFragment, CutState>();
	
	HashMap<MSDInteractionFragment, CutState> afterImmidiateCuts = 
		new HashMap<MSDInteractionFragment, CutState>();
	
	HashMap<MSDInteractionFragment, ArrayList<MSDInteractionFragment>> guardsTofollowingImmidiateEvents =
		new HashMap<MSDInteractionFragment, ArrayList<MSDInteractionFragment>>();

	HashMap<MUSDCombinedFragment, CutState> combinedToNextCut = 
		new HashMap<MUSDCombinedFragment, CutState>();  // this needed because combined can craete
														// several states and we must know from which
														// state to traverse
	
	HashMap<String, Boolean> varNamesToBindingState = new HashMap<String, Boolean>();
	String senderBindingConstant, receiverBindingConstant;
	
	
	/**
	 * Owner type and owner binding constant are copied from the parent lifeline, its represented
	 * type and its name, only for a side that is an IPart. For any other side they stay null.
	 */
	MessageData(CutState old , MSDMessage mes , boolean hot , boolean exec)
	{
		this.oldState = old;
		this.realMessage = mes;
		this.isHot = hot;
		this.isExecute = exec;
		
		this.isSenderIPart = mes.getSender().isIPart();
		this.isReceiverIPart = mes.getReciever().isIPart();
		
		if(this.isSenderIPart){
			this.senderOwnerType = mes.getSender().getParentLine().getRepresentsType();
			this.senderOwnerBindingConstant = mes.getSender().getParentLine().getName();
		}
		
		if(this.isReceiverIPart){
			this.receiverOwnerType = mes.getReciever().getParentLine().getRepresentsType();
			this.receiverOwnerBindingConstant = mes.getReciever().getParentLine().getName();
		}
	}

	 /**
	  * Hashes the joined text of both cuts and the message name. newState must therefore be
	  * assigned before the object is put into a hash set or map, or the toString call on it
	  * throws.
	  */
	 public int hashCode(){
		 String s = this.oldState.toString() + this.newState.toString() + this.realMessage.getName();
		 return s.hashCode();
	 }
	 
	 /**
	  * Equal when both cuts and the message are equal. Hot, execute and binding fields are
	  * ignored, so two entries that differ only in those fields count as one in a set.
	  */
	 public boolean equals(Object o){
		 MessageData data = (MessageData) o;
		 
		 if(this.oldState.equals(data.oldState)&&			 
		    this.newState.equals(data.newState)&&
			this.realMessage.equals(data.realMessage)){
			 return true;
		}
		 return false;
	 }
}
