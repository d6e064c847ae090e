package msd.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import msd.compiler.errors.MSDErrorHandler;
import msd.compiler.lib.MSDInteraction;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Class Description: This class gets as an input a model and the names of the
 * interactions that are needed to be compiled, the constructor will initialize
 * a list of {@link MSDInteraction} that contain the data of the interactions
 * in MUSD-IR form.
 * 
 * 
 */
public class MSDModelCompiler {
	// ///////////////////////
	// Properties //
	// ///////////////////////

	private ArrayList<MSDInteraction> interactionList;
	private ArrayList<String> toCompileInteractionNames = null;
	private HashMap<String, String> interactionsAspects = null;
	private String MUSDMethodsConstants;
	private String coordinator;
	private boolean compileAll;

	// ///////////////////////
	// Constructors //
	// ///////////////////////

	public MSDModelCompiler(Model model) {
		// A null selection sets compileAll, so every interaction in the model is compiled.
		this(model, null);
	}

	public MSDModelCompiler(Model model, String[] selectedInteractions) {
		this.compileAll = false;
		toCompileInteractionNames = new ArrayList<String>();

		if (selectedInteractions != null) {
			for (int i = 0; i < selectedInteractions.length; i++)
				toCompileInteractionNames.add(selectedInteractions[i].trim()); // delete
																				// start
																				// and
																				// ending
																				// spaces
		} else
			compileAll = true;

		interactionList = new ArrayList<MSDInteraction>();

		PackageableElement pe;
		EList ElementsList = model.getPackagedElements();
		Iterator it = ElementsList.iterator();
		while (it.hasNext()) {
			pe = (PackageableElement) it.next();
			// Only directly packaged elements are examined. Behaviored classifiers inside nested
			// packages are not searched.
			if (pe instanceof BehavioredClassifier)
				handleCollaboration((BehavioredClassifier) pe);
		}

	}

	/**
	 * This method do the main compilation work, namely it calls compileList
	 * method. The resulting aspects can be accessed from getInteractionsAspects
	 * API, The methods constants class can be accessed via
	 * getMUSDMethodsConstants API, and the coordinator can be accessed via
	 * getCoordinator API.
	 * 
	 * @param implClass
	 *            - the coordinator implementation class
	 * @param importsArray
	 *            - the imports of the packages that implClass is in
	 * @param targetPackage
	 *            - the aspects package
	 * @param compositionSupport
	 *            - whether the aspects are generated with composition support
	 */
	public void compileModel(String implClass, String[] importsArray,
			String targetPackage, boolean compositionSupport) {
		ArrayList<String> imports = new ArrayList<String>();
		for (int i = 0; i < importsArray.length; i++)
			imports.add(importsArray[i]);

		// All interactions converted in the constructor are compiled. The selection was already
		// applied there.
		compileList(implClass, imports, targetPackage, interactionList,
				compositionSupport);
	}

	// ///////////////////////
	// Operations //
	// ///////////////////////

	private void compileList(String implClass, ArrayList<String> imports,
			String targetPackage, ArrayList<MSDInteraction> toCompileList,
			boolean compositionSupport) {
		MUSDInteractionsCompiler compiler;
		compiler = new MUSDInteractionsCompiler(toCompileList,
				compositionSupport);
		// compileAspects must run before compileCoordinator. It fills the compiler's point cut
		// cores, executable messages, aspect names and variable types, which the coordinator
		// reads.
		interactionsAspects = compiler.compileAspects(imports, targetPackage);
		MUSDMethodsConstants = compiler.compileMethodConstants(targetPackage);
		coordinator = compiler.compileCoordinator(implClass, imports,
				targetPackage);
	}

	/**
	 * Returns null until compileModel has run, as do getCoordinator and getInteractionsAspects.
	 */
	public String getMUSDMethodsConstants() {
		return MUSDMethodsConstants;
	}

	public String getCoordinator() {
		return coordinator;
	}

	public HashMap<String, String> getInteractionsAspects() {
		return interactionsAspects;
	}

	/**
	 * This method gets collaboration and the goes through all of its
	 * interactions.
	 * 
	 * @param col
	 *            The collaboration that is now examined
	 */
	private void handleCollaboration(BehavioredClassifier col) {
		EList list = col.getOwnedBehaviors();
		Iterator it = list.iterator();

		Object obj;
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof Interaction)
				handleInteraction((Interaction) obj);
		}
	}

	/**
	 * This method receives the Ecore/UML2 version of {@link Interaction}
	 * (inter). If the MSD returns with an exception, the exception is handled
	 * in {@link MSDErrorHandler}, else the MSD is added to interactionList.
	 * Some limitations of the MSDInteraction are examined elsewhere, so they
	 * will be validated in {@link MUSDInteractionsCompiler}
	 * 
	 * @param inter
	 *            A possible MSD from the model
	 */
	private void handleInteraction(Interaction inter) {
		// toCompileInteractionNames is never null after the constructor. The selection is decided
		// by isInList.
		if (toCompileInteractionNames != null && isInList(inter.getName())) {
			try {
				MSDInteraction musdInter = new MSDInteraction(inter);
				interactionList.add(musdInter);

			} catch (Exception e) {
				// An interaction that fails to convert is reported and left out. The others are
				// still collected.
				MSDErrorHandler.printErrorInUML2MSDPhase(inter, e);
			}
		}
	}

	private boolean isInList(String name) {
		if (compileAll || toCompileInteractionNames.contains(name))
			return true;
		return false;
	}

}
