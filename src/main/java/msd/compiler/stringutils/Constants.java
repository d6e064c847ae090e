package msd.compiler.stringutils;

/**
 * In this class all general used Strings are gathered should be used for
 * coherence
 */
public class Constants
{
	// User definition
	final static String USER = "User";
	// MSDMethod Class User to Hold the Methods details (sourceObject Instance, targetObject Instance,
	// Messages and Arguments)
	final static String METHOD_CLASS = "MSDMethod";
	/**
	 * Name of the local holding the chosen method in the generated switch. It is also the prefix
	 * of numbered objects such as MSDm4.
	 */
	final static String METHOD_OBJ = "MSDm";
	// messages numbers definitions
	final static String METHOD_OBJ_ID = "messageID";
	final static String METHOD_OBJ_TARGET = "targetInstance";
	final static String METHOD_OBJ_SOURCE = "sourceInstance";
	// Class for holding numbers of Methods
	final static String METHODS_CLASS_NAME = "MSDMethods";
	/**
	 * Prefix for qualifying a member of MSDMethods, e.g. "MSDMethods." followed by the name.
	 */
	final static String METHOD_CONSTANT_DOT = METHODS_CLASS_NAME + ".";
	// Coordinator aspect components
	final static String COORRDINATOR_POINTCUT = "MSDMessage";
	// Strategy for Switch between the Messages
	final static String STRATEGY_METHOD = "chooseMethod";
	// Wrapper Method for each method of the system
	final static String WRAPPER = "Wrapper";
	// main MSD aspect access to MSD lib
	final static String ACTIVE_ASPECT_CLASS = "ActiveMSDAspect";
	final static String ACTIVE_ASPECT_OBJ = "activeMSD";


	/**
	 * Constants ending in "(" leave the call open. The caller appends the arguments and the
	 * closing ")".
	 */
	final static String ADD_MINIMAL_EVENT = "addMinimalEvent(";
	// MMethod Set for Bulk Filtering and insertion both the same
	final static String METHOD_SET_CLASS = "MSDMethodSet";
	// Variables to count number of different parts of the system
	final static String NUMBER_OF_LIFELINES_VAR = "numberOfLifeLines";
	final static String NUMBER_OF_VARS_VAR = "numberOfVariables";
	final static String NUMBER_OF_INST_VAR = "numberOfInstances";
	final static String SOURCE_OBJECT = "sourceObject";
	final static String TARGET_OBJECT = "targetObject";
	// Function for calling events on objects with specific number
	final static String MUSDENV = "MSDEnv";
	final static String MUSDENV_METHOD = "getLifeLineInstance";
	final static String DOT_SET_LINE_INSTANCE = ".setLineInstance(";
	// Equality checking for variables & instances , in most cases return false by default (=> need to be checked)
	final static String INSTANCES_EQUALS = "instancesEquals";
	final static String NULL = "null";
	// Var get and set by name ( from MVarContainer Class )
	final static String VAR_SET = "setPrivateVariable";
	final static String VAR_GET = "getPrivateVariable";
	final static String VAR_EQUALS = "variableEquals";
	// array list for variables list usage in params of MSDMEthod
	final static String ARGS = "args";
	final static String ARG = "arg";
	/**
	 * The trailing space lets a variable name be appended directly.
	 */
	final static String ARGS_ARRAY = "ArrayList<Object> ";
	// creates new array with the given array arguments
	final static String ARGS_ARRAY_NEW = "getArgsList(";
	/**
	 * Spells out ARGS_ARRAY, ARGS and ARGS_ARRAY_NEW literally, so all of them must change
	 * together.
	 */
	final static String ARGS_ARRAY_INIT = "ArrayList<Object> args = getArgsList(";
	final static String ARGS_ADD = "args.add(";
	/**
	 * Used as "MSDm.args.get(i"; the caller appends ")".
	 */
	final static String ARGS_GET = "args.get(";
	// Warnnings handling
	final static String WARNNING_IGNORE = "@SuppressWarnings(\"unused\")";


	final static String EVAL_COND_METHOD_NAME = "evaluateCondition";
	final static String COND_NUMBER = "conditionNumber";

	final static String SET_HOT_CUT = "setHotCut(";
	final static String SET_LAST_CUT = "setLastCut(";
	final static String ACTIVE_DOT_CHECK_VIOLATION = "activeMSD.checkViolation()";
	final static String GET_ACTIVE_CUT_STATE = "getActiveMSDCutState(";
	
	final static String NEW = "new";
	
	final static String CHANGE_CUT_CONSTRUCTOR = "changeCutStateConstructor(";
	// MSD Runtime package
	final static String RUNTIME_PACKAGE = "msd.runtime.lib";
	// ME - MonitoringEnabled class , EE - Executing enabled , CV , HV collections of type MSDMethodSet
	final static String ME = "monitoringEnabled";
	final static String EE = "executingEnabled";
	final static String CV = "coldViolation";
	final static String HV = "hotViolation";
	final static String COORDINATOR_NAME = "MSDCoordinatorAspect";
	// calls for activeMSD , coordinate methods
	final static String COORDINATOR_HANDLING_EVENT = "\t\tMSDAspect.handlingEvent(thisJoinPoint);\n";
	final static String COORDINATE_CALL = "\t\tcoordinate();\n";
	// Coordinate method itself AfterImpl is the same as before coordination is used instead
	final static String COORDINATE_METHOD = "\tprivate void coordinate()\n\t{\n\t\tif (lock)\n"
			+ "\t\t{\n\t\t\tcounter++;\n\t\t\treturn;\n\t\t}\n\t\telse\n\t\t{\n\t\t\tlock = true;"
			+ "\n\t\t\tafterImpl();\n\t\t\tlock = false;\n\t\t}\n"
			+ "\t\tif(counter>0)\n\t\t{\n\t\t\tcounter--;\n\t\t\tcoordinate();\n\t\t}\n\t}\n\n";
	// default locking strategy
	final static String STRATEGY_OBJ = "strategy";
	final static String STRATEGY_CLASS = "ICoordinatorStrategy";
	/**
	 * These field names must match those used in COORDINATE_METHOD.
	 */
	final static String COORDINATOR_LOCKS_AND_COUNTER_DECLARATION = "\tprivate boolean lock = false;\n"
	+ "\tprivate int counter = 0;\n\n";


	final static String COUNT_LOOP = "countLoop(";
	final static String ADD_CONSTATNT_LOOP = "addConstantLoop(";
	
	// Extensions
	
	final static String DOT_JAVA = ".java";
	final static String DOT_AJ = ".aj";
	
	// Warnning for file start
	final static String VERSION = "0.2 beta";
	final static String LICENSE_PREFIX = "//  The file ";
	final static String ELSE = "}\n\t\t\t\telse";
	final static String IS_IN_CUT = ".isInCut(";
	/**
	 * Appended after LICENSE_PREFIX and the file name. Every line starts with "//" so the text
	 * stays a comment in the generated file.
	 */
	final static String LICENSE_WARNNING = " was automatically generated using S2A " + VERSION + ".\n//\t "
			+ "Usage of the generated code is permitted for non-commercial research and evaluation purposes.."
			+ "\n//\t Removing or changing the above comment is prohibited by S2A " + VERSION + " license agreement"
			+ ".\n//\t For information see http://www.research-lab.example/s2a/\n\n";
	// Marker for Caller and receiver of a message handling
	final static String CALLER = "caller";
	final static String RECEIVER = "receiver";
	final static String OBJECT_CALLER = "Object caller";
	final static String OBJECT_RECEIVER = "Object receiver";
	final static String GET_UNIFIABLE = "getUnifiable(";
	final static String UNIFICATION = "unification";
	/**
	 * The variable name also appears literally in NO_UNIFICATION and UNIFICATION_ASSIGN.
	 */
	final static String UNIFICATION_CONST_DECLARATION = "\n\t\tboolean unification=false;";
	final static String DO_BINDINGS_HEADER = "protected void doBindings(ActiveMSDAspect activeMSD)\n";
	final static String DOT_CHECK_OWNER_TYPE = ".checkOwnerType(";
	final static String DOT_CHECK_EQUALS_OWNERS = ".checkEqualOwners(";
	final static String DOT_CHECK_OWNER_EQUAL = ".ownerInstanceEqual(";
	final static String IPART_CAST = "(IPart)";
	final static String DOT_GET_OWNER = ".getOwner()";
	/**
	 * Ends in a line comment, so anything the caller appends on the same line is commented out. A
	 * newline must follow.
	 */
	public static final String NO_UNIFICATION = "if(!unification)//No unification...";
	public static final String UNIFICATION_ASSIGN = "unification=true;";
	public static final String ENV = "env";
	public static final String VAR = "VAR";
	public static final String INSTANCE_CONST = "_INST_";
	public static final String LOCATION_CONST = "_LOC";
	// Call for Correspondent MSDAspect for according files such as getCutState
	public static final String APSECT_PREFIX = "MSDAspect";
	public static final String VOID = "void";
	public static final int CALL = 0;
	public static final int EXE = 1;
	
}
