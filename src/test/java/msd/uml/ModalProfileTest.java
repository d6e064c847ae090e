/*
 * Checks the modal profile in two ways. The first test runs ProfileModalImp over a copied example
 * and loads the profile file it writes. It then compares three stereotypes' value properties and
 * metaclasses with expected sets, runs the compiler in the same directory, and checks which aspect
 * files appear. The second test builds a model with no profile applied. It checks that isTest
 * falls back to false while the lifeline and message readers throw IllegalArgumentException.
 */
package msd.uml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import msd.MSDModelBuilder;
import msd.compiler.MUSDCompilerAppTest;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The modal profile: ProfileModalImp writes it, ModalProfileUtils reads its values. */
class ModalProfileTest {
	@TempDir
	File dir;

	/** The stereotype's properties as "name:type", then its metaclasses. */
	private static Set<String> shape(Profile profile, String name) {
		Stereotype stereotype = profile.getOwnedStereotype(name);
		// Property entries and metaclass names share one set, so Set.of comparisons match on
		// content alone; the TreeSet's sort order plays no part.
		Set<String> shape = new TreeSet<String>();
		for (Property property : stereotype.getOwnedAttributes())
			if (property.getAssociation() == null)
				shape.add(property.getName() + ":" + property.getType().getName());
		for (Class metaclass : stereotype.getExtendedMetaclasses())
			shape.add(metaclass.getName());
		return shape;
	}

	@Test
	void programWritesTheProfileThatTheCompilerLoads() throws Exception {
		MSDModelBuilder.copyExample(dir, "shop", "true");
		StringBuilder output = new StringBuilder();
		// run returns the program's exit code, and the collected output is the failure message, so
		// a failing run shows what it printed.
		assertEquals(0, MSDModelBuilder.run(dir, output, "msd.uml.ProfileModalImp",
				MSDModelBuilder.RESOURCES_JAR.toString()), output.toString());
		Profile profile = (Profile) UML2AdvancedOperations.load(URI.createFileURI(new File(dir,
				"msdprofileV4.0.profile.uml").getAbsolutePath()));
		assertEquals("modal", profile.getName());
		// The profile must be defined before its stereotypes can be applied to model elements.
		assertTrue(profile.isDefined());
		assertEquals(Set.of("temperature:TemperatureKind", "execution:ExecutionKind", "InteractionFragment",
				"Message"), shape(profile, "Modes"));
		assertEquals(Set.of("isEnvironment:Boolean", "isSystem:Boolean", "Lifeline"), shape(profile, "LifeLineModes"));
		assertEquals(Set.of("isTesting:Boolean", "Interaction", "BehavioredClassifier"), shape(profile, "TestModes"));

		// output is reused, so a failure here also shows the profile program's output.
		assertEquals(0, MSDModelBuilder.run(dir, output, "msd.compiler.MUSDCompilerApp"), output.toString());
		// Only the file names under aspects are compared, not their contents.
		assertEquals(MUSDCompilerAppTest.EXAMPLE_FILES, MSDModelBuilder.read(new File(dir, "aspects")).keySet());
	}

	@Test
	void readersNeedTheirStereotypeButIsTestDefaultsToFalse() {
		// No profile is applied to this model, so none of its elements carries a modal stereotype.
		Model bare = UML2AdvancedOperations.createModel("bare");
		Class type = bare.createOwnedClass("Shop", false);
		Interaction inter = (Interaction) type.createOwnedBehavior("Order", UMLPackage.Literals.INTERACTION);
		Lifeline line = inter.createLifeline("shop");
		Message message = inter.createMessage("order");
		assertFalse(ModalProfileUtils.isTest(type));
		assertThrows(IllegalArgumentException.class, () -> ModalProfileUtils.isSystem(line));
		assertThrows(IllegalArgumentException.class, () -> ModalProfileUtils.isEnvironment(line));
		assertThrows(IllegalArgumentException.class, () -> ModalProfileUtils.getTemperatureBooleanValue(message));
		assertThrows(IllegalArgumentException.class, () -> ModalProfileUtils.getExecutionBooleanValue(message));
	}
}
