package msd.compiler.stringutils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds the coordinator aspect as text. The braces left open by generateDeclaration,
 * generateCoordinatorAfter and generateCoordinatorAfterSwitch are closed only by
 * generateCoordinatorCloser.
 */
public class CoordinatorStringGen
{
	/**
	 * This method generates the declaration of the capsulating coordination
	 * aspect
	 * 
	 * @return the String appearing at the begging of every aspect
	 */
	public static String generateDeclaration(String coordinatoImplClass)
	{
		StringBuffer str = new StringBuffer(100);
		str.append("import ").append(Constants.RUNTIME_PACKAGE).append(".*;\n\n\n");
		// "declare precedence: MSDCoordinatorAspect, *" puts this aspect ahead of every other
		// aspect.
		str.append("public aspect ").append(Constants.COORDINATOR_NAME).append("\n{\n\tdeclare precedence: ");
		str.append(Constants.COORDINATOR_NAME).append(", *;").append("\n\t");
		str.append(Constants.STRATEGY_CLASS).append(" ").append(Constants.STRATEGY_OBJ).append(" = new ");
		str.append(coordinatoImplClass).append("();\n\n");
		str.append(Constants.COORDINATOR_LOCKS_AND_COUNTER_DECLARATION);
		return str.toString();
	}

	/**
	 * The pointcut name definition coordinator using the same pointcut as
	 * within before method
	 * 
	 * @return the pointcut deceleration name
	 */
	public static String generateCoordinatorPointCutDecleration()
	{
		return "\tpointcut " + Constants.COORRDINATOR_POINTCUT + "():";
	}

	/**
	 * Generates a wrapper for the given parameters wrapper enables to switch
	 * between multiple methods for multiple classes
	 * 
	 * @param thisType
	 *            the classType from which the the call came
	 * @param targetType
	 *            the type on whom the method is called
	 * @param methodName
	 *            the MSDste method name
	 * @param argsNames
	 *            the methodArguments
	 * @param argsTypes
	 *            the methodArgument Types
	 * @param returnType
	 *            the return type of the targetTypes
	 * @return the wrapper with in it the:
	 * 
	 * 	target.methodName(arguments)
	 * 
	 */
	public static String generateWrapper(String thisType, String targetType, String methodName, ArrayList<String> argsNames,
			ArrayList<String> argsTypes, String returnType)
	{
		StringBuffer str = new StringBuffer(100);
		// A null or empty return type is treated as void, so no "return " is emitted.
		if(returnType == null || returnType.isEmpty())
		{
			returnType = Constants.VOID;
		}
		str.append(generateWrapperOppenning(thisType, targetType, methodName, argsNames, argsTypes, returnType));
		if(!returnType.equals(Constants.VOID))
		{
			str.append("return ");
		}
		// The receiver name is toSmall(targetType), the same name generateWrapperOppenning gives
		// the first parameter.
		str.append(MUSDAspectStringGen.toSmall(targetType)).append(".").append(methodName);
		str.append("(");
		str.append(generateWrapperClosing(argsNames));
		return str.toString();

	}

	/**
	 * Generates wrapper for a constructor call
	 * 
	 * @param thisType
	 *            the classType from which the the call came
	 * @param targetType
	 *            the type on whom the method is called
	 * @param methodName
	 *            the method name (Used for naming purposes)
	 * @param argsNames
	 *            the arguments for the constructor
	 * @param argsTypes
	 *            the arguments types for the constructor
	 * @return The wrapper with it the call of the constructor
	 */
	public static String generateConstructorWrapper(String thisType, String targetType, String methodName,
			ArrayList<String> argsNames, ArrayList<String> argsTypes)
	{
		StringBuffer str = new StringBuffer(100);
		// Constructor wrappers are always declared void, so the created object is not returned.
		str.append(generateWrapperOppenning(thisType, targetType, methodName, argsNames, argsTypes, Constants.VOID));
		str.append(MUSDAspectStringGen.toSmall(Constants.NEW)).append(" ");
		str.append(targetType).append("(");
		str.append(generateWrapperClosing(argsNames));
		return str.toString();
	}

	/**
	 * Generates the openning of the wrapper
	 * 
	 * @param thisType
	 *            the calling part class type
	 * @param targetType
	 *            the target type of the method
	 * @param methodName
	 *            the name of the method
	 * @param argsNames
	 *            the arguments names
	 * @param argsTypes
	 *            the types of the arguments
	 * @param returnType
	 *            the return type of the wrapper
	 * @return the string oppening of the wrapper
	 */
	private static String generateWrapperOppenning(String thisType, String targetType, String methodName,
			ArrayList<String> argsNames, ArrayList<String> argsTypes, String returnType)
	{
		StringBuffer str = new StringBuffer(100);
		str.append("\tpublic ").append(returnType).append(" ");

		// For the environment the wrapper is a plain aspect method. Otherwise it becomes an
		// inter-type declaration "Type.WrapperName" on thisType.
		if(!thisType.equals(Constants.ENV))
		{
			str.append(thisType).append(".");
		}

		str.append(Constants.WRAPPER).append(methodName);
		str.append("(").append(targetType).append(" ").append(MUSDAspectStringGen.toSmall(targetType));

		// Iteration is driven by argsNames, so argsTypes must have at least as many entries or
		// next() throws. Extra types are ignored. Each parameter is preceded by a comma because
		// the target parameter comes first. Example: thisType "A", targetType "B", method "m",
		// names [x], types [int] gives "public int A.Wrapperm(B <toSmall(B)>,int x)".
		Iterator<String> it = argsNames.iterator();
		Iterator<String> itType = argsTypes.iterator();
		while(it.hasNext())
		{
			str.append(",").append(itType.next());
			str.append(" ").append(it.next());
		}
		str.append(")\n\t{\n\t\t");
		return str.toString();
	}

	/**
	 * This private function is used to close the wrapper statement implemented
	 * to reduce duplications
	 * 
	 * @param argsNames
	 *            the arguments names needed
	 * @return the closing string
	 */
	private static String generateWrapperClosing(ArrayList<String> argsNames)
	{
		StringBuffer str = new StringBuffer(50);
		Iterator<String> it = argsNames.iterator();
		// The comma goes only between names. An empty list yields "();".
		boolean first = true;
		while(it.hasNext())
		{
			if(!first)
			{
				str.append(",");
			}
			first = false;
			str.append(it.next());
		}
		str.append(");\n\t}\n\n");
		return str.toString();
	}

	/**
	 * generates the pointcut after statement
	 * 
	 * @return the After statement
	 */
	public static String generateCoordinatorAfter()
	{
		// After Body
		StringBuffer str = new StringBuffer(80);
		// The event is handed to MSDAspect.handlingEvent before coordinate() runs. afterImpl is
		// opened here and left open.
		str.append("\tafter (): ").append(Constants.COORRDINATOR_POINTCUT).append("()\n\t{\n");
		str.append(Constants.COORDINATOR_HANDLING_EVENT);
		str.append(Constants.COORDINATE_CALL);
		str.append("\t}\n\n");
		// After Body end
		// Coordinator method body
		str.append(Constants.COORDINATE_METHOD);
		// After Impl method body
		str.append("\tprivate void afterImpl() \n\t{\n");
		// method sets initialization
		str.append(getMethodSetInit(Constants.ME));
		str.append(getMethodSetInit(Constants.EE));
		str.append(getMethodSetInit(Constants.CV));
		str.append(getMethodSetInit(Constants.HV));
		str.append("\n");
		// after impl ended
		return str.toString();
	}

	/**
	 * generates the cutStateCall after statement calling to it withing the
	 * after of the core
	 * 
	 * @param aspectName
	 *            the coreAspect name
	 * @return the string for AfterImpl body
	 */
	public static String generateCoordinatorGetCutState(String aspectName)
	{
		StringBuffer str = new StringBuffer(80);
		// Fills the four sets. It must be emitted after generateCoordinatorAfter, which declares
		// them, and before the switch that reads them.
		str.append("\t\t").append(aspectName).append(".aspectOf().getCutState");
		str.append(getMethodSets()).append(";\n");
		return str.toString();
	}

	/**
	 * Function generates the coordinator after switch
	 * 
	 * @return the switch string
	 */
	public static String generateCoordinatorAfterSwitch()
	{
		StringBuffer str = new StringBuffer(50);
		str.append("\n\t\t").append(Constants.METHOD_CLASS).append(" ").append(Constants.METHOD_OBJ);
		str.append(" = ").append(Constants.STRATEGY_OBJ).append(".").append(Constants.STRATEGY_METHOD);
		// If chooseMethod returns null, no case runs.
		str.append(getMethodSets()).append(";\n\n").append("\t\tif(").append(Constants.METHOD_OBJ);
		str.append(" != null)\n\t\t{\n\t\t\tswitch (").append(Constants.METHOD_OBJ).append(".");
		str.append(Constants.METHOD_OBJ_ID).append(")\n\t\t\t{\n");
		return str.toString();
	}

	/**
	 * generates the coordinator case according to the CutStateIfElse
	 * 
	 * @param thisType
	 *            the source type
	 * @param targetType
	 *            the target type
	 * @param methodName
	 *            the method name
	 * @param argsType
	 *            the arguments types
	 * @return the case string
	 */
	public static String generateCoordinatorCase(String thisType, String targetType, String methodName,
			ArrayList<String> argsType)
	{
		StringBuffer str = new StringBuffer(100);
		// The case label must match the message constant that GetCutStateStringGen builds with the
		// same three arguments.
		String methodConst = MUSDAspectStringGen.createMethodConstant(thisType, targetType, methodName);
		str.append("\t\t\t\tcase ").append(methodConst).append(":\n");
		str.append("\t\t\t\t ");

		// Non-environment wrappers are inter-type members, so they are called on the source
		// instance cast to thisType.
		if(!thisType.equals(Constants.ENV))
		{
			str.append("((").append(MUSDAspectStringGen.upgradePrimitiveTypes(thisType));
			str.append(")").append(Constants.METHOD_OBJ);
			str.append(".").append(Constants.METHOD_OBJ_SOURCE).append(").");
		}

		str.append(Constants.WRAPPER).append(methodName);
		str.append("(\n\t\t\t\t\t(").append(MUSDAspectStringGen.upgradePrimitiveTypes(targetType)).append(")");
		str.append(Constants.METHOD_OBJ).append(".").append(Constants.METHOD_OBJ_TARGET);
		Iterator<String> it = argsType.iterator();
		// i is the position in the MSDMethod args list, so argsType must follow the same order as
		// the arguments.
		int i = 0;
		while(it.hasNext())
		{
			str.append("\n\t\t\t\t\t");
			str.append(",(").append(MUSDAspectStringGen.upgradePrimitiveTypes(it.next())).append(")");
			str.append(Constants.METHOD_OBJ).append(".").append(Constants.ARGS_GET).append(i).append(")");
			i++;

		}
		str.append(");\n\t\t\t\tbreak;\n");
		return str.toString();
	}

	/**
	 * generates the coordinator closer for the coordinator class
	 * 
	 * @return the coordiantor closing string
	 */
	public static String generateCoordinatorCloser()
	{
		// Four braces close, in order, the switch, the if, afterImpl and the aspect.
		return "\t\t\t}\n\t\t}\n\t}\n}\n";
	}

	/**
	 * beggining of the method set declration
	 * 
	 * @param kind
	 *            the kind of method set (ME, EE ,CV , HV) format : MSDMethodSet
	 *            runtimeMVAR = new MSDMethodSet();
	 */
	private static String getMethodSetInit(final String kind)
	{
		StringBuffer str = new StringBuffer(80);
		str.append("\t\t").append(Constants.METHOD_SET_CLASS).append(" ");
		str.append(kind).append(" = new ");
		str.append(Constants.METHOD_SET_CLASS).append("();\n");
		return str.toString();
	}

	/**
	 * Methods used to combine the MSDMethodSet such as ME , EE , CV , HV into a
	 * format as follows (ME,EE,CV,HV)
	 */
	private static String getMethodSets()
	{
		// This order must match the parameter order of getCutState and chooseMethod in the runtime
		// library.
		StringBuffer str = new StringBuffer(80);
		str.append("(");
		str.append(Constants.ME).append(", ");
		str.append(Constants.EE).append(", ");
		str.append(Constants.CV).append(", ");
		str.append(Constants.HV).append(")");
		return str.toString();
	}
}
