/*
 * Builds modal sequence diagram models in memory for the compiler tests and hands them to
 * MSDModelCompiler. A static block registers the UML factories and pathmaps once, before any
 * builder exists. The constructor saves the modal profile and the "shop" model as files in the
 * folder, then applies the profile. The builder methods add lifelines, messages, combined
 * fragments, operands and conditions, giving each the modal stereotype and its temperature and
 * execution literals. The static methods copyExample, run and read prepare a folder, start a
 * program of the project in its own JVM and collect the files it writes.
 */
package msd;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import msd.compiler.FilesWriter;
import msd.compiler.MSDModelCompiler;

import msd.uml.ProfileModalImp;
import msd.uml.UML2AdvancedOperations;
import msd.uml.UML2ProfileOperations;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionConstraint;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.InteractionOperand;
import org.eclipse.uml2.uml.InteractionOperatorKind;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PartDecomposition;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.StateInvariant;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/**
 * Builds modal sequence diagrams for the tests with the UML2 API: a model named "shop" holding one
 * collaboration, with the modal profile of ProfileModalImp saved beside it and applied.
 */
public class MSDModelBuilder {
	/**
	 * The location is that of the code source holding UMLResourcesUtil, wrapped as
	 * "jar:<location>!/" so that registerPathmaps can append folder segments inside it; this only
	 * points into a jar when that class was loaded from one.
	 */
	public static final URI RESOURCES_JAR = URI.createURI("jar:"
			+ UMLResourcesUtil.class.getProtectionDomain().getCodeSource().getLocation() + "!/");

	/**
	 * A relative path, resolved against the working directory of the test JVM.
	 */
	public static final File EXAMPLE = new File("example");

	static {
		// Runs before the first constructor call, so the ".uml" factory and the pathmaps already
		// exist when the profile and model are saved and the profile is applied.
		UML2AdvancedOperations.registerResourceFactories();
		UML2ProfileOperations.registerPathmaps(RESOURCES_JAR);
	}

	public final Model model;
	public final Profile profile;
	public final Collaboration collaboration;
	public final Type integer;
	private final File folder;

	public MSDModelBuilder(File folder) {
		this.folder = folder;
		profile = ProfileModalImp.createMUSDProfile();
		// Saving puts the profile into a resource of the shared resource set with a file URI in
		// the folder.
		UML2AdvancedOperations.save(profile, uri(ProfileModalImp.PROFILE_FILE_NAME + ".profile.uml"));
		model = UML2AdvancedOperations.createModel("shop");
		// The model is saved here, while it is still empty, so the file holds only the bare model;
		// everything added after this exists only in memory, which is what compile uses. Putting
		// the model into a resource first also gives the stereotype applications made later a
		// resource to live in.
		UML2AdvancedOperations.save(model, uri("shop.uml"));
		model.applyProfile(profile);
		// Every interaction this builder makes is owned by this collaboration, and its attributes
		// are the parts that lifelines represent.
		collaboration = (Collaboration) model.createPackagedElement("Shopping", UMLPackage.Literals.COLLABORATION);
		// The type given to every parameter that operation creates.
		integer = model.createOwnedPrimitiveType("int");
	}

	public URI uri(String fileName) {
		// An absolute file URI for a file inside the builder's folder.
		return URI.createFileURI(new File(folder, fileName).getAbsolutePath());
	}

	/**
	 * Compiles the model as MUSDCompilerApp does, all interactions when none are named, into the
	 * folder "out" and returns the written files by name.
	 */
	public Map<String, String> compile(boolean composition, String... interactions) throws Exception {
		// No names given means compiling every interaction of the model.
		MSDModelCompiler compiler = interactions.length == 0 ? new MSDModelCompiler(model)
				: new MSDModelCompiler(model, interactions);
		// Strategy name, class pattern and aspect package are the same for every test that uses
		// this builder.
		compiler.compileModel("ShopStrategy", new String[] { "shop.*" }, "shop.aspects", composition);
		File out = new File(folder, "out");
		FilesWriter.writeAll(compiler, out.getPath() + File.separator);
		// Each compile writes into the same "out" folder, and read returns whatever files that
		// folder holds.
		return read(out);
	}

	public static Map<String, String> read(File folder) throws Exception {
		Map<String, String> files = new HashMap<String, String>();
		// listFiles returns null when the folder does not exist, so the folder must already be
		// there; contents are decoded with the platform's default charset.
		for (File file : folder.listFiles())
			files.put(file.getName(), new String(Files.readAllBytes(file.toPath())));
		return files;
	}

	/** Copies the example's model into the folder and points the compiler's settings at it. */
	public static void copyExample(File folder, String model, String clean) throws Exception {
		// The model path is relative to folder: "models/shop" puts the copies in folder/models,
		// while "shop" puts them in folder itself.
		File modelFolder = new File(folder, model).getParentFile();
		modelFolder.mkdirs();
		for (String file : new String[] { "shop.uml", "msdprofileV4.0.profile.uml" })
			Files.copy(new File(EXAMPLE, file).toPath(), new File(modelFolder, file).toPath());
		Files.writeString(new File(modelFolder, "musdmodel.properties").toPath(),
				Files.readString(new File(EXAMPLE, "musdmodel.properties").toPath()).replace("clean=true", "clean=" + clean));
		// The program's settings at the folder's root name the model path relative to that folder,
		// the jar that the pathmaps point into and the strategy.
		Files.writeString(new File(folder, "musdcompiler.properties").toPath(), "model=" + model
				+ "\nresourcesJar=" + RESOURCES_JAR + "\nstrategy=ShopStrategy\n");
	}

	/** Runs a program of this project as the README says, in the folder; returns its exit code. */
	public static int run(File folder, StringBuilder output, String mainClass, String... args) throws Exception {
		String root = System.getProperty("user.dir");
		// Four fixed entries, java binary, "-cp", classpath and main class, come before the
		// arguments, so with no arguments the command has exactly four entries.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = root + "/target/classes:" + root + "/target/lib/*";
		command[3] = mainClass;
		System.arraycopy(args, 0, command, 4, args.length);
		// The working directory is the given folder, so the program finds its settings files
		// there; stderr is merged into stdout so both end up in output.
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe while this
		// thread waits for it to exit.
		output.append(new String(process.getInputStream().readAllBytes()));
		return process.waitFor();
	}

	public Class type(String name) {
		Class type = (Class) model.getOwnedType(name);
		// Returns the class already owned by the model under that name, or creates a concrete one,
		// so a type name always maps to a single class.
		return type != null ? type : model.createOwnedClass(name, false);
	}

	public Operation operation(String typeName, String name, Type returnType, String... parameters) {
		Class type = type(typeName);
		// With null parameter names and types the lookup matches by name alone, so the first call
		// for an operation fixes its parameters and return type and later calls get that same
		// operation.
		Operation op = type.getOwnedOperation(name, null, null);
		if (op != null)
			return op;
		op = type.createOwnedOperation(name, null, null, returnType);
		for (String parameter : parameters)
			op.createOwnedParameter(parameter, integer);
		return op;
	}

	public Interaction interaction(String name) {
		// Creates a new interaction on every call, even for a name already in use.
		return (Interaction) collaboration.createOwnedBehavior(name, UMLPackage.Literals.INTERACTION);
	}

	public Lifeline line(Interaction inter, String name, String typeName, boolean env, boolean system) {
		// The part is looked up by name and type, so lifelines with the same name and type in
		// different interactions represent the same collaboration attribute.
		Property part = collaboration.getOwnedAttribute(name, type(typeName));
		if (part == null)
			part = collaboration.createOwnedAttribute(name, type(typeName));
		Lifeline line = inter.createLifeline(name);
		line.setRepresents(part);
		// The modal lifeline stereotype carries the environment and system flags that the compiler
		// reads for the lifeline.
		Stereotype st = stereotype(line, ProfileModalImp.LIFELINE_MODAL_STEREOTYPE_NAME);
		line.setValue(st, ProfileModalImp.ENVIRONMENT_PROPERTY_NAME, env);
		line.setValue(st, ProfileModalImp.SYSTEM_PROPERTY_NAME, system);
		return line;
	}

	/**
	 * Checkout: the environment's customer sends order() to shop, which sends the executed
	 * reserve() to stock. Shop decomposes into the interaction of the first part, whose STAB
	 * lifeline stands for the rest of Checkout and whose part lifeline takes order() and sends
	 * reserve(); each further part decomposes the part lifeline before it the same way.
	 */
	public Interaction checkout(String... parts) {
		// At least one part is needed; order() is declared on the innermost part's type, so with
		// checkout("Clerk") it becomes Clerk.order.
		String innermost = parts[parts.length - 1];
		Interaction checkout = interaction("Checkout");
		Lifeline customer = line(checkout, "customer", "Customer", true, false);
		Lifeline inner = line(checkout, "shop", "Shop", false, false);
		Lifeline stock = line(checkout, "stock", "Stock", false, true);
		message(checkout, customer, inner, operation(innermost, "order", null), false, false);
		message(checkout, inner, stock, operation("Stock", "reserve", null), true, true);
		// owner and inner move on each round, so with parts "A" and "B" shop decomposes into
		// APart, and APart's lifeline "a" decomposes into BPart, the decomposition being added to
		// APart.
		Interaction owner = checkout;
		for (String part : parts) {
			Interaction inter = interaction(part + "Part");
			Lifeline outside = line(inter, "outside", "STAB", false, false);
			Lifeline line = line(inter, part.toLowerCase(), part, false, false);
			// The decomposition is added to the interaction that holds the lifeline being
			// decomposed.
			decompose(owner, inner, inter);
			message(inter, outside, line, operation(innermost, "order", null), false, false);
			message(inter, line, outside, operation("Stock", "reserve", null), true, true);
			owner = inter;
			inner = line;
		}
		return checkout;
	}

	/** Decomposes the line into the given interaction. */
	public void decompose(Interaction inter, Lifeline line, Interaction part) {
		// The decomposition fragment covers no lifeline and gets cold, monitored modes like any
		// other fragment.
		PartDecomposition decomposition = (PartDecomposition) add(inter,
				UMLFactory.eINSTANCE.createPartDecomposition(), false, false);
		// A null interaction is accepted here, which the compiler tests use to build a
		// decomposition that refers to nothing.
		decomposition.setRefersTo(part);
		line.setDecomposedAs(decomposition);
	}

	public void test(Element element) {
		Stereotype st = stereotype(element, ProfileModalImp.TESTING_STEREOTYPE_NAME);
		// Marks the element, an interaction or the collaboration in the tests, with the testing
		// stereotype's flag set to true.
		element.setValue(st, ProfileModalImp.TESTING_PROPERTY_NAME, true);
	}

	/** Adds a message to the fragments of owner, an interaction or an operand. */
	public Message message(Element owner, Lifeline from, Lifeline to, Operation op, boolean hot, boolean exe) {
		// The message belongs to the sender's interaction even when its ends go into an operand of
		// that interaction.
		Interaction inter = from.getInteraction();
		// A create message has no operation and is named after its target, so a lifeline "item"
		// gives "createitem".
		Message mes = inter.createMessage(op == null ? "create" + to.getName() : op.getName());
		if (op == null)
			mes.setMessageSort(MessageSort.CREATE_MESSAGE_LITERAL);
		else
			mes.setSignature(op);
		modes(mes, hot, exe);
		// The send end is added to the fragments before the receive end, and each end covers only
		// its own lifeline.
		mes.setSendEvent(end(owner, from, mes));
		mes.setReceiveEvent(end(owner, to, mes));
		return mes;
	}

	private MessageOccurrenceSpecification end(Element owner, Lifeline line, Message mes) {
		MessageOccurrenceSpecification end = (MessageOccurrenceSpecification) add(owner,
				UMLFactory.eINSTANCE.createMessageOccurrenceSpecification(), false, false, line);
		end.setMessage(mes);
		return end;
	}

	public CombinedFragment combined(Element owner, InteractionOperatorKind kind, Lifeline... lines) {
		CombinedFragment combined = (CombinedFragment) add(owner,
				UMLFactory.eINSTANCE.createCombinedFragment(), false, false, lines);
		combined.setInteractionOperator(kind);
		return combined;
	}

	/** Adds an operand whose guard is the expression, or a constant loop bound when it is null. */
	public InteractionOperand operand(CombinedFragment combined, String guard, int loops) {
		// The operand is unnamed and always cold and monitored.
		InteractionOperand operand = combined.createOperand(null);
		modes(operand, false, false);
		InteractionConstraint constraint = operand.createGuard(null);
		// A guard string gives an opaque expression and the loop count is then ignored; without
		// one, the count becomes the guard's minint, so operand(loop, null, 3) gives a loop
		// bounded by 3.
		if (guard != null)
			((OpaqueExpression) constraint.createSpecification(null, null,
					UMLPackage.Literals.OPAQUE_EXPRESSION)).getBodies().add(guard);
		else
			((LiteralInteger) constraint.createMinint(null, null, UMLPackage.Literals.LITERAL_INTEGER))
					.setValue(loops);
		return operand;
	}

	public StateInvariant condition(Element owner, boolean hot, boolean exe, String expression,
			Lifeline... lines) {
		// The invariant holds a single opaque expression whose body is the condition text, and it
		// covers the given lifelines.
		StateInvariant condition = (StateInvariant) add(owner,
				UMLFactory.eINSTANCE.createStateInvariant(), hot, exe, lines);
		((OpaqueExpression) condition.createInvariant(null).createSpecification(null, null,
				UMLPackage.Literals.OPAQUE_EXPRESSION)).getBodies().add(expression);
		return condition;
	}

	private InteractionFragment add(Element owner, InteractionFragment fragment, boolean hot, boolean exe,
			Lifeline... lines) {
		// Any owner that is not an Interaction is cast to InteractionOperand, so only those two
		// kinds of owner work.
		if (owner instanceof Interaction)
			((Interaction) owner).getFragments().add(fragment);
		else
			((InteractionOperand) owner).getFragments().add(fragment);
		for (Lifeline line : lines)
			fragment.getCovereds().add(line);
		// Every fragment added here gets the modal stereotype, so the compiler finds a temperature
		// and an execution on each one.
		modes(fragment, hot, exe);
		return fragment;
	}

	public void modes(Element element, boolean hot, boolean exe) {
		Stereotype st = stereotype(element, ProfileModalImp.MODAL_STEREOTYPE_NAME);
		// hot picks the hot literal and otherwise the cold one; exe picks the execute literal and
		// otherwise the monitored one.
		element.setValue(st, ProfileModalImp.TEMPERATURE_PROPERTY_NAME, literal(
				ProfileModalImp.TEMERATURE_ENUMERATION_NAME, hot ? ProfileModalImp.HOT_LITERAL_NAME
						: ProfileModalImp.COLD_LITERAL_NAME));
		element.setValue(st, ProfileModalImp.EXECUTION_PROPERTY_NAME, literal(
				ProfileModalImp.EXECUTION_ENUMERATION_NAME, exe ? ProfileModalImp.EXECUTE_LITERAL_NAME
						: ProfileModalImp.MONITORED_LITERAL_NAME));
	}

	/** Required stereotypes are applied when the element joins the model; the others here. */
	private Stereotype stereotype(Element element, String name) {
		Stereotype st = profile.getOwnedStereotype(name);
		// Checking first keeps the stereotype from being applied twice to the same element.
		if (!element.isStereotypeApplied(st))
			element.applyStereotype(st);
		return st;
	}

	private Object literal(String enumeration, String name) {
		// Literals are taken from the enumerations owned by the profile built in the constructor,
		// so the values belong to the applied profile.
		return ((Enumeration) profile.getOwnedType(enumeration)).getOwnedLiteral(name);
	}
}
