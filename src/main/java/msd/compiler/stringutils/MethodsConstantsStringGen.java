package msd.compiler.stringutils;

/**
 * This builds the MSDMethods source whose constants createMethodConstant refers to as
 * "MSDMethods.<sender>_<receiver>_<method>".
 */
public class MethodsConstantsStringGen
{

    /**
     *
     * @return "public class MSDMethods\n" +
               "{\n";
     */
    public static String generateMUSDMethodsClass(  )
    {
        // This opens the class body with "{" and nothing here closes it.
        return "public class MSDMethods\n" +
               "{\n";
    }
/**
 *
 * @param senderType the type of the sender
 * @param recieverType the type of the reciever
 * @param methodName the name of the method
 * @return String ------> "\tfinal static public int senderType_recieverType_methodName"
 */
    public static String generateMethodConstForMethodsClass(String senderType  , String recieverType , String methodName )
    {
        StringBuffer str = new StringBuffer(60);

        // There is no terminator here. generateMethodForMethodsClass completes the line: "\tfinal
        // static public int A_B_m" plus 3 gives "\tfinal static public int A_B_m = 3;\n".
        str.append("\tfinal static public int ").append(senderType).append("_").append(recieverType).append("_").append(methodName);

        return str.toString();
    }
     /**
     *
     * @param constantString the constant declaration to assign
     * @param constant the value of the constant
     * @return String ------> "constantString = constant;\n"
     */
    public static String generateMethodForMethodsClass(String constantString,int constant)
    {
        StringBuffer str = new StringBuffer(60);
        // constantString is emitted verbatim, so it must be the declaration text from
        // generateMethodConstForMethodsClass.
        str.append(constantString).append(" = ").append(constant).append(";\n");
        return str.toString();
    }


}
