/*
 * Builds models with MSDModelBuilder, compiles them the way the compiler program does and checks
 * which files are written and what they contain. Most tests start from shop(), a model with three
 * interactions, and change it before compiling; composition, decomposition, testing stereotypes
 * and faulty interactions each get their own case. Every test gets a fresh temporary folder, so
 * saved models and the "out" folder never carry over between tests.
 */
package msd.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;

import msd.MSDModelBuilder;

import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compiling models as MUSDCompilerApp does: MSDModelCompiler, compileModel, FilesWriter.writeAll. */
class MSDModelCompilerTest {
	/**
	 * JUnit makes a new empty folder for each test and deletes it afterwards.
	 */
	@TempDir
	File dir;

	/**
	 * Order: the environment sends the monitored cold order() to the system shop, which sends the
	 * hot executed reserve() to stock. Restock: stockLow(), then the executed refill(). Ship: ship().
	 */
	private MSDModelBuilder shop() {
		// Lifelines with the same name and type in the three interactions represent the same
		// collaboration parts, since line reuses a part it finds.
		MSDModelBuilder b = new MSDModelBuilder(dir);
		Interaction order = b.interaction("Order");
		Lifeline customer = b.line(order, "customer", "Customer", true, false);
		Lifeline shop = b.line(order, "shop", "Shop", false, true);
		Lifeline stock = b.line(order, "stock", "Stock", false, true);
		b.message(order, customer, shop, b.operation("Shop", "order", null), false, false);
		b.message(order, shop, stock, b.operation("Stock", "reserve", null), true, true);
		Interaction restock = b.interaction("Restock");
		// shop and stock are reassigned to the Restock lifelines; the Order ones are no longer
		// needed.
		shop = b.line(restock, "shop", "Shop", false, true);
		stock = b.line(restock, "stock", "Stock", false, true);
		b.message(restock, stock, shop, b.operation("Shop", "stockLow", null), false, false);
		b.message(restock, shop, stock, b.operation("Stock", "refill", null), true, true);
		Interaction ship = b.interaction("Ship");
		shop = b.line(ship, "shop", "Shop", false, true);
		stock = b.line(ship, "stock", "Stock", false, true);
		b.message(ship, shop, stock, b.operation("Stock", "ship", null), true, true);
		return b;
	}

	@Test
	void compilesEveryInteraction() throws Exception {
		// One aspect per interaction, plus the methods class and the coordinator, makes five
		// files.
		Map<String, String> files = shop().compile(false);
		assertEquals(Set.of("MSDAspectOrder.aj", "MSDAspectRestock.aj", "MSDAspectShip.aj", "MSDMethods.java",
				"MSDCoordinatorAspect.aj"), files.keySet());
		String methods = files.get("MSDMethods.java");
		// Each message gets one int constant in MSDMethods, named sender type, receiver type and
		// operation, with env for an environment sender.
		for (String constant : new String[] { "env_Shop_order", "Shop_Stock_reserve", "Stock_Shop_stockLow",
				"Shop_Stock_refill", "Shop_Stock_ship" })
			assertTrue(methods.contains("final static public int " + constant + " = "), constant);
		String coordinator = files.get("MSDCoordinatorAspect.aj");
		assertTrue(coordinator.contains("pointcut MSDMessage():"));
		// order() comes from the environment and is matched on execution; reserve() comes from a
		// system lifeline and is matched on call.
		assertTrue(coordinator.contains("execution(void Shop.order(..))"));
		assertTrue(coordinator.contains("call(void Stock.reserve(..))"));
		// Wrappers are expected only for the executed messages, reserve() and refill(); the
		// monitored order() and stockLow() get none.
		assertTrue(coordinator.contains("public void Shop.Wrapperreserve(Stock stock)"));
		assertTrue(coordinator.contains("public void Shop.Wrapperrefill(Stock stock)"));
		assertFalse(coordinator.contains("Wrapperorder"));
		assertFalse(coordinator.contains("WrapperstockLow"));
		for (String aspect : new String[] { "Order", "Restock", "Ship" })
			assertTrue(coordinator.contains("MSDAspect" + aspect + ".aspectOf().getCutState("), aspect);
		assertTrue(files.get("MSDAspectOrder.aj").contains("public aspect MSDAspectOrder extends MSDAspect"));
	}

	@Test
	void compilesOnlyTheChosenInteractions() throws Exception {
		// The names carry spaces before or after them, and the expected files show the compiler
		// still matches Order and Ship while leaving Restock out.
		Map<String, String> files = shop().compile(false, " Order", "Ship ");
		assertEquals(Set.of("MSDAspectOrder.aj", "MSDAspectShip.aj", "MSDMethods.java",
				"MSDCoordinatorAspect.aj"), files.keySet());
		assertFalse(files.get("MSDCoordinatorAspect.aj").contains("MSDAspectRestock"));
	}

	@Test
	void compositionSupportMatchesAnyTypeAndChecksUnification() throws Exception {
		// With composition on, receivers are matched on any type and the generated code checks the
		// caller and receiver types before binding them.
		String order = shop().compile(true).get("MSDAspectOrder.aj");
		assertTrue(order.contains("call(void *.reserve(..))"));
		assertTrue(order.contains("Stock stock = (Stock)getUnifiable(receiver, Stock.class);"));
		assertTrue(order.contains("Shop shop = (Shop)getUnifiable(caller, Shop.class);"));
		assertTrue(order.contains("if(stock!=null&& shop!=null)"));
	}

	@Test
	void unifiesAComposedInteractionWithItsParts() throws Exception {
		MSDModelBuilder b = new MSDModelBuilder(dir);
		// Checkout with one part: shop decomposes into ClerkPart, and order() is declared on
		// Clerk.
		Interaction checkout = b.checkout("Clerk");
		String aspect = b.compile(false, "Checkout").get("MSDAspectCheckout.aj");
		// The part's clerk takes the place of shop, whose instance is bound as clerk's owner.
		assertTrue(aspect.contains("pointcut env_Clerk_order(Clerk clerk):"));
		assertTrue(aspect.contains("pointcut Clerk_Stock_reserve(Clerk clerk, Stock stock):"));
		// reserve() is sent by the part's clerk, so no constant pairs Shop with Stock.
		assertFalse(aspect.contains("Shop_Stock_reserve"));
		assertTrue(aspect.contains("activeMSD.checkOwnerType(targetObject,Shop.class)"));
		assertTrue(aspect.contains("activeMSD.setLineInstance(Shop_INST_shop,((IPart)targetObject).getOwner());"));
		// The model is left as it was: each end of a message still covers its own lifeline alone.
		for (InteractionFragment end : checkout.getFragments())
			if (end instanceof MessageOccurrenceSpecification)
				assertEquals(1, end.getCovereds().size(), end.getName());
	}

	@Test
	void testInteractionsGetAnAspectButNoCutStateCall() throws Exception {
		MSDModelBuilder b = shop();
		// The testing stereotype on a single interaction keeps its aspect file but drops its call
		// from the coordinator, while its executed refill() keeps a wrapper.
		b.test(b.collaboration.getOwnedBehavior("Restock"));
		Map<String, String> files = b.compile(false);
		assertTrue(files.containsKey("MSDAspectRestock.aj"));
		String coordinator = files.get("MSDCoordinatorAspect.aj");
		assertFalse(coordinator.contains("MSDAspectRestock.aspectOf()"));
		assertTrue(coordinator.contains("MSDAspectOrder.aspectOf()"));
		assertTrue(coordinator.contains("Shop.Wrapperrefill("));
		// Marked on the collaboration, the testing stereotype covers every interaction, so no
		// aspectOf call is left although the aspects are still written.
		b.test(b.collaboration);
		files = b.compile(false);
		assertTrue(files.containsKey("MSDAspectOrder.aj"));
		assertFalse(files.get("MSDCoordinatorAspect.aj").contains(".aspectOf()"));
	}

	@Test
	void reportsAnInteractionItCannotConvertAndLeavesItOut() throws Exception {
		MSDModelBuilder b = shop();
		Interaction ship = (Interaction) b.collaboration.getOwnedBehavior("Ship");
		Lifeline customer = ((Interaction) b.collaboration.getOwnedBehavior("Order")).getLifeline("customer");
		// Ship gets a condition covering Order's customer, a lifeline that is not in Ship.
		b.condition(ship, false, false, "true", customer);
		Interaction pack = b.interaction("Pack");
		// Pack's only lifeline decomposes into no interaction at all.
		b.decompose(pack, b.line(pack, "shop", "Shop", false, true), null);
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		// The compiler's report on stderr is captured in memory; the finally block puts the old
		// stream back even when compile throws.
		System.setErr(new PrintStream(report, true));
		Map<String, String> files;
		try {
			files = b.compile(false);
		} finally {
			System.setErr(err);
		}
		assertFalse(files.containsKey("MSDAspectShip.aj"));
		assertTrue(files.containsKey("MSDAspectOrder.aj"));
		// The report names each interaction that could not be converted, and the other
		// interactions are still compiled.
		assertTrue(report.toString().contains("convert UML interaction:\"Ship\""));
		assertTrue(report.toString().contains("Some lifeline's name seems to be null."), report.toString());
		// A decomposition that refers to no interaction.
		assertFalse(files.containsKey("MSDAspectPack.aj"));
		assertTrue(report.toString().contains("convert UML interaction:\"Pack\""), report.toString());
	}
}
