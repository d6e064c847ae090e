/*
 * Builds the whole aspect source for one MSDInteraction inside the constructor, appending to a
 * single buffer in a fixed order. The order is declarations, constants, logic interpretation,
 * constructor, pointcuts and advices, changeCutState, then getCutState. The order matters:
 * addConstants fills lineNamesToInstancesConst and varNamesToVarTypes, which MSDInteractionLogic
 * and the later builders read. MUSDGetCutStateBuilder reads interactionLogic, lineToIndexes and
 * methodNumberRange directly from the package-visible fields and writes finalRange back. Callers
 * fetch the finished text with getAspectCode and can read the ranges, pointcut cores and variable
 * types through the getters.
 */
package msd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import msd.compiler.lib.MSDInteraction;
import msd.compiler.lib.MSDLifeline;
import msd.compiler.lib.MSDMessage;
import msd.compiler.lib.MUSDArgument;
import msd.compiler.stringutils.Constants;
import msd.compiler.stringutils.MUSDAspectStringGen;

public class MUSDInteraction2Aspect {
	MSDInteraction interaction;
	StringBuffer staticInit;
	StringBuffer exactVarsInit;
	HashMap<String,String> varNamesToVarTypes;
	MSDInteractionLogic interactionLogic; // MSD logic interpreter
	HashMap<String,Integer> lineToIndexes;
	int methodNumberRange; // first method number to be used;
	/**
	 * Starts equal to methodNumberRange and is overwritten by the getCutState builder with the
	 * last method number it consumed.
	 */
	int finalRange;
	private HashSet<String> pointCutCores;
	private HashSet<MUSDArgument> privateArgs;
	private HashSet<String> ownerLines;	//names of I-part owner lines whose constants were already generated
	private HashMap<String,String> lineNamesToInstancesConst; //the key is a lifeline name, the value is the constant for it  
	private HashMap<String,String> lineNameToObjectTypes;
	private StringBuffer code;
	private String aspectName;
	private boolean compositionSupport;
	/**
	 * All generation happens here. lineToIndexes and the maps are created before buildAspectCode
	 * because the builders it invokes read them.
	 */
	public MUSDInteraction2Aspect(MSDInteraction interaction,int methodNumberRange,
									ArrayList<String> imports, String targetPackage,
									boolean compositionSupport){
		this.interaction=interaction;
		this.methodNumberRange=methodNumberRange;
		this.compositionSupport=compositionSupport;
		this.finalRange=methodNumberRange;
		lineToIndexes=initializeLineToIndexes(interaction.getCoveredLines());
		this.lineNamesToInstancesConst=new HashMap<String,String>();
		this.varNamesToVarTypes=new HashMap<String,String>();
		this.ownerLines=new HashSet<String>();
		this.pointCutCores=new HashSet<String>();
		this.lineNameToObjectTypes=new HashMap<String,String>();
		this.privateArgs=new HashSet<MUSDArgument>();
		aspectName="MSDAspect"+interaction.getName();
		this.code=new StringBuffer(4500);
		buildAspectCode(imports,targetPackage);
	}
	
	
	/**
	 * Each section depends on state left by the earlier ones, so the calls cannot be reordered;
	 * for example, the logic needs the instance constants, and the getCutState section needs the
	 * logic.
	 */
	private void buildAspectCode(ArrayList<String> imports, String targetPackage) {
		//section 1 - Dclerations, comment, imports and aspect initialization:
		addDeclerations(imports,targetPackage);
		
		//section 2: Constants
		addConstants();

		//section 3 - interpretation of logic
		interactionLogic=new MSDInteractionLogic(interaction,lineNamesToInstancesConst);

	
		//section 4: construstor
		addConstructor();

		//section 5: pointcuts and advices
		addPointCuts();
		
		//section 6: changeCutState
		addChangeCutState();

		//section 7: getCutState
		addGetCutState();		
		
		// The closing brace ends the aspect body; trimToSize then releases the unused buffer
		// capacity.
		this.code.append("}");
		this.code.trimToSize();
	}

	private void addDeclerations(ArrayList<String> imports, String targetPackage) {
		
		code.append(MUSDAspectStringGen.generateAspectLicenceWarnning(interaction.getName()));
		code.append(MUSDAspectStringGen.generatePackageDeclaration(targetPackage));
		Iterator<String> it=imports.iterator();
		while(it.hasNext()){
			code.append(MUSDAspectStringGen.generateImport(it.next()));
		}
		code.append(MUSDAspectStringGen.generateCommonImports());
		code.append(MUSDAspectStringGen.generateAspectName(interaction.getName()));
	}
	
	/**
	 * Instance constants are numbered in sequence across non-env lines and the I-part parents they
	 * bring in. For covered lines A (an I-part of P) and B, A gets 0, P gets 1 and B gets 2. Env
	 * lines get no constant.
	 */
	private void addConstants() {
		StringBuffer instances=new StringBuffer();
		staticInit=new StringBuffer();
		int instanceConst=0;
		for(MSDLifeline line:interaction.getCoveredLines()){
			if (!line.isEnv()){					
				instances.append(MUSDAspectStringGen.generateOBjectInstanceConstant(line.getRepresents(),
																					   line.getName(),
																					   instanceConst++));
				// The constant name is the represented name, "_INST_", then the line name, for
				// example Shop_INST_s.
				lineNamesToInstancesConst.put(line.getName(), line.getRepresents() + "_INST_" + line.getName());
				lineNameToObjectTypes.put(line.getName(), line.getRepresentsType());
				// Static lines also get a static initialiser, which is collected in staticInit.
				if(line.isStatic()) {
					staticInit.append(MUSDAspectStringGen.generateStaticInit(lineNamesToInstancesConst.get(line.getName()),line.getRepresentsType()));
				}
				if (line.isIPart()) {									
					if(ownerLines.add(line.getParentLine().getName())) { //one set of constants per parent, even when it has multiple I-parts
						doConstantsForParentLine(line.getParentLine(),instances,instanceConst++);							
					}
				}					
			}						
		}
		code.append("\n\n").append(MUSDAspectStringGen.getConstantsRemark());
		code.append(instances.append("\n").toString());
		addPrivateVariableConstants();
	
	}

	private void doConstantsForParentLine(MSDLifeline parentLine, StringBuffer instances,int instanceConst) {
		instances.append(MUSDAspectStringGen.generateOBjectInstanceConstant(parentLine.getRepresents(),parentLine.getName(),instanceConst));									
		lineNamesToInstancesConst.put(parentLine.getName(), parentLine.getRepresents() + "_INST_" + parentLine.getName());
		lineNameToObjectTypes.put(parentLine.getName(), parentLine.getRepresentsType());
		if(parentLine.isStatic()) {
			staticInit.append(MUSDAspectStringGen.generateStaticInit(lineNamesToInstancesConst.get(parentLine.getName()),parentLine.getRepresentsType()));
		}
	}

	/**
	 * Variable constants are numbered in the iteration order of the privateArgs HashSet. Exact
	 * arguments also get a value initialiser, which is collected in exactVarsInit.
	 */
	private void addPrivateVariableConstants() {
		this.exactVarsInit=new StringBuffer();
		StringBuffer str=new StringBuffer(100);
		int val=0;
		initPrivateArgs();
		String type;
		Iterator<MUSDArgument> argIt=privateArgs.iterator();
		MUSDArgument arg;
		while(argIt.hasNext()){
			arg=argIt.next();
			type=varNamesToVarTypes.get(arg.getName());
			str.append(MUSDAspectStringGen.generateVariableConstantInit(arg.getName(),type, val++));
			if(arg.isExact()) { //variable is exact
				exactVarsInit.append(MUSDAspectStringGen.generateExactVarsInit(arg.getName(),arg.getStringValue(),type));
			}
		}
		str.append("\n");
		code.append(str.toString());
	}
	
	/**
	 * Walks arguments and their types in lockstep, so each message needs at least as many types as
	 * arguments, or typeIt.next throws. A repeated argument name keeps the type seen last.
	 */
	private void initPrivateArgs() {
		Iterator<MSDMessage> messageIt=interaction.getMessages().iterator();
		MSDMessage mes;
		Iterator<MUSDArgument> argIt;
		Iterator<String> typeIt;
		String type;
		MUSDArgument arg;
		while(messageIt.hasNext()){
			mes=messageIt.next();
			argIt=mes.getArguments().iterator();
			typeIt=mes.getArgumentsTypes().iterator();
			while(argIt.hasNext()) {
				type=typeIt.next();
				arg=argIt.next();
				privateArgs.add(arg);
				varNamesToVarTypes.put(arg.getName(),type);
			}
		}
	}

	private void addConstructor() {
		MUSDConstructorBuilder consBuilder=new MUSDConstructorBuilder(interaction,interactionLogic,lineToIndexes);
		code.append(consBuilder.getConstructor());
	}

	/**
	 * One pointcut per coded message name. Constructors always get the execute form (EXE); unless
	 * the sender is env, they also get the call form (CALL).
	 */
	private void addPointCuts() {
		code.append(MUSDAspectStringGen.generatePointCutsRemark());
		int executeOrCall;
		HashSet<String> pointCutNames =new HashSet<String>();
		String name;
		String core;
		for(MSDMessage mes: interaction.getMessages()){			
			name=MUSDAspectStringGen.getMessageCoddedName(mes);
			// Messages are deduplicated by coded name, so only the first message with a given name
			// shapes its pointcut.
			if(pointCutNames.contains(name)){ //if already handled
				continue;
			}			
			pointCutNames.add(name);
			if(mes.isConstructor()){
				core=createSinglePointCut(mes,Constants.EXE);
				if(mes.getSender().isEnv()){
					continue;
				}
				createSinglePointCut(mes,Constants.CALL);
				// For a constructor with a non-env sender, only the CALL core stays recorded in
				// pointCutCores. An env-sent constructor keeps its EXE core.
				pointCutCores.remove(core); // to prevent multiple creation
			}
			else{															
				// EXE for an env sender or a self message (one covered line), CALL otherwise.
				executeOrCall=((mes.getSender().isEnv()) || (mes.getCoveredLines().size()==1))//environment sender or self message
										? Constants.EXE 
										: Constants.CALL;				
				core=createSinglePointCut(mes,executeOrCall);
			}
		}	
	}

	/**
	 * Builds the pointcut and advice text for one message, records the core in pointCutCores and
	 * returns that core. A missing return type is treated as "void".
	 */
	private String createSinglePointCut(MSDMessage mes, int executeOrCall) {
		String methodName;
		String thisType;
		String returnType;
		ArrayList<String> argsNames = null;
		ArrayList<String> argsTypes = null;
		String targetType;
		//init single pointcut
		methodName=mes.getName();
		targetType=mes.getReciever().getRepresentsType();
		thisType=mes.getSender().getRepresentsType();
		returnType=(mes.getReturnType()==null)? "void":mes.getReturnType();
		if(mes.hasArguments()){
			argsNames=new ArrayList<String>();
			Iterator<MUSDArgument> it=mes.getArguments().iterator();
			while(it.hasNext()) {
				argsNames.add(it.next().getName());
			}
			argsTypes=mes.getArgumentsTypes();
		}
		String core;
		if(mes.isConstructor()){
			core=createConstructorCore(targetType,executeOrCall);
			if(executeOrCall==Constants.EXE){
				// The execute form of a constructor uses "env" in place of the sender type.
				code.append(MUSDAspectStringGen.generatePointCut(methodName,targetType,"env",
						core, argsTypes,argsNames,compositionSupport));
				code.append(MUSDAspectStringGen.generateAdvice(thisType,targetType,methodName,argsTypes,argsNames, true,
																compositionSupport));
				
			}
			else{
				code.append(MUSDAspectStringGen.generateConstructorPointCut(methodName, thisType,core));
				code.append(MUSDAspectStringGen.generateConstructorAdvice(thisType, targetType, methodName));
			}
		}
		else{ // everything except constructor
			core=createStandartCore(methodName,returnType,targetType, executeOrCall);
			code.append(MUSDAspectStringGen.generatePointCut(methodName,targetType,thisType,
								core, argsTypes,argsNames,compositionSupport));			
			code.append(MUSDAspectStringGen.generateAdvice(thisType,targetType,methodName,argsTypes,argsNames, false,
						compositionSupport));
		}
		pointCutCores.add(core);
		return core;	
	}
												 
												 
	private String createStandartCore(String methodName, String returnType,String targetType, int executeOrCall) {
		return MUSDAspectStringGen.generatePointCutCore(methodName, returnType, targetType,executeOrCall,compositionSupport);
	}

	private String createConstructorCore(String targetType, int executeOrCall) {
		return MUSDAspectStringGen.generatePointCutCore(targetType, executeOrCall);
	}

	private void addChangeCutState() {
		MUSDChangeCutStateBuilder changeCutBuilder=new MUSDChangeCutStateBuilder(this);
		code.append(changeCutBuilder.getChangeCutState());
	}

	private void addGetCutState() {
		MUSDGetCutStateBuilder builder=new MUSDGetCutStateBuilder(this);
		code.append(builder.getGetCutState());
	}

	//maps each covered lifeline name to its position
	private HashMap<String,Integer> initializeLineToIndexes(ArrayList<MSDLifeline> arr){
		HashMap<String,Integer> map=new HashMap<String, Integer>();
		Iterator<MSDLifeline> it=arr.iterator();
		int i=0;
		while(it.hasNext()){
			// Positions follow the list order, for example [A, B] gives A→0 and B→1. A repeated
			// name keeps its later index.
			map.put(it.next().getName(), new Integer(i++));
		}
		return map;
	}

	
	/**
	 * Declares each non-env lifeline instance, then each argument variable whose parsed real name
	 * is not a lifeline name, because those lifelines are already declared above. forCondEval
	 * selects which initialiser form is generated.
	 */
	String getInstAndVarsDecleration(boolean forCondEval) {
		StringBuffer str=new StringBuffer(300);
		String type;
		String instanceName;
		for(MSDLifeline line:interaction.getCoveredLines()){
			if(!line.isEnv()){
				type=line.getRepresentsType();
				instanceName=line.getName();
				str.append(MUSDAspectStringGen.generateInstDecleration(type,instanceName,lineNamesToInstancesConst.get(instanceName)));
			}
		}
		for(String name:varNamesToVarTypes.keySet()) {
			if(isVarNameALineName(name)) {continue;}								
			type=varNamesToVarTypes.get(name);
			if (!forCondEval) {
				str.append(MUSDAspectStringGen.generateVariableInitForGetCutState(type, name));					
			}
			else {
				str.append(MUSDAspectStringGen.generateVaraibleInitForCondEval(type,name));	
			}
		}
		return str.append("\n").toString();
	}


	/**
	 * Compares the name after MUSDArgument.parstRealName, not the raw variable name.
	 */
	private boolean isVarNameALineName(String name) {
		for(MSDLifeline line: interaction.getCoveredLines()){
			if(line.getName().equals(MUSDArgument.parstRealName(name))){
				return true;			
			}
		}
		return false;
	}


	public String getAspectCode() {
		return this.code.toString();
	}
	
	// functions that are used by other classes in this package	
	public int getFinalRange() {
		return finalRange;
	}
	
	/**
	 * Returns the internal set itself, so changes made by a caller affect this object.
	 */
	public HashSet<String> getPointCutCores(){
		return this.pointCutCores;
	}
	
	public String getAspectName(){
		return aspectName;
	}
	
	public HashMap<String,String> getVarNamesToVarTypes() {
		return this.varNamesToVarTypes;
	}
	
}
