/*
 * Builds a checkout interaction with MSDModelBuilder, wraps it in an MSDInteraction, and checks
 * that a graph is built and that the messages, read as sender type, receiver type and name, are
 * exactly two.
 */
package msd.compiler.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import msd.MSDModelBuilder;

import org.eclipse.uml2.uml.Interaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Turning UML interactions into MSDInteractions. */
class MSDInteractionTest {
	@TempDir
	File dir;

	@Test
	void unifiesMessagesThroughTwoLevelsOfDecomposition() {
		Interaction checkout = new MSDModelBuilder(dir).checkout("Clerk", "Desk");
		MSDInteraction msd = new MSDInteraction(checkout);
		assertNotNull(msd.getGraph());
		// A set is used so the check ignores the order of getMessages and any repeated entries.
		Set<String> messages = new HashSet<String>();
		for (MSDMessage message : msd.getMessages())
			messages.add(message.getSender().getRepresentsType() + "->" + message.getReciever().getRepresentsType()
					+ "." + message.getName());
		assertEquals(Set.of("env->Desk.order", "Desk->Stock.reserve"), messages);
	}
}
