/*
 * Generates, as text, the getCutState part of the aspect. The output has a constant header, the
 * instance and variable declarations taken from the owning MUSDInteraction2Aspect, one numbered
 * method assignment per distinct message declaration, and one if-block per cut.
 * getMethodDeclerations must run before getIsInCutIfs, because it fills
 * messageDataToGeneratedMethodsNum, which every cut block looks up. Messages with identical
 * declaration text share one number, so several MessageData can map to the same method constant.
 * The builder also writes finalRange back into the owning object.
 */
package msd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import msd.compiler.lib.CutState;
import msd.compiler.lib.MSDConstraint;
import msd.compiler.lib.MSDInteractionFragment;
import msd.compiler.lib.MSDLifeline;
import msd.compiler.lib.MSDMessage;
import msd.compiler.lib.MUSDArgument;
import msd.compiler.stringutils.GetCutStateStringGen;
import msd.compiler.stringutils.MUSDAspectStringGen;

public class MUSDGetCutStateBuilder {
	private final int MAX_ADD=7; // violations appended after the opening one before a statement is closed
	private MUSDInteraction2Aspect inter2Aspect;
	private MSDInteractionLogic interactionLogic;
	/**
	 * Maps each message to the number of the method assignment it uses, whether it created that
	 * assignment or reused an earlier one; filled only by getMethodDeclerations.
	 */
	private HashMap<MessageData,Integer> messageDataToGeneratedMethodsNum;
	private HashMap<String,Integer> lineToIndexes;	
	/**
	 * The key is the generated declaration text; the value is the first number given to that text.
	 */
	private HashMap<String,Integer> methodsToNumber;
	
	public MUSDGetCutStateBuilder(MUSDInteraction2Aspect inter2Aspect) {
		this.inter2Aspect=inter2Aspect;
		this.interactionLogic=inter2Aspect.interactionLogic;
		this.lineToIndexes=inter2Aspect.lineToIndexes;
		messageDataToGeneratedMethodsNum=new HashMap<MessageData, Integer>();
		methodsToNumber=new HashMap<String,Integer>();
	}

	/**
	 * The order of the appends matters: getMethodDeclerations fills the number map that
	 * getIsInCutIfs reads.
	 */
	String getGetCutState() {
		StringBuffer code=new StringBuffer(1000);
		code.append(MUSDAspectStringGen.generateGetCutStateConst());
		code.append(inter2Aspect.getInstAndVarsDecleration(false));
		code.append(getMethodDeclerations());
		code.append(getIsInCutIfs());
		return code.toString();
	}

	private String getMethodDeclerations() {
		StringBuffer str=new StringBuffer(100);
		// Numbers start at methodNumberRange and advance once per MessageData, even when a
		// declaration is reused, so numbers can be skipped. For example, with range 10 and three
		// messages where the second duplicates the first, the numbers are 10, 10, 12.
		int methodNumber=inter2Aspect.methodNumberRange;
		String sender, receiver, senderType, receiverType;
		Integer realMethodNumber;
		int num;
		String methodAssignment;
		boolean isSenderEnv=false;
		boolean hasArgs=false;
		for(String mesName:interactionLogic.keySet()) {
			for(MessageData data: interactionLogic.get(mesName)){
				sender=data.realMessage.getSender().getName();
				receiver=data.realMessage.getReciever().getName();
				senderType=data.realMessage.getSender().getRepresentsType();
				receiverType=data.realMessage.getReciever().getRepresentsType();
				isSenderEnv=data.realMessage.getSender().isEnv();
				hasArgs=data.realMessage.hasArguments();
				if(hasArgs) {
					str.append(getMethodArguments(data.realMessage,methodNumber));
				}
				// A message without arguments passes -1 to the declaration generator instead of
				// its method number.
				num=(hasArgs ?methodNumber:-1);
				methodAssignment=GetCutStateStringGen.generateMUSDMethodDecleration(sender,
										receiver, data.isExecute,data.realMessage.getName(),
										isSenderEnv,senderType,receiverType,num);
				// An identical declaration seen earlier keeps its first number, and no second
				// assignment is emitted.
				realMethodNumber=methodsToNumber.get(methodAssignment);
				if(realMethodNumber==null) {
					methodsToNumber.put(methodAssignment, methodNumber);
					realMethodNumber=methodNumber;
					str.append(GetCutStateStringGen.generateMUSDMethodAssignment(methodNumber,
											methodAssignment));
				}
				messageDataToGeneratedMethodsNum.put(data, realMethodNumber);
				methodNumber++;
			}
		}
		// This is the last number consumed, even if it was skipped; in the example above it is 12.
		inter2Aspect.finalRange=methodNumber-1;
		return str.append("\n").toString();
	}

	/**
	 * Arguments whose original name equals a covered lifeline name are used as they are; every
	 * other argument becomes "VAR_" plus its name, for example x becomes VAR_x.
	 */
	private String getMethodArguments(MSDMessage mes, int number) {
		StringBuffer str=new StringBuffer(80);
		ArrayList<String> argsNames=new ArrayList<String>();
		for(MUSDArgument arg: mes.getArguments()) {
			if(isVarNameALifeLineName(arg.getOriginalName())) {
				argsNames.add(arg.getOriginalName());
			}
			else{
				argsNames.add("VAR_"+arg.getName());
			}
		}
		if(argsNames.size()>0){//put if here to prevent a case where we have no legal args
			str.append(MUSDAspectStringGen.generateMethodArgsInit(number));
			str.append(MUSDAspectStringGen.getArgsInit(argsNames));
		}
		return str.toString();
	}
	
	private boolean isVarNameALifeLineName(String originalName) {
		for(MSDLifeline line: inter2Aspect.interaction.getCoveredLines()){
			if(line.getName().equals(originalName)){
				return true;			
			}
		}
		return false;
	}
	
	/**
	 * Cuts are sorted by CutState's natural order before the blocks are written; the trailing
	 * "\t}\n" closes the generated method body.
	 */
	private String getIsInCutIfs() {
		ArrayList<CutState> cutList=new ArrayList<CutState>(interactionLogic.getCutToEnabledMessages().keySet());
		Collections.sort(cutList);
		StringBuffer str=new StringBuffer(400);
		for(CutState cut: cutList) {
			str.append(generateIfIsInCutBlock(cut));
		}
		str.append("\t}\n");
		return str.toString();
	}
	
	/**
	 * Emits one enable statement per distinct method constant, then violation checks. On a hot
	 * cut, every known method that is not enabled becomes a hot violation. On a cold cut, those
	 * methods become cold violations, and forbidden messages are added as hot violations.
	 */
	private String generateIfIsInCutBlock(CutState cut) {
		StringBuffer str=new StringBuffer(100);
		str.append(GetCutStateStringGen.generateIfIsInCutForGetCutState(cut.getCutStateString(lineToIndexes)));
		HashSet<String> enabledMethodsConstants=new HashSet<String>(); //for hot/ cold constrain violation detection
		HashSet<String> forbiddenMethodsConstants=new HashSet<String>();
		HashSet<MessageData> forbiddenMethodsData=new HashSet<MessageData>();
		HashSet<MessageData> enabledMethodsData=new HashSet<MessageData>();
		HashSet<String> methodConstants=new HashSet<String>();
		for(MessageData data:interactionLogic.getCutToEnabledMessages().get(cut)) {
			// Every enabled message must already be in the number map, or intValue is called on
			// null.
			int number=messageDataToGeneratedMethodsNum.get(data).intValue();
			String methodConstant=GetCutStateStringGen.generateMethodName(number);
			// Several messages can share one constant, and the set keeps the enable statement from
			// being written twice.
			if(methodConstants.add(methodConstant)){
				if(data.isExecute) {
					str.append(GetCutStateStringGen.generateExecuteEnable(methodConstant));
				}
				else{
					str.append(GetCutStateStringGen.generateMonitoredEnable(methodConstant));
				}
			}			
			if(isForbbidenMessage(data)) {
				forbiddenMethodsConstants.add(methodConstant);
				forbiddenMethodsData.add(data);
			}
			else{ //enabled methods;
				enabledMethodsConstants.add(methodConstant);
				enabledMethodsData.add(data);
			}
		}
		if(cut.isHot()){
			appendHotViolations(messageDataToGeneratedMethodsNum.keySet(), str,
								enabledMethodsConstants,enabledMethodsData);
		}
		else{ // need to handle the case where the enabled method is also a forbbiden method
			appendColdViolations(str, enabledMethodsConstants, forbiddenMethodsConstants,
					  			 enabledMethodsData);
			appendHotViolations(forbiddenMethodsData, str, null, null);

		}
		// Each block ends in a return, so the generated method stops after the first cut whose
		// condition matches.
		str.append("\t\t\t\treturn;\n\t\t}\n");
		return str.toString();
	}

	/**
	 * Candidates are deduplicated by constant, so the first MessageData seen for a constant
	 * decides it. Passing null enabled sets makes every candidate a violation.
	 */
	private void appendHotViolations(Set<MessageData> set,StringBuffer str,
								HashSet<String> enabledMethodsConstants,
								HashSet<MessageData> enabledMethodsData) {
		HashSet<String> allReadyProcessed=new HashSet<String>();
		int mod=0;
		for(MessageData data: set) {
			int num=messageDataToGeneratedMethodsNum.get(data).intValue();
			String constant=GetCutStateStringGen.generateMethodName(num);
			if(!allReadyProcessed.add(constant)) { // was allready processed
				continue;
			}
			if(!isMethodEnabled(data,constant,enabledMethodsConstants,enabledMethodsData)){
				addHotViolation(str, mod++, constant);
			}
		}
		addViolationCloser(str, mod);	
	}

	/**
	 * A message counts as enabled if its constant is enabled, or if its message is localUniEquals
	 * to any enabled message, even when the numbers differ.
	 */
	private boolean isMethodEnabled(MessageData data,String constant,
									HashSet<String> enabledMethodsConstants,
									HashSet<MessageData> enabledMethodsData) {
		if(enabledMethodsConstants==null) { //irrelevent field
			return false;
		}
		if(enabledMethodsConstants.contains(constant)){
			return true;
		}
		for(MessageData enabledData: enabledMethodsData){
			if(data.realMessage.localUniEquals(enabledData.realMessage)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks every numbered message once per constant, skips forbidden constants and writes a cold
	 * violation for each remaining method that is not enabled.
	 */
	private void appendColdViolations(StringBuffer str,
        								HashSet<String> methodsConstants,
        								HashSet<String> forbiddenConstants,
        								HashSet<MessageData> enabledMethodsData) {

		Iterator<MessageData> it=messageDataToGeneratedMethodsNum.keySet().iterator();
		HashSet<String> allReadyProcessed=new HashSet<String>();
		MessageData data;
		String constant;
		int num;
		int mod=0;
		while(it.hasNext()) {
			data=it.next();
			num=messageDataToGeneratedMethodsNum.get(data).intValue();
			constant=GetCutStateStringGen.generateMethodName(num);
			if(!allReadyProcessed.add(constant)){//was alredy processed
				continue;
			}
			if(forbiddenConstants.contains(constant)){ //in forbidden skip
				continue;
			}
			if(!isMethodEnabled(data,constant,methodsConstants,enabledMethodsData)) {
				addColdViolation(str,mod++,constant);
			}
		}
		addViolationCloser(str,mod);
	}

	/**
	 * Violations are grouped eight per statement. Index 0 opens a statement, indexes 1 to 7 are
	 * concatenated, and index 7 closes it because (7+1)%8 is 0; index 8 then opens the next
	 * statement.
	 */
	private void addHotViolation(StringBuffer str, int mod, String violation) {
		if(mod%(MAX_ADD+1)==0){
			str.append(GetCutStateStringGen.generateHVopening(violation));
		}
		else{
			str.append(GetCutStateStringGen.generateCVHVConcatenating(violation));
		}
		if((mod+1)%(MAX_ADD+1)==0){
			str.append(GetCutStateStringGen.generateCVHVCloser());
		}
	}
	
	private void addColdViolation(StringBuffer str, int mod, String violation) {
		if(mod%(MAX_ADD+1)==0){
			str.append(GetCutStateStringGen.generateCVopening(violation));
		}
		else{
			str.append(GetCutStateStringGen.generateCVHVConcatenating(violation));
		}
		if((mod+1)%(MAX_ADD+1)==0){
			str.append(GetCutStateStringGen.generateCVHVCloser());
		}
	}
	
	/**
	 * Closes a statement that is still open. With 10 violations, 10%8 is 2, so a closer is added;
	 * with 8, 8%8 is 0, because index 7 already closed it.
	 */
	private void addViolationCloser(StringBuffer str,int mod) {
		if((mod>0) &&((mod%(MAX_ADD+1))!=0)){ //makes sure that the closer is not written twice
			str.append(GetCutStateStringGen.generateCVHVCloser());
		}
	}


	private boolean isForbbidenMessage(MessageData data) {
		return false;
	}	
}
