package msd.compiler.stringutils;

/**
 * Builds pieces of the generated getCutState body.
 */
public class GetCutStateStringGen
{
	/**
	 * generates the assignment of MSDMethod objects Clearly implemented to
	 * Decrease code duplication in GetState
	 * 
	 * @param methodNumber
	 *            the index of the method asigned withing UniqueMethod class
	 * @param value
	 *            the string of the method definition and message
	 * @return the string for cutstate method
	 */
	public static String generateMUSDMethodAssignment(int methodNumber, String value)
	{
		StringBuffer str = new StringBuffer(100);
		// Leaves the constructor call open after "(". The value from generateMUSDMethodDecleration
		// supplies the arguments and ");". Example: number 3 gives "MSDMethod MSDm3 = new
		// MSDMethod(" followed by that value.
		str.append("\t\t").append(Constants.METHOD_CLASS).append(" ").append(generateMethodName(methodNumber));
		str.append(" = new ").append(Constants.METHOD_CLASS).append("(").append(value);
		return str.toString();
	}

	/**
	 * defines the MSDMethod object for method collection
	 * 
	 * @param sourceName
	 *            the source object "sourceObject" , "targetObject" , or "this"
	 * @param targetName
	 *            the target object name
	 * @param isExe
	 *            whether the message is executed (otherwise monitored)
	 * @param methodName
	 *            the name of the method
	 * @param isEnv
	 *            whether the source is the environment (source becomes null)
	 * @param sourceType
	 *            the type of the source
	 * @param targetType
	 *            the type of the target
	 * @param arglistNumber
	 *            the number of the arguments list, -1 for none
	 * @return the string for attachment
	 */
	public static String generateMUSDMethodDecleration(String sourceName, String targetName, boolean isExe,
			String methodName, boolean isEnv, String sourceType, String targetType, int arglistNumber)
	{
		StringBuffer str = new StringBuffer(100);
		// -1 passes null. Any other number names a list variable, e.g. 2 gives args2, which must
		// be declared earlier in the generated code.
		String args = arglistNumber == -1 ? "null" : "args" + arglistNumber;
		String message = MUSDAspectStringGen.createMethodConstant(sourceType, targetType, methodName);
		// arguments for MUSDMethod structure
		String messageType = isExe ? "Execute" : "Monitored";
		// An environment source is always emitted as null, whatever sourceName was given.
		if(isEnv)
		{
			sourceName = "null";
		}

		str.append(sourceName).append(",");
		str.append(targetName).append(",\n\t\t\t");
		str.append(message).append(",");
		str.append(args).append(");");
		// isExe only affects this trailing comment, never the generated code.
		str.append("// ").append(methodName).append("()").append(" ").append(messageType).append("\n");
		return str.toString();
	}

	/**
	 * generates the if statement checking whether the given cut is active
	 * 
	 * @param loc
	 *            the cut to check
	 * @return the String for the if statement
	 */
	public static String generateIfIsInCutForGetCutState(String loc)
	{
		// The double ")" closes isInCut and the if. The opened "{" must be closed by the caller.
		return "\t\t if(" + Constants.ACTIVE_ASPECT_OBJ + Constants.IS_IN_CUT + loc + "))\n\t\t{\n";
	}

	/**
	 * generates the case for statements Implemented to reduce duplicated code
	 * 
	 * @param loc
	 *            the location of the Lifeline part
	 * @return the String for case
	 */
	public static String generateCaseForGetCutState(int loc)
	{
		return "\t\t\tcase " + loc + ":\n";
	}

	/**
	 * adds a call to EE collection Implemented to reduce duplicated code
	 * 
	 * @param methodName
	 *            the name of the method object
	 * @return the execute enable string
	 */
	public static String generateExecuteEnable(String methodName)
	{
		return "\t\t\t\t" + Constants.EE + ".add(" + methodName + ");\n";
	}

	/**
	 * adds a call to ME Class Implemented to reduce duplicated code
	 * 
	 * @param methodName
	 *            the name of the method object
	 * @return the monitored enable string
	 */
	public static String generateMonitoredEnable(String methodName)
	{
		return "\t\t\t\t" + Constants.ME + ".add(" + methodName + ");\n";
	}

	/**
	 * generates cold violation statement opening Implemented to reduce
	 * duplicated code
	 * 
	 * @param methodName
	 *            the name of the method object
	 * @return the string for the violation
	 */
	public static String generateCVopening(String methodName)
	{
		// Left unclosed. Append generateCVHVConcatenating per extra method, then
		// generateCVHVCloser. Example: "MSDm1", "MSDm2" gives "coldViolation.add(MSDm1,MSDm2);".
		return "\t\t\t\t" + Constants.CV + ".add(" + methodName;
	}

	/**
	 * generates part two of the cold & hot violation
	 * 
	 * @param methodName
	 *            the name of the method object
	 * @return the string for the violation
	 */
	public static String generateCVHVConcatenating(String methodName)
	{
		return "," + methodName;
	}

	/**
	 * generates the closing of the cold & hot violation
	 * 
	 * @return the string for the violation
	 */
	public static String generateCVHVCloser()
	{
		return ");\n";
	}

	/**
	 * generates hot violation statement opening Implemented to reduce
	 * duplicated code
	 * 
	 * @param methodName
	 *            the name of the method object
	 * @return the string for the violation
	 */
	public static String generateHVopening(String methodName)
	{
		return "\t\t\t\t" + Constants.HV + ".add(" + methodName;
	}

	/**
	 * generates MSDm#number
	 * 
	 * @param number
	 *            the number encapsuated within text
	 * @return str MSDMethod Object
	 * 
	 */
	public static String generateMethodName(int number)
	{
		// Example: 4 gives MSDm4. The add calls must use the same number.
		return Constants.METHOD_OBJ + number;
	}
}
