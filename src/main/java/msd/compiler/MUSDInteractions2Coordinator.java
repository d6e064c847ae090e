/*
 * Builds the source text of the coordinator aspect from what the interaction aspects collected.
 * The constructor appends, in a fixed order, the package and imports, one wrapper for each
 * distinct executable message, and a pointcut that joins every collected pointcut core. It then
 * adds an after advice that gathers each listed aspect's cut state and switches over one case for
 * each distinct message, followed by a closer. All parts go into one StringBuffer, and getCode
 * returns its text.
 */
package msd.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import msd.compiler.lib.MSDMessage;
import msd.compiler.lib.MUSDArgument;
import msd.compiler.stringutils.CoordinatorStringGen;
import msd.compiler.stringutils.MUSDAspectStringGen;

public class MUSDInteractions2Coordinator {

	private StringBuffer code;
	private ArrayList<String> interactionAspectsNames;
	private HashSet<String> pointCutCores;
	private HashSet<MSDMessage> executableMessages;
	/**
	 * Maps argument names to types, merged over all aspects; wrappers and cases look up each
	 * argument's type here by its name, so an unknown name yields null.
	 */
	private HashMap<String, String> varNamesToVarTypes;

	public MUSDInteractions2Coordinator(ArrayList<String> AspectNames,
			String coordinatoImplClass, HashSet<String> pointCutsCore,
			HashSet<MSDMessage> exeMes, ArrayList<String> imports,
			String targetPack, HashMap<String, String> varNamesToVarTypes) {
		this.executableMessages = exeMes;
		this.interactionAspectsNames = AspectNames;
		this.varNamesToVarTypes = varNamesToVarTypes;
		code = new StringBuffer(3000);
		pointCutCores = pointCutsCore;

		// The order of these calls is the order of the generated text, so reordering them reorders
		// the members of the generated aspect.
		addDeclerationAndImports(coordinatoImplClass, imports, targetPack);
		addWrappers();
		addPointCuts();
		addAfter();
		addCloser();
	}

	private void addDeclerationAndImports(String coordinatoImplClass,
			ArrayList<String> imports, String targetPack) {
		code.append(MUSDAspectStringGen.generateCoordinatorLicenceWarnning());
		code.append(MUSDAspectStringGen.generatePackageDeclaration(targetPack));
		Iterator<String> it = imports.iterator();
		while (it.hasNext()) {
			code.append(MUSDAspectStringGen.generateImport(it.next()));
		}
		code.append(CoordinatorStringGen.generateDeclaration(coordinatoImplClass));
	}

	private void addWrappers() {
		Iterator<MSDMessage> it = executableMessages.iterator();
		HashSet<String> wrapperNames = new HashSet<String>();
		MSDMessage mes;
		String name;
		// Both lists are reused and cleared at the top of each pass, so each wrapper gets only its
		// own arguments, in the message's argument order.
		ArrayList<String> argsNames = new ArrayList<String>();
		ArrayList<String> argsTypes = new ArrayList<String>();
		while (it.hasNext()) {
			argsNames.clear();
			argsTypes.clear();
			mes = it.next();
			name = MUSDAspectStringGen.getMessageCoddedName(mes);
			// Messages that share a coded name get only one wrapper; because the set is a HashSet,
			// its iteration order decides which message supplies the wrapper and the order of the
			// wrappers.
			if (wrapperNames.contains(name))
				continue;
			wrapperNames.add(name);

			String targetType = mes.getReciever().getRepresentsType();
			// A sender that is the environment is passed as the literal type env instead of a
			// represented type.
			String thisType = (mes.getSender().isEnv()) ? "env" : mes.getSender()
					.getRepresentsType();
			String methodName = mes.getName();
			String returnType = mes.getReturnType();
			Iterator<MUSDArgument> it2 = mes.getArguments().iterator();
			while (it2.hasNext()) {
				String argName = it2.next().getName();
				argsTypes.add(varNamesToVarTypes.get(argName));
				argsNames.add(argName);
			}

			// Constructor messages get a wrapper built without a return type.
			if (mes.isConstructor())
				code.append(CoordinatorStringGen.generateConstructorWrapper(thisType, targetType,
						methodName, argsNames, argsTypes));
			else
				code.append(CoordinatorStringGen.generateWrapper(thisType, targetType, methodName,
						argsNames, argsTypes, returnType));
		}
	}

	private void addPointCuts() {
		code.append(CoordinatorStringGen.generateCoordinatorPointCutDecleration());
		Iterator<String> it = pointCutCores.iterator();
		boolean notFirst = false;
		while (it.hasNext()) {
			// Cores are joined with || on separate lines: cores a and b give "\n\ta\n\t|| b" and
			// then ";". With no cores, only the semicolon follows the declaration.
			code.append("\n\t");
			if (notFirst)
				code.append("|| ");
			notFirst = true;
			code.append(it.next());
		}
		code.append(";\n\n\n");
	}

	private void addAfter() {
		code.append(CoordinatorStringGen.generateCoordinatorAfter());
		Iterator<String> it = interactionAspectsNames.iterator();
		while (it.hasNext()) {
			// Adds one cut-state fragment for each aspect name; the compiler leaves test
			// interactions out of this list.
			code.append(CoordinatorStringGen.generateCoordinatorGetCutState(it.next()));
		}
		code.append(CoordinatorStringGen.generateCoordinatorAfterSwitch());

		Iterator<MSDMessage> it2 = executableMessages.iterator();
		MSDMessage mes;
		String caseName;
		HashSet<String> casesNames = new HashSet<String>();
		ArrayList<String> argsType = new ArrayList<String>();
		String thisType;
		String targetType;
		String methodName;
		Iterator<MUSDArgument> itType;
		while (it2.hasNext()) {
			mes = it2.next();
			caseName = MUSDAspectStringGen.getMessageCoddedName(mes);
			// Duplicates are dropped by coded name exactly as in addWrappers, so the cases and the
			// wrappers cover the same set of coded names.
			if (casesNames.contains(caseName))
				continue;
			casesNames.add(caseName);
			argsType.clear();
			thisType = (mes.getSender().isEnv()) ? "env" : mes.getSender()
					.getRepresentsType();
			targetType = mes.getReciever().getRepresentsType();
			methodName = mes.getName();
			itType = mes.getArguments().iterator();
			while (itType.hasNext()) {
				argsType.add(varNamesToVarTypes.get(itType.next().getName()));
			}
			code.append(CoordinatorStringGen.generateCoordinatorCase(thisType, targetType,
					methodName, argsType));
		}

	}

	private void addCloser() {
		code.append(CoordinatorStringGen.generateCoordinatorCloser());
	}

	public String getCode() {
		return code.toString();
	}

}
