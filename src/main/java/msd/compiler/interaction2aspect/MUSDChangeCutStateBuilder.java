/*
 * Generates the source text of a change-cut-state routine from the interaction's messages and
 * their branch data. getChangeCutState drives the work: it emits one case per distinct message
 * coded name and one branch body per MessageData. Each body is chosen by which of the sender and
 * receiver are bound. It also emits unification checks for violations, then appends the constraint
 * evaluator and the bindings routine. Each branch builds an ImmidiateEventsTree that receives this
 * builder, and consNumber holds the constraint count of the latest tree. The final-state strings
 * are computed once in the constructor through lineToIndexes.
 */
package msd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import msd.compiler.lib.CutState;
import msd.compiler.lib.MSDMessage;
import msd.compiler.lib.MUSDArgument;
import msd.compiler.stringutils.ChangeCutStringGen;
import msd.compiler.stringutils.MUSDAspectStringGen;

public class MUSDChangeCutStateBuilder {
	private MUSDInteraction2Aspect inter2Aspect;
	private HashMap<String, String> varNamesToVarTypes;
	private HashSet<String> finalStates;
	int consNumber = 0;
	HashMap<String,Integer> lineToIndexes;
	/**
	 * Keyed by integer index with constraint or guard text; getEvaluteConstraints reads it to emit
	 * one evaluation per distinct text.
	 */
	HashMap<Integer,String> constraintsAndGuardsStringsMap;
	HashMap<String,Integer> constraintReverseMap;
	
	
	public MUSDChangeCutStateBuilder(MUSDInteraction2Aspect inter2Aspect) {
		this.inter2Aspect = inter2Aspect;
		this.lineToIndexes = inter2Aspect.lineToIndexes;
		this.varNamesToVarTypes = inter2Aspect.varNamesToVarTypes;
		constraintsAndGuardsStringsMap = new HashMap<Integer, String>();
		constraintReverseMap = new HashMap<String, Integer>();
		// lineToIndexes must already be assigned here, because stateToStrings renders each final
		// CutState through it.
		this.finalStates = stateToStrings(inter2Aspect.interactionLogic.getFinalStates());
	}

	public String getChangeCutState() {
		// Both sets are cleared for each message, so duplicate bodies are dropped only within one
		// case, never across cases.
		HashSet<String> bodies = new HashSet<String>();
		HashSet<String> uniViolationBodies = new HashSet<String>();
		StringBuffer code = new StringBuffer(1000);
		code.append(ChangeCutStringGen.generateChangeCutStateConstants());
		HashSet<String> casesName = new HashSet<String>(); 
		for(MSDMessage mes:this.inter2Aspect.interaction.getMessages()){
			bodies.clear();
			uniViolationBodies.clear();
			String caseName = MUSDAspectStringGen.getMessageCoddedName(mes);
			// Messages sharing a coded name yield a single case. The later occurrence is skipped,
			// because the first one already emitted every MessageData stored under that name.
			if(!casesName.add(caseName))// Already has the key
				continue;
			code.append(MUSDAspectStringGen.generateCaseForCahngeCutState(mes.getSender().getRepresentsType(), 
					mes.getReciever().getRepresentsType(), mes.getName()));
			// Only the first branch of each case is passed first=true, whichever branch kind it
			// turns out to be.
			boolean first = true;
			for(MessageData data:inter2Aspect.interactionLogic.get(MUSDAspectStringGen.getMessageCoddedName(mes))){
				String body = getCodeForBranch(data,first);
				// Violations Check For Group Uni
				if(isOneLineNull(data)){
					// Collected in a HashSet, so identical checks appear once and their emission
					// order is not fixed.
					String vioBody = getUnificationCheckForViolations(data);
					uniViolationBodies.add(vioBody);
				}
				first = false;
				if(bodies.add(body))
					code.append(body);
			}
			// Check if should close an "else" 
			if(!uniViolationBodies.isEmpty())
				code.append("\t\t\t\t}\n");
			// Append the violations Check.
			boolean vioFirst = true;
			// After the first check, each one closes the block left open by the previous check
			// before starting its own.
			for(String violationCheck:uniViolationBodies){
				if(!vioFirst)// Not first - Close the 'else'..
					code.append("\t\t\t\t}\n");
				vioFirst = false;
				code.append(violationCheck);
			}
			// This brace closes whichever block is still open, branch or violation check. The
			// generated code then returns early when no branch unified the event.
			code.append("\t\t\t\t}\n\t\t\t\t").append("if(!unification)//No unification...")
			.append("\n\t\t\t\t\treturn;");
			code.append("\n\t\t\t\tbreak;\n\n");
		}
		code.append(ChangeCutStringGen.generateChangeCutStateCloser());
		// Emitted after the message loop, so it sees constraintsAndGuardsStringsMap as it stands
		// once every branch tree has been built.
		code.append(this.getEvaluteConstraints());
		code.append(getDoBindings());
		return code.toString();
	}

	private String getUnificationCheckForViolations(MessageData data) {
		String compositionCheck = getCompositionCheck(data);
		String varsCheck = getVarsCheckString(data);		
		return ChangeCutStringGen.getVilationUnificationCheck(data.senderBindingConstant, data.receiverBindingConstant, 
				compositionCheck, varsCheck);
	}

	private boolean isOneLineNull(MessageData data) {
		// && binds tighter than ||, so this is true when an unbound sender is not the environment,
		// or an unbound receiver is not the environment.
		if((data.isSenderBound==false)&&(data.realMessage.getSender().isEnv()==false)||
				(data.isReceiverBound==false)&&(data.realMessage.getReciever().isEnv()==false))
			return true;
		return false;
	}

	private String getDoBindings() {
		// append changes inter2Aspect.staticInit in place and returns that same buffer, so
		// staticInit itself now ends with exactVarsInit.
		StringBuffer changeCutStateInits = inter2Aspect.staticInit.append(inter2Aspect.exactVarsInit);
		return ChangeCutStringGen.generateDoBindings(inter2Aspect.getInstAndVarsDecleration(true),
				changeCutStateInits);
	}

	private String getCodeForBranch(MessageData data, boolean first) {
		StringBuffer str = new StringBuffer(200);
		String oldStateString = data.oldState.getCutStateString(lineToIndexes);
		String newStateString = data.newState.getCutStateString(lineToIndexes);
		// The tree is handed this builder, and its constraint count overwrites consNumber for each
		// branch.
		ImmidiateEventsTree tree = new ImmidiateEventsTree(data,this);
		// Save the number of constraints...
		consNumber = tree.getConstraintNumber();
		String varsCheck = getVarsCheckString(data);
		String varsSets = getVarsSetsString(data);
		String compositionCheck = getCompositionCheck(data);
		String compositionSet = getCompositionSet(data);
		// Constructor calls are handled first. Sender-side code is added only for a
		// non-environment sender, and isSenderBound picks the unified or non-unified variant.
		if(data.realMessage.isConstructor()){
			str.append(ChangeCutStringGen.getChangeCutForConstructors(oldStateString, data.receiverBindingConstant, newStateString, 
					finalStates, varsCheck, varsSets, tree, first));
			if(data.realMessage.getSender().isEnv()==false&&data.isSenderBound)
				str.append(ChangeCutStringGen.getChangeCutForSmallConstructorsSenderUnified(newStateString, data.senderBindingConstant,finalStates));
			if(data.realMessage.getSender().isEnv()==false&&data.isSenderBound==false)
				str.append(ChangeCutStringGen.getChangeCutForSmallConstructorsSenderNotUnified(newStateString, data.senderBindingConstant,finalStates));
			return str.toString();
		}
		// The hard case...
		if(((data.isReceiverBound||data.receiverBindingConstant.equals("env")==true)&&(data.isSenderBound))){
			//Check this case (Both are unified)
			str.append(ChangeCutStringGen.getChangeCutForSrcAndTargetUni(oldStateString, data.senderBindingConstant, data.receiverBindingConstant, 
					newStateString, finalStates, varsCheck, varsSets, tree, first,
					compositionCheck,compositionSet));
			return str.toString();
		}
		// This test comes before the receiver-only case, so a sender constant "env" with a bound
		// receiver gets the source-unified code, not the target-unified one.
		if(data.isSenderBound||data.senderBindingConstant.equals("env")==true){
			//Check this case
			str.append(ChangeCutStringGen.getChangeCutForSrcUni(oldStateString, data.senderBindingConstant, data.receiverBindingConstant, 
					newStateString, finalStates, varsCheck, varsSets, tree, first,
					compositionCheck,compositionSet));
			return str.toString();
		}
		if(data.isReceiverBound){
			str.append(ChangeCutStringGen.getChangeCutForTargetUni(oldStateString, data.senderBindingConstant, data.receiverBindingConstant, 
					newStateString, finalStates, varsCheck, varsSets, tree, first,
					compositionCheck,compositionSet));
			return str.toString();
		}
		// no one is unified
		str.append(ChangeCutStringGen.getChangeCutNoBindings(oldStateString, data.senderBindingConstant, data.receiverBindingConstant, 
				newStateString, finalStates, varsCheck, varsSets, tree, first,
				compositionCheck,compositionSet));
		// Reached only when the sender is unbound and not "env" and the receiver is unbound.
		return str.toString();
	}

	private String getVarsCheckString(MessageData data) {
		StringBuffer str = new StringBuffer();
		int i = 0;
		for(MUSDArgument arg: data.realMessage.getArguments()){
			// Each argument name needs an entry in varNamesToBindingState, because the Boolean is
			// unboxed here. i counts every argument, so a check refers to the argument's position:
			// for arguments (a unbound, b bound), only b is checked, at index 1.
			boolean isBounded = data.varNamesToBindingState.get(arg.getName());
			if(isBounded)
				str.append(MUSDAspectStringGen.generateVarsEquals(arg.getName(),varNamesToVarTypes.get(arg.getName()),i));
			i++;
		}
		return str.toString();
	}
	private String getCompositionCheck(MessageData data) {
			StringBuffer str = new StringBuffer();
			boolean newSenderOwner = false;
			// Owner checks apply only to unbound parts. A bound owner yields an equality check
			// against its binding constant, while an unbound one yields a type check and marks the
			// sender owner as new.
			if(data.isSenderBound==false && data.isSenderIPart==true){//Check the sender owner
				if(data.isSenderOwnerBound==true) // Check against the bound owner
					str.append(ChangeCutStringGen.generateCheckSenderOwnerEqual(data.senderOwnerBindingConstant));
				else{
					str.append(ChangeCutStringGen.generateCheckSenderOwnerType(data.senderOwnerType));
					newSenderOwner = true;
				}
			}
			if(data.isReceiverBound==false && data.isReceiverIPart==true){// Take care of the Receiver
				if(data.isReceiverOwnerBound==true) // Check against the bound owner
					str.append(ChangeCutStringGen.generateCheckReceiverOwnerEqual(data.receiverOwnerBindingConstant));
				else{
					str.append(ChangeCutStringGen.generateCheckReceiverOwnerType(data.receiverOwnerType));
					// When both owners are new and share one binding constant, the generated code
					// also requires the two owners to be equal.
					if(newSenderOwner && data.receiverOwnerBindingConstant.equals(data.senderOwnerBindingConstant))// Compare them!
						str.append(ChangeCutStringGen.checkEqualsOwners());
				}
			}
			return str.toString();
	}

	private String getCompositionSet(MessageData data) {
		StringBuffer str = new StringBuffer();
		boolean newSenderOwner = false;
		if(data.isSenderBound==false && data.isSenderIPart==true && data.isSenderOwnerBound==false){//Set the sender owner
			str.append(ChangeCutStringGen.generateSenderOwnerSet(data.senderOwnerBindingConstant));
			newSenderOwner = true;
		}
		// Set receiver owner...
		if(data.isReceiverBound==false && data.isReceiverIPart==true && data.isReceiverOwnerBound==false){// Only For not bound receivers (Also takes care of multicasts)...
			// If the sender owner was just set under the same binding constant, the receiver
			// setter is skipped. A different constant, or no new sender owner, gets its own
			// setter.
			if(!newSenderOwner || !data.receiverOwnerBindingConstant.equals(data.senderOwnerBindingConstant))//new owner but target not yet set....
				str.append(ChangeCutStringGen.generateReceiverOwnerSet(data.receiverOwnerBindingConstant));
		}
		return str.toString();
	}
	
	private String getVarsSetsString(MessageData data) {
		StringBuffer str = new StringBuffer();
		int i = 0;
		for(MUSDArgument arg: data.realMessage.getArguments()){
			// Mirror of getVarsCheckString: unbound arguments get a setter at their position, and
			// bound ones get the equality check there instead.
			boolean isBounded = data.varNamesToBindingState.get(arg.getName());
			if(isBounded==false)
				str.append(MUSDAspectStringGen.generateVarsSetter(arg.getName(), varNamesToVarTypes.get(arg.getName()),i));
			i++;
		}
		return str.toString();
	}

	private String getEvaluteConstraints() {
		// reducedMap keeps one index per distinct constraint text, and repetitionMap lists the
		// other indexes that share that text.
		HashMap<String,ArrayList<Integer>> repetitionMap = new HashMap<String, ArrayList<Integer>>();
		HashMap<Integer,String> reducedMap = new HashMap<Integer, String>();
		Iterator<Integer> it = this.constraintsAndGuardsStringsMap.keySet().iterator();
		// The kept index is the first met in HashMap key order. For example, {1:"x>0", 2:"y",
		// 3:"x>0"} visited as 1, 2, 3 gives reducedMap {1:"x>0", 2:"y"} and repetitionMap
		// {"x>0":[3], "y":[]}.
		while(it.hasNext()){
			int i = it.next();
			String constraint = this.constraintsAndGuardsStringsMap.get(i);
			ArrayList<Integer> stringList = repetitionMap.get(constraint);
			if(stringList==null){
				reducedMap.put(i, constraint);
				stringList = new ArrayList<Integer>();
				repetitionMap.put(constraint, stringList);
			}
			else
				stringList.add(i);
		}
		return ChangeCutStringGen.generateEvaluateCondition(this.inter2Aspect.getInstAndVarsDecleration(true), reducedMap, 
				repetitionMap);
	}
	
	private HashSet<String> stateToStrings(HashSet<CutState> states){
		// Equal cut strings collapse into one entry.
		HashSet<String> resSet = new HashSet<String>();
		for(CutState state:states)
			resSet.add(state.getCutStateString(lineToIndexes));
		return resSet;
	}
}
