/*
 * Turns a list of interactions into generated code in three steps. compileAspects builds one
 * aspect for each interaction and, as it goes, gathers pointcut cores, executable messages,
 * non-test aspect names and variable types into fields. compileCoordinator hands those fields to
 * MUSDInteractions2Coordinator, and compileMethodConstants numbers each distinct sender, receiver
 * and method triple. compileAspects must run before compileCoordinator, or the coordinator sees
 * empty collections.
 */
package msd.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import msd.compiler.errors.MSDErrorHandler;
import msd.compiler.interaction2aspect.MUSDInteraction2Aspect;
import msd.compiler.lib.MSDInteraction;
import msd.compiler.lib.MSDMessage;
import msd.compiler.stringutils.MUSDAspectStringGen;
import msd.compiler.stringutils.MethodsConstantsStringGen;

public class MUSDInteractionsCompiler {

	private ArrayList<MSDInteraction> interactionList;
	private HashSet<String> pointCutCore;
	private HashSet<MSDMessage> executableMessages;
	private ArrayList<String> aspectNames;
	private HashMap<String, String> varNamesToVarTypes;
	private boolean compositionSupport;

	public MUSDInteractionsCompiler(ArrayList<MSDInteraction> interactionList,
			boolean compositionSupport) {
		this.interactionList = interactionList;
		this.compositionSupport = compositionSupport;
		this.pointCutCore = new HashSet<String>();
		this.executableMessages = new HashSet<MSDMessage>();
		this.varNamesToVarTypes = new HashMap<String, String>();
		this.aspectNames = new ArrayList<String>();

	}

	/*
	 * Operations
	 */

	public HashMap<String, String> compileAspects(ArrayList<String> imports,
			String targetPackage) {
		HashMap<String, String> map = new HashMap<String, String>();
		String aspectCode;
		// Each aspect's numbering starts one past the previous aspect's final value: if the first
		// aspect ends at 7, the second starts at 8.
		int range = 0;
		for (MSDInteraction inter : interactionList) {
			try {
				MUSDInteraction2Aspect inter2Aspect = new MUSDInteraction2Aspect(
						inter, range, imports, targetPackage, compositionSupport);
				aspectCode = inter2Aspect.getAspectCode();
				pointCutCore.addAll(inter2Aspect.getPointCutCores());
				executableMessages.addAll(inter.getExecutableMessages());

				// Test interactions still get an aspect in the map but are not listed in the
				// coordinator.
				if (!inter.isTest())
					aspectNames.add(inter2Aspect.getAspectName());
				range = inter2Aspect.getFinalRange() + 1;
				varNamesToVarTypes.putAll(inter2Aspect.getVarNamesToVarTypes());
				// The map is keyed by aspect name, so for two interactions with the same aspect
				// name only the later code is kept; putAll above applies the same last-wins rule
				// to variable types.
				map.put(inter2Aspect.getAspectName(), aspectCode);
			} catch (Exception e) {
				MSDErrorHandler.printErrorInMSD2Aspectphase(inter, e);
			}
		}
		return map;
	}

	public String compileMethodConstants(String targetPackage) {
		StringBuffer str = new StringBuffer(300);
		// Uses every interaction in the list, including those that compileAspects skipped after an
		// error.
		Iterator<MSDInteraction> it = interactionList.iterator();
		str.append(MUSDAspectStringGen.generateMethodsLicenceWarnning());
		str.append(MUSDAspectStringGen.generatePackageDeclaration(targetPackage));
		str.append(MethodsConstantsStringGen.generateMUSDMethodsClass());

		HashSet<MSDMessage> set = new HashSet<MSDMessage>();
		while (it.hasNext()) {
			set.addAll(it.next().getMessages());
		}

		str.append(generateMethodsConstants(set));
		str.append("}\n");
		return str.toString();
	}

	public String compileCoordinator(String implClass,
			ArrayList<String> imports, String targetPack) {
		return new MUSDInteractions2Coordinator(aspectNames, implClass,
				pointCutCore, executableMessages, imports, targetPack,
				varNamesToVarTypes).getCode();
	}

	/*
	 * Inner Operations
	 */

	private String generateMethodsConstants(HashSet<MSDMessage> messages) {
		StringBuffer str = new StringBuffer(100);
		HashSet<String> constants = new HashSet<String>();
		Iterator<MSDMessage> it = messages.iterator();
		MSDMessage mes;
		int number = 0;
		while (it.hasNext()) {
			mes = it.next();

			String senderType, receiverType, methodName;
			senderType = mes.getSender().getRepresentsType();
			receiverType = mes.getReciever().getRepresentsType();
			methodName = mes.getName();

			String constant = MethodsConstantsStringGen.generateMethodConstForMethodsClass(senderType,
					receiverType, methodName);
			// Messages with the same sender type, receiver type and name share one constant.
			// number grows only for new constants, so the constants are numbered 0, 1, 2 and so on
			// with no gaps.
			if (constants.contains(constant))
				continue;
			else {
				str.append(MethodsConstantsStringGen.generateMethodForMethodsClass(constant, number++));
				constants.add(constant);
			}
		}
		return str.toString();
	}
}
