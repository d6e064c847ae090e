/*
 * Checks the rules the compiler follows when it writes the aspect of one interaction, reading the
 * text of MSDAspectOrder.aj. Before each test a fresh builder makes the Order interaction with an
 * environment customer, system shop and stock lifelines and a cold, monitored order() from
 * customer to shop; each test then adds messages, conditions or combined fragments and compiles
 * without composition. The helpers block, method and evaluated pull out a span of text, the name
 * of the MSDMethod declared for a message, and the conditions a message's case evaluates, in
 * order.
 */
package msd.compiler.interaction2aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import msd.MSDModelBuilder;

import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionOperatorKind;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the generated aspect: cuts, enabled and violating sets, conditions, arguments. */
class MUSDInteraction2AspectTest {
	@TempDir
	File dir;
	/**
	 * Rebuilt before every test, so fragments added by one test never reach another.
	 */
	MSDModelBuilder b;
	Interaction inter;
	Lifeline customer, shop, stock;

	@BeforeEach
	void order() {
		b = new MSDModelBuilder(dir);
		inter = b.interaction("Order");
		customer = b.line(inter, "customer", "Customer", true, false);
		shop = b.line(inter, "shop", "Shop", false, true);
		stock = b.line(inter, "stock", "Stock", false, true);
		b.message(inter, customer, shop, b.operation("Shop", "order", null), false, false);
	}

	private String compile() throws Exception {
		return b.compile(false).get("MSDAspectOrder.aj");
	}

	/** The part of the text from the first line holding start up to the next line holding end. */
	private static String block(String text, String start, String end) {
		// Works on character positions: the search for end starts after start, and the span runs
		// to the end of the text when end is missing; block("a X b Y", "X", "Y") gives "X b ".
		int from = text.indexOf(start);
		assertTrue(from >= 0, start);
		int to = text.indexOf(end, from + start.length());
		return text.substring(from, to < 0 ? text.length() : to);
	}

	/** The MSDMethod object that getActiveMSDCutState declares for the message constant. */
	private static String method(String aspect, String constant) {
		// The comma after the constant keeps a constant from matching a longer one that begins
		// with it; the constant goes into the pattern as it is, so it must hold no regex
		// characters.
		Matcher m = Pattern.compile("MSDMethod (MSDm\\d+) = new MSDMethod\\([^;]*MSDMethods\\." + constant + ",")
				.matcher(aspect);
		assertTrue(m.find(), constant);
		return m.group(1);
	}

	/** The expressions that the message's case evaluates, in order. */
	private static List<String> evaluated(String aspect, String constant) {
		Map<String, String> conditions = new HashMap<String, String>();
		Matcher m = Pattern.compile("((?:case \\d+: )+)\\s*\\n\\t+return (.*);").matcher(
				block(aspect, "private boolean evaluateCondition", "return false;"));
		// Maps each case number to the expression its group returns: "case 0: case 2: " with
		// "return shop.open();" yields 0 and 2 both mapped to "shop.open()"; the blank piece after
		// the last colon is skipped.
		while (m.find())
			for (String number : m.group(1).replace("case", "").split(":"))
				if (!number.isBlank())
					conditions.put(number.trim(), m.group(2));
		List<String> expressions = new ArrayList<String>();
		// The calls are read in the order they appear in the message's case, and a number with no
		// case maps to null.
		m = Pattern.compile("evaluateCondition\\((\\d+),").matcher(block(aspect, "case MSDMethods." + constant + ":",
				"break;\n\n"));
		while (m.find())
			expressions.add(conditions.get(m.group(1)));
		return expressions;
	}

	@Test
	void cutsEnableAndViolateMessagesByTemperatureAndExecution() throws Exception {
		// A hot, executed reserve() follows the cold, monitored order().
		b.message(inter, shop, stock, b.operation("Stock", "reserve", null), true, true);
		String aspect = compile();
		String order = method(aspect, "env_Shop_order"), reserve = method(aspect, "Shop_Stock_reserve");
		// The cut state method fills four sets: monitoring enabled, executing enabled, cold
		// violation and hot violation.
		assertTrue(aspect.contains("getActiveMSDCutState(MSDMethodSet monitoringEnabled,MSDMethodSet executingEnabled,"
				+ "\n\t\t\tMSDMethodSet coldViolation,MSDMethodSet hotViolation,ActiveMSDAspect activeMSD)"));
		assertTrue(aspect.contains("new MSDMethod(null,shop,\n\t\t\tMSDMethods.env_Shop_order,null);"));
		assertTrue(aspect.contains("setHotCut(1,1,0);"));
		assertTrue(aspect.contains("setLastCut(1,2,1);"));
		// In the block opened by isInCut(0,0,0), order() is enabled for monitoring and reserve()
		// would be a cold violation.
		String cold = block(aspect, " if(activeMSD.isInCut(0,0,0))", "return;");
		assertTrue(cold.contains("monitoringEnabled.add(" + order + ");"));
		assertTrue(cold.contains("coldViolation.add(" + reserve + ");"));
		// In the block opened by isInCut(1,1,0), the hot reserve() is enabled for execution and a
		// repeated order() would be a hot violation.
		String hot = block(aspect, " if(activeMSD.isInCut(1,1,0))", "return;");
		assertTrue(hot.contains("executingEnabled.add(" + reserve + ");"));
		assertTrue(hot.contains("hotViolation.add(" + order + ");"));
		// An environment sender is matched on execution, a system sender on call.
		assertTrue(aspect.contains("execution(void Shop.order(..))\n\t\t&& target(shop) ;"));
		assertTrue(aspect.contains("call(void Stock.reserve(..))\n\t\t&& target(stock) && this(shop) ;"));
	}

	@Test
	void conditionsAreEvaluatedAfterTheirMessageAndAHotOneMakesItsCutHot() throws Exception {
		// A cold condition follows order() and a hot one follows reserve(), so each is checked
		// after the message before it.
		b.condition(inter, false, false, "shop.open()", customer, shop);
		b.message(inter, shop, stock, b.operation("Stock", "reserve", null), false, false);
		b.condition(inter, true, false, "stock.full()", shop, stock);
		b.message(inter, shop, stock, b.operation("Stock", "ship", null), false, false);
		String aspect = compile();
		assertEquals(List.of("shop.open()"), evaluated(aspect, "env_Shop_order"));
		assertEquals(List.of("stock.full()"), evaluated(aspect, "Shop_Stock_reserve"));
		// The hot condition changes which setHotCut call is written, and the one the first test
		// expects is gone.
		assertTrue(aspect.contains("setHotCut(2,3,1);"));
		assertFalse(aspect.contains("setHotCut(1,1,0);"));
	}

	@Test
	void altGuardsAndLoopsChooseTheNextCut() throws Exception {
		// An alt whose two branches are guarded by opposite expressions, then a loop bounded by 3,
		// then a loop that repeats while its guard holds.
		CombinedFragment alt = b.combined(inter, InteractionOperatorKind.ALT_LITERAL, shop, stock);
		b.message(b.operand(alt, "stock.has()", 0), shop, stock, b.operation("Stock", "ship", null), true, true);
		b.message(b.operand(alt, "!stock.has()", 0), shop, stock, b.operation("Stock", "wait", null), false, true);
		CombinedFragment counted = b.combined(inter, InteractionOperatorKind.LOOP_LITERAL, shop, stock);
		b.message(b.operand(counted, null, 3), shop, stock, b.operation("Stock", "pack", null), true, true);
		CombinedFragment guarded = b.combined(inter, InteractionOperatorKind.LOOP_LITERAL, shop, stock);
		b.message(b.operand(guarded, "stock.more()", 0), shop, stock, b.operation("Stock", "load", null), true, true);
		String aspect = compile();
		// With no guard holding, the cut moves past the alt to the counted loop.
		assertEquals(List.of("stock.has()", "!stock.has()", "activeMSD.countLoop(0)"),
				evaluated(aspect, "env_Shop_order"));
		// After either branch the sync point is passed, then the counted loop is entered.
		assertEquals(List.of("true", "activeMSD.countLoop(0)"), evaluated(aspect, "Shop_Stock_ship"));
		assertEquals(List.of("true", "activeMSD.countLoop(0)"), evaluated(aspect, "Shop_Stock_wait"));
		// The minint of 3 becomes a constant loop bound.
		assertTrue(aspect.contains("addConstantLoop(3);"));
		// The counted loop repeats or leaves for the guarded one, which repeats while its guard holds.
		assertEquals(Set.of("true", "activeMSD.countLoop(0)", "stock.more()"),
				new HashSet<String>(evaluated(aspect, "Shop_Stock_pack")));
		// load() repeats only while stock.more() holds, since this loop has no counted bound.
		assertEquals(List.of("true", "stock.more()"), evaluated(aspect, "Shop_Stock_load"));
	}

	@Test
	void exactArgumentsAreConstantsAndSymbolicOnesVariables() throws Exception {
		// Two identical reserve(qty) messages, each with the exact argument 5, give two separate
		// exact constants.
		for (int i = 0; i < 2; i++) {
			Message reserve = b.message(inter, shop, stock, b.operation("Stock", "reserve", null, "qty"), true, true);
			((LiteralInteger) reserve.createArgument("qty", null, UMLPackage.Literals.LITERAL_INTEGER)).setValue(5);
		}
		// confirm() and ship() both use the symbolic shop_id, so they share one variable: confirm
		// stores it and ship compares against it.
		b.message(inter, stock, shop, b.operation("Shop", "confirm", null, "shop_id"), false, false)
				.createArgument("shop_id", null, UMLPackage.Literals.EXPRESSION);
		b.message(inter, shop, stock, b.operation("Stock", "ship", null, "shop_id"), false, false)
				.createArgument("shop_id", null, UMLPackage.Literals.EXPRESSION);
		String aspect = compile();
		// Every int_arg_ name the aspect uses must also be declared.
		Matcher used = Pattern.compile("int_arg_\\w+").matcher(aspect);
		while (used.find())
			assertTrue(aspect.contains("static final int " + used.group() + " = "), used.group());
		// One constant for each exact argument and one for the symbolic shop_id.
		assertEquals(3, aspect.split("static final int int_arg_").length - 1);
		assertTrue(aspect.contains("numberOfVariables = 3;"));
		String reserve = block(aspect, "case MSDMethods.Shop_Stock_reserve:", "break;\n\n");
		// Both exact constants are checked against the first argument inside reserve's case, and
		// each is set to 5.
		Matcher checked = Pattern.compile("variableEquals\\((int_arg_exact_qty\\d+),args.get\\(0\\)\\)").matcher(reserve);
		for (int i = 0; i < 2; i++) {
			assertTrue(checked.find(), reserve);
			assertTrue(aspect.contains("activeMSD.setPrivateVariable(" + checked.group(1) + ",5);"));
		}
		assertTrue(block(aspect, "case MSDMethods.Stock_Shop_confirm:", "break;\n\n")
				.contains("activeMSD.setPrivateVariable(int_arg_symbolic_shop_id,args.get(0));"));
		assertTrue(block(aspect, "case MSDMethods.Shop_Stock_ship:", "break;\n\n")
				.contains("activeMSD.variableEquals(int_arg_symbolic_shop_id,args.get(0))"));
		assertTrue(block(aspect, "getActiveMSDCutState", "MSDMethod ")
				.contains("Integer VAR_symbolic_shop_id = (Integer) activeMSD.getPrivateVariable(int_arg_symbolic_shop_id);"));
	}

	@Test
	void aCreateMessageBindsTheNewInstance() throws Exception {
		// A create message from shop to a new item lifeline; with no operation it is named
		// "createitem".
		Lifeline order = b.line(inter, "item", "Item", false, false);
		b.message(inter, shop, order, null, true, true);
		Map<String, String> files = b.compile(false);
		String aspect = files.get("MSDAspectOrder.aj");
		assertTrue(aspect.contains("pointcut Shop_env_createitem(Shop shop):\n\t\tcall(Item.new(..))\n\t\t&&this(shop) ;"));
		assertTrue(aspect.contains("changeCutStateConstructor(MSDMethods.Shop_Item_createitem,\n\t\t\t\tshop,null,null);"));
		assertTrue(block(aspect, "case MSDMethods.Shop_Item_createitem:", "break;\n\n")
				.contains("activeMSD.setLineInstance(Item_INST_item,targetObject);"));
		// The coordinator's wrapper for the create message constructs a new Item.
		assertTrue(files.get("MSDCoordinatorAspect.aj").contains("public void Shop.Wrappercreateitem(Item item)\n\t{\n\t\tnew Item();"));
	}
}
