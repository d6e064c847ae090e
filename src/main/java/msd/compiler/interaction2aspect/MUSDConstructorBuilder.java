/*
 * Generates the source text of the interaction's constructor. getConstructor appends, in order,
 * the declaration, a registration per minimal event, setters for hot cuts and final cuts, a limit
 * per constant-guard loop, and counts of lifelines, instances and private variables, then the
 * closing brace. Minimal events are the children of the state graph's root, and each must resolve
 * to a message fragment. The cut setters place each lifeline's location in its slot through
 * lineToIndexes.
 */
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
import msd.compiler.lib.MUSDCombinedFragment;
import msd.compiler.lib.StateNode;
import msd.compiler.stringutils.MUSDAspectStringGen;

public class MUSDConstructorBuilder {

	private HashMap<String,Integer> lineToIndexes;
	private MSDInteractionLogic interactionLogic;
	private MSDInteraction interaction;
	
	public MUSDConstructorBuilder(MSDInteraction inter, MSDInteractionLogic logic,
			HashMap<String,Integer> lineToIndexes){
		this.interaction = inter;
		this.interactionLogic = logic;
		this.lineToIndexes = lineToIndexes;
	}
	public String getConstructor() {
		StringBuffer code = new StringBuffer(200);
		code.append(MUSDAspectStringGen.getConstructorDecleration(this.interaction.getName()));
		code.append(getAddMinimalEvents());
		code.append(getHotCutsSetters());
		code.append(getLastCutSetter());
		code.append(getLoopSettings());
		code.append(getNumberOfsInit());
		code.append("\t}\n\n");
		return code.toString();
	}
	private String getLastCutSetter() {
		StringBuffer code = new StringBuffer(40);
		Iterator<CutState> it = this.interactionLogic.getFinalStates().iterator();
		// There is one slot per lifeline, initially null. The list is not reset between final
		// states, so a lifeline missing from a later state keeps the location set by an earlier
		// one, or null if none set it.
		ArrayList<String> cut = new ArrayList<String>(this.interaction.getNumberOfLifeLines());
		for(int i = 0;i<this.interaction.getNumberOfLifeLines();i++)
			cut.add(null);
		while(it.hasNext()){
			CutState cutState = it.next();
			 Iterator<String> itName = cutState.keySet().iterator();
			 while(itName.hasNext()) {
				 String name = itName.next();
				 String loc = String.valueOf(cutState.get(name));
				 int index = this.lineToIndexes.get(name);
				 // Every lifeline name in a cut needs an entry in lineToIndexes, because the
				 // Integer is unboxed.
				 cut.set(index, loc);
			 }
			code.append(MUSDAspectStringGen.generateLastCutSetter(cut));
		}
		return code.toString();
	}
	private String getLoopSettings() {
		StringBuffer str = new StringBuffer();
		Iterator<MUSDCombinedFragment> it = this.interaction.getLoopFragmentsMap().keySet().iterator();
		while(it.hasNext()){
			MUSDCombinedFragment comb = it.next();
			// Loops without a constant guard emit nothing. Keys come in HashMap order, so the
			// order of the generated loop limits is not fixed.
			if(comb.getFirstGuard().isConstantLoopGuard()){
				int limit = comb.getFirstGuard().getLoopsNumber();
				str.append(MUSDAspectStringGen.generateAddLoop(limit));
			}
		}
		return str.toString();
	}

	private String getHotCutsSetters() {
		StringBuffer code = new StringBuffer(40);
		Iterator<CutState> it = this.interactionLogic.getHotCutStates().iterator();
		ArrayList<String> cut = new ArrayList<String>(this.interaction.getNumberOfLifeLines());
		for(int i = 0;i<this.interaction.getNumberOfLifeLines();i++)
			cut.add(null);
		while(it.hasNext()){
			CutState cutState = it.next();
			 // Same slot filling as getLastCutSetter, with the same carry-over of values between
			 // hot states.
			 Iterator<String> itName = cutState.keySet().iterator();
			 while(itName.hasNext()) {
				 String name = itName.next();
				 String loc = String.valueOf(cutState.get(name));
				 int index = this.lineToIndexes.get(name);
				 cut.set(index, loc);
			 }
			code.append(MUSDAspectStringGen.generateHotCutSetter(cut));
		}
		return code.toString();
	}

	private String getNumberOfsInit() {
		HashSet<String> parentsNames = new HashSet<String>();
		StringBuffer code = new StringBuffer(40);
		int numberOfinstances = 0;
		int numberOfLifeLines = this.interaction.getNumberOfLifeLines();
		// parentsNames is shared by all covered lines, so a parent chain is counted only by the
		// first part that reaches it.
		for(MSDLifeline line:this.interaction.getCoveredLines()){
			numberOfinstances+=getLinePathlength(line,parentsNames);
		}
		int varsNum = this.interaction.getPrivateVariables().size();
		code.append(MUSDAspectStringGen.generateNumbersInit(numberOfLifeLines, 
				numberOfinstances, 
				varsNum));
		return code.toString();
	}
	
	/**
	 * An environment line counts 0 and a non-part line counts 1. A part counts 1, plus its parent
	 * chain the first time that parent's name is seen. For example, covered parts p1 and p2 inside
	 * the same non-part owner o give 2 for p1 (p1 and o) and 1 for p2, so 3 in total.
	 */
	private int getLinePathlength(MSDLifeline line, HashSet<String> parentsNames) {
		if(line.isEnv())
			return 0;
		if(!line.isIPart())
			return 1;
		if(parentsNames.add(line.getParentLine().getName()))
			return 1+getLinePathlength(line.getParentLine(), parentsNames);
		return 1;
	}

	private String getAddMinimalEvents() {
		StringBuffer code = new StringBuffer(40);
		HashMap<InteractionFragmentKey, StateNode> minimalEventsMap = this.interaction.getGraph().getRoot().getChildren();
		Iterator<InteractionFragmentKey> minIterator = minimalEventsMap.keySet().iterator();
		while(minIterator.hasNext()){
			InteractionFragmentKey key = minIterator.next();
			// A root child that is not a message stops generation with an IllegalArgumentException
			// naming the interaction.
			MSDInteractionFragment musdFragment = this.getFragment(key);
			// Only messages may be minimal events
			if(musdFragment.getType()!= MSDInteractionFragmentType.MESSAGE)
				throw new IllegalArgumentException("Interaction: "+ this.interaction.getName()+
						" A Constraint can not be a minimal event (yet..)");
			MSDMessage mes = (MSDMessage) this.getFragment(key);
			code.append(MUSDAspectStringGen.addMinimalEvent(mes.getSender().getRepresentsType(), 
					 mes.getReciever().getRepresentsType(), mes.getName()));
		}
		return code.toString();
	}
	
	private MSDInteractionFragment getFragment(InteractionFragmentKey key){
		return this.interaction.getInterKeyToInterFragments().get(key);
	}
}
