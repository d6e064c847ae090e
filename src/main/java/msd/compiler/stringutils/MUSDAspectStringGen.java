package msd.compiler.stringutils;

import java.util.ArrayList;
import java.util.Iterator;

import msd.compiler.lib.MSDMessage;

/**
 * Aspect string generator utility.
 */

public class MUSDAspectStringGen
{

    /**
     * Returns the Licence ststaement used to warn about illegal usage of the generated Code.
     * @param interactionName The name of the interaction the Aspect is compiled from.
     * @return The licence issurance of the compiler.
     */
    public static String generateAspectLicenceWarnning( String interactionName )
    {
        StringBuilder sb = new StringBuilder();
        // The file name is built here, not passed in. Interaction "Agg" gives "MSDAspectAgg.aj",
        // which matches the aspect name that generateAspectName emits.
        String fileName = sb.append( "MSDAspect" ).append( interactionName ).append( ".aj" )
                .toString();

        // A fresh builder is needed here because the first one still holds the file name.
        sb = new StringBuilder();
        // Every header line starts with "//", so the header can sit at the top of the generated
        // source and it still compiles.
        sb.append( "//  The file " ).append( fileName );
        sb.append( " was automatically generated using S2A 0.2 beta.\n" );
        sb.append( "//\t Usage of the generated code is permitted for non-commercial research and evaluation purposes..\n" );
        sb.append( "//\t Removing or changing the above comment is prohibited by S2A 0.2 beta license agreement.\n" );
        sb.append( "//\t For information see http://www.s2a-tool.example/s2a/\n\n" );
        return sb.toString();
    }

    /**
     * Returns the Licence ststaement used to warn about illegal usage of the generated Code.
     * @return The licence issurance of the compiler.
     */
    public static String generateCoordinatorLicenceWarnning()
    {
        // This header differs from the aspect header only in this fixed file name.
        String fileName = "MSDCoordinatorAspect.aj";

        StringBuilder sb = new StringBuilder();

        sb.append( "//  The file " ).append( fileName );
        sb.append( " was automatically generated using S2A 0.2 beta.\n" );
        sb.append( "//\t Usage of the generated code is permitted for non-commercial research and evaluation purposes..\n" );
        sb.append( "//\t Removing or changing the above comment is prohibited by S2A 0.2 beta license agreement.\n" );
        sb.append( "//\t For information see http://www.s2a-tool.example/s2a/\n\n" );
        return sb.toString();
    }

    /**
     * Returns the licence warning for the generated MSDMethods file.
     * @return The licence issurance of the compiler.
     */
    public static String generateMethodsLicenceWarnning()
    {
        // This header differs from the other two only in this fixed file name.
        String fileName = "MSDMethods.java";

        StringBuilder sb = new StringBuilder();

        sb.append( "//  The file " ).append( fileName );
        sb.append( " was automatically generated using S2A 0.2 beta.\n" );
        sb.append( "//\t Usage of the generated code is permitted for non-commercial research and evaluation purposes..\n" );
        sb.append( "//\t Removing or changing the above comment is prohibited by S2A 0.2 beta license agreement.\n" );
        sb.append( "//\t For information see http://www.s2a-tool.example/s2a/\n\n" );
        return sb.toString();
    }

    /**
     * Returns a package declartion string.
     * @return e.g "package auclasses;\n\n"
     */
    public static String generatePackageDeclaration( String pack )
    { return new StringBuilder().append( "package " ).append( pack ).append( ";\n\n" ).toString(); }

    /**
     * Returns an import statement. i.e "auclasses.MSDMethods" will produce "import auclasses.MSDMethods;" code.
     */
    public static String generateImport( String imp )
    { return new StringBuilder().append( "import " ).append( imp ).append( ";\n" ).toString(); }

    /**
     * Returns a string containaing the imports of ArrayList and of the msd runtime library.
     * This string is a common part of all the generated Aspects
     * @return String containing import statements.
     */
    public static String generateCommonImports()
    { return "import java.util.ArrayList;\nimport msd.runtime.lib.*;\n\n\n"; }

    /**
     * Returns the aspect decelaration string.
     * @param interactionName The name of the interaction the aspect is compiled from.
     * @return String containing the aspect name declaration statement.
     * e.g: for interaction Agg the string "public aspect MSDAspectAgg extends MSDAspect\n{\n"
     * will be returned.
     */
    public static String generateAspectName( String interactionName )
    {
        // The text opens the aspect body with "{" and nothing here closes it. For "Agg" the result
        // is "public aspect MSDAspectAgg extends MSDAspect\n{\n".
        StringBuilder sb = new StringBuilder();
        sb.append( "public aspect " ).append( "MSDAspect" );
        return sb.append( interactionName ).append( " extends " ).append( "MSDAspect" ).append( "\n{\n" ).toString();
    }

    /**
     * Returns the string generated for an instance constant initiation.
     * @param className The class of the instance.
     * @param instanceName The name given to the instance in the environment
     * @param constant The constant number given to the instance (between zero and the stall number of instances in the aspect)
     * @return e.g :  static final int X_INST_x1 = 0;
     */
    public static String generateOBjectInstanceConstant( String className , String instanceName ,
            int constant )
    {
        StringBuilder sb = new StringBuilder();
        // The pattern is class_INST_instance. "X", "x1", 0 gives "\tstatic final int X_INST_x1 =
        // 0;\n", indented one tab at aspect-body level.
        sb.append( "\tstatic final int " ).append( className ).append(
                "_INST_" ).append( instanceName ).append( " = " ).append( constant ).append(";\n");
        return sb.toString();
    }

    /**
     * returns constants remark string.
     * "\t//Constants for instances, locations and varaibles\n"
     */
    public static String getConstantsRemark()
    { return "\t//Constants for instances, locations and varaibles\n"; }

    /**
     * Returns a string generated for an instance variable initalization in an MSDAspect.
     * The string should be included in the static code block.
     * @param instName This is the name of the instance in the enviorment.
     * @param type the type name passed to MSDEnv.getLifeLineInstance.
     * @return String setting the instance to MSDEnv.getLifeLineInstance("type").
     */
    public static String generateStaticInit( String instName , String type )
    {
        StringBuffer str = new StringBuffer( 80 );
        // The type is written inside quotes, so it reaches the runtime as a string literal.
        // "Customer" gives MSDEnv.getLifeLineInstance("Customer").
        String objType =
                new StringBuilder().append( "MSDEnv.getLifeLineInstance(\"" ).append( type ).append( "\")" ).toString();

        str.append( "\t\t" ).append( ChangeCutStringGen.getInstanceSetter( instName , objType ) ).append(
                ";\n" );
        return str.toString();
    }

    /**
     * The value is inserted verbatim and must already be a Java expression. Name "x", value "5",
     * type "int" gives "\t\tactiveMSD.setPrivateVariable(int_arg_x,5);\n".
     */
    public static String generateExactVarsInit( String name , String value ,
            String type )
    {
        StringBuffer str = new StringBuffer( 80 );
        String cons = generateVariableConstant( name , type );

        str.append( "\t\t" ).append( getVarSetter(cons, value) ).append(
                ";\n" );
        return str.toString();

    }


    /**
     * Generates a sting used to enumerate/declare a variable constant used by the Aspect
     * @param name The name of the variable as declared in the interaction.
     * @param type The type of the variable.
     * @param cons The number assigned to the variable.
     * @return e.g  "static final int StateMap_arg_v1 = 0;"
     */
    public static String generateVariableConstantInit( String name , String type , int cons )
    { return new StringBuilder().append( "\tstatic final int " ).append( generateVariableConstant( name , type ) ).append( " = " ).append( cons ).append( ";\n" ).toString(); }

    /**
     * Declarations and uses of variable constants all build the name through this method, so they
     * agree. Type "String", name "v1" gives "String_arg_v1". A null type gives "null".
     */
    public static String generateVariableConstant( String name , String type )
    { return type + "_arg_" + name; }

    /**
     * Returns a string converted information of the InteractionName (Cosntructor name of the Aspect)
     * @param interactionName The name of the interaction the Aspect was built from.
     * @return String Constructor decleration.
     * e.g for interaction Agg {"\tMSDAspectAgg()\n\t{\n"}.
     */
    public static String getConstructorDecleration( String interactionName )
    {
        StringBuilder sb = new StringBuilder();
        // This uses the same "MSDAspect" prefix as generateAspectName, so the constructor name
        // matches the aspect name.
        return sb.append( "\tMSDAspect" ).append( interactionName ).append("()\n\t{\n" ).toString();
    }

    /**
     * Returns a constant for a mihnal event.
     * @param sender The sender of the minimal event
     * @param reciever the reciever of the minimal event
     * @param methodName The methodName of the btw the two.
     * @return e.g " addMinimalEvent(MSDMethods.A_B_m);"
     */
    public static String addMinimalEvent( String sender , String reciever , String methodName )
    { return new StringBuilder().append( "\t\taddMinimalEvent(" ).append( createMethodConstant( sender , reciever , methodName ) ).append( ");\n" ).toString(); }

    /**
     * Returns a constant for passing infromation about a loop
     * @param limit The number of times the loop should be ecursed.
     * @return e.g "addConstantLoop(50);"
     */
    public static String generateAddLoop( int limit )
    { return new StringBuilder().append( "\t\taddConstantLoop(" ).append( limit ).append( ");\n").toString(); }

    /**
     * Returns a string for creating and confrming to setHotCut(...) method.
     * @param cut The hot cut
     * @return e.g String ------> "setHotCut(m1,m2,m3,m4,m5);\n"
     */
    public static String generateHotCutSetter( ArrayList<String> cut )
    {
        // A comma goes before every element but the first. ["m1","m2"] gives
        // "\t\tsetHotCut(m1,m2);\n", and an empty list gives "\t\tsetHotCut();\n".
        StringBuffer str = new StringBuffer();
        str.append( "\t\t" ).append( "setHotCut(" );
        Iterator<String> it = cut.iterator();
        boolean isFirst = true;
        while( it.hasNext() )
        {
            if( !isFirst )
            { str.append( "," ); }
                // This runs on every pass, not only inside the if above.
                isFirst = false;
            str.append( it.next() );
        }
        str.append( ");\n" );
        return str.toString();
    }

    /**
     * Returns a string for creating and confrming to setLastCut(...) method.
     * @param cut The last cut
     * @return e.g String ------> "setLastCut(m1,m2,m3,m4,m5);\n"
     */
    public static String generateLastCutSetter( ArrayList<String> cut )
    {
        // This is the same join as the hot cut. ["m1","m2"] gives "\t\tsetLastCut(m1,m2);\n".
        StringBuffer str = new StringBuffer();
        str.append( "\t\t" ).append( "setLastCut(" );
        Iterator<String> it = cut.iterator();
        boolean isFirst = true;
        while( it.hasNext() )
        {
            if( !isFirst )
            { str.append( "," ); }
            isFirst = false;
            str.append( it.next() );
        }
        str.append( ");\n" );
        return str.toString();
    }

    /**
     * Returns a constant used for a minimal event representing the information of the minimal event.
     * It uses a special naming:
     * MSDMethods. followed by the sender, the reciever and the method name, separated by "_"
     * @param sender The sender of the minimal event.
     * @param reciever The reciever of the minimal event
     * @param methodName The method name of the minimal event.
     * @return e.g "MSDMethods.A_B_m"
     */
    public static String createMethodConstant( String sender , String reciever , String methodName )
    { return new StringBuilder( "MSDMethods." ).append( sender ).append( "_" ).append( reciever ).append( "_" ).append( methodName ).toString(); }

    /**
     * Returns a remake about the pointcust & advice part in the Aspect.
     * @return "\t//Pointcuts and advices:\n"
     */
    public static String generatePointCutsRemark()
    { return "\t//Pointcuts and advices:\n"; }

    /**
     * Returns a string assigning the Aspect's numbers of life lines, instances and variables.
     * @param numberOfLifeLines the number of life lines.
     * @param numOfInst the number of instances.
     * @param numOfVars The number of varaibles.
     * @return e.g "numberOfLifeLines = 5; numberOfInstances = 6; numberOfVariables = 7;\n"
     */
    public static String generateNumbersInit( int numberOfLifeLines , int numOfInst , int numOfVars )
    {
        StringBuffer str = new StringBuffer( 20 );
        // Each assignment lands on its own line with two tabs. 5, 6, 7 gives three statements
        // ending in "numberOfVariables = 7;\n".
        str.append( "\t\t" ).append( "numberOfLifeLines" ).append( " = " ).append( numberOfLifeLines );
        str.append( ";\n\t\t" ).append( "numberOfInstances" ).append( " = " ).append( numOfInst );
        str.append( ";\n\t\t" ).append( "numberOfVariables" ).append( " = " ).append( numOfVars ).append( ";\n" );
        return str.toString();
    }


    /**
     * Returns pointcut String that should be used in the generated aspect
     * @param methodName The method of the pointcut.
     * @param targetType The reciever of the pointcut.
     * @param thisType The caller of the point cut.
     * @param pointCutCore The pointCut core string generated using generatePointCutCore.
     * @param argsTypes the types of the arguments.
     * @param argsNames the names of the arguments sorted as in argsTypes
     * @param compostionSupport a flag indicating if composition support is on.
     * @return String
     * e.g:  pointcut env_X_m(X x,Object x1):
     *        call(* X.m(..))
     *        && target(x)  && args(x1);
     * */
    public static String generatePointCut( String methodName , String targetType , String thisType ,
            String pointCutCore , ArrayList<String> argsTypes ,
            ArrayList<String> argsNames , boolean compostionSupport )
    {
        // The advice must be generated with the same flag (see generateAdvice). Otherwise the
        // advice parameters would not match this pointcut's parameters.
        if( compostionSupport )
        { return generatePointCutCompSupport( methodName , targetType , thisType , pointCutCore , argsTypes , argsNames ); }

        return generateSimplePointCut( methodName , targetType , thisType , pointCutCore , argsTypes , argsNames );

    }

    static private String generatePointCutCompSupport( String methodName , String targetType , String thisType , String pointCutCore , ArrayList<String> argsTypes, ArrayList<String> argsNames )
    {
        StringBuffer sb = new StringBuffer( 300 );
        StringBuffer argsBuffer = new StringBuffer(40);

        // pointCut ENV_X_X(....
        sb.append( "\tpointcut " ).append( thisType ).append( "_" ).append( targetType ).append( "_" );
        sb.append( methodName ).append( "(" );

        // A caller is bound only when it is a distinct lifeline. "env", "User" and self-calls
        // (caller type equal to target type) get no caller parameter and no this(). The same
        // three-way test appears at the this() binding and in both advice generators, and all of
        // them must agree.
        if( !thisType.equals( "env" ) && !thisType.equals( targetType ) && !thisType.equals( "User" ) )
        { sb.append( "Object " ).append( "caller" ).append( ", " ); }
        sb.append( "Object " ).append( "receiver" );
        // argsNames must have at least as many entries as argsTypes, because both iterators
        // advance together. When argsTypes is null, argsNames is never read.
        if( argsTypes != null )
        {
            Iterator<String> itTypes = argsTypes.iterator();
            Iterator<String> itNames = argsNames.iterator();
            boolean first = true;
            String name, type;
            while( itTypes.hasNext() )
            {
                name = itNames.next();
                type = itTypes.next();

                sb.append( "," ).append( treatPrimitive(type) ).append( " " ).append( name );

                // The first name opens " && args(" and later names are comma-separated. Types
                // [String,int] with names [s,n] give parameters ",String s,Object n" and " &&
                // args(s,n)".
                if( first )
                { argsBuffer.append( " && args(" ); }
                else
                { argsBuffer.append( "," ); }

                argsBuffer.append( name );
                first = false;
            }
            // The args() clause is closed only if a name was added, so an empty list emits no
            // args() at all.
            if( !first )
            { argsBuffer.append( ")" ); }
        }

        //pointCutCore added:
        sb.append( "):\n\t\t" ).append( pointCutCore ).append( "\n\t\t&&" ).append( " target(" ).append( "receiver" );
        if( !thisType.equals( "env" ) && !thisType.equals( "User" ) && !thisType.equals( targetType ) )
        { sb.append(") && this(").append( "caller" ); }

        // This ")" closes either target(receiver) or this(caller). Caller X, target Y, method m,
        // no args gives "\tpointcut X_Y_m(Object caller, Object receiver):\n\t\t<core>\n\t\t&&
        // target(receiver) && this(caller) ;\n\n".
        sb.append( ") " ).append(argsBuffer).append( ";\n\n" );

        return sb.toString();
    }

    private static String generateSimplePointCut( String methodName , String targetType , String thisType ,
            String pointCutCore , ArrayList<String> argsTypes , ArrayList<String> argsNames )
    {   

        StringBuffer sb = new StringBuffer( 300 );
        StringBuffer argsBuffer = new StringBuffer(40);
        
        // pointCut ENV_X_X(....
        sb.append( "\tpointcut " ).append( thisType ).append( "_" ).append( targetType ).append( "_" );
        sb.append( methodName ).append( "(" );

        // Parameters use the class name as the type and toSmall of it as the name, e.g. "Customer
        // customer". The advice binds the same names.
        if( !thisType.equals( "env" ) && !thisType.equals( targetType ) && !thisType.equals( "User" ) )
        { sb.append( thisType ).append( " " ).append( toSmall(thisType) ).append( ", " ); }
        sb.append( targetType ).append( " " ).append( toSmall(targetType) );
        if( argsTypes != null )
        {
            Iterator<String> itTypes = argsTypes.iterator();
            Iterator<String> itNames = argsNames.iterator();
            boolean first = true;
            String name, type;
            while( itTypes.hasNext() )
            {
                name = itNames.next();
                type = itTypes.next();

                sb.append( "," ).append( treatPrimitive(type) ).append( " " ).append( name );

                if( first )
                { argsBuffer.append( " && args(" ); }
                else
                { argsBuffer.append( "," ); }

                argsBuffer.append( name );
                first = false;
            }
            if( !first )
            { argsBuffer.append( ")" ); }
        }

        //pointCutCore added:
        sb.append( "):\n\t\t" ).append( pointCutCore ).append( "\n\t\t&&" ).append( " target(" ).append( toSmall(targetType) );
        if( !thisType.equals( "env" ) && !thisType.equals( "User" ) && !thisType.equals( targetType ) )
        { sb.append(") && this(").append( toSmall(thisType) ); }

        sb.append( ") " ).append(argsBuffer).append( ";\n\n" );

        return sb.toString();
    }

    /**
     * The name is "<this>_env_<method>", which generateConstructorAdvice repeats. Only this() is
     * bound.
     */
    public static String generateConstructorPointCut( String methodName ,String thisType ,
            String pointCutCore )
    {

        StringBuffer sb = new StringBuffer( 300 );
        StringBuffer argsBuffer = new StringBuffer(40);

        // pointCut X_env_X(....
        sb.append( "\tpointcut " ).append( thisType ).append( "_" ).append( "env" ).append( "_" );
        sb.append( methodName ).append( "(" );

        sb.append( thisType ).append( " " ).append( toSmall(thisType) );

        //pointCutCore added:
        sb.append( "):\n\t\t" ).append( pointCutCore ).append( "\n\t\t&&" );
        sb.append("this(").append( toSmall(thisType) );
        sb.append( ") " ).append(argsBuffer).append( ";\n\n" );

        return sb.toString();
    }

    private static String treatPrimitive(String type)
    {
        // Only "int" is written as Object in pointcut and advice parameter lists. Every other type
        // name passes through unchanged.
        if (type.equals("int"))
            return "Object";
        return type;
    }

    /**
     * Returns the core of the pointCut (the pointcut with out the args.,target..parts)
     *  (call/execution (method_types.methodName(..)
     * @param methodName The method aimed for.
     * @param returnType Type of return value
     * @param targetType The reciever of the method.
     * @param exeOrCall an int representing if the event is execution or call (Constants.CALL for call, otherwise execution)
     * @param compositionSupport a flag indication if Composition Support is on.
     * @return String e.g call(void X.m(..))
     */
    public static String generatePointCutCore( String methodName, String returnType ,
                                                String targetType ,int exeOrCall , boolean compositionSupport )
    {
        StringBuffer sb = new StringBuffer( 40 );
        // CALL selects call and any other value selects execution. With composition support the
        // declaring type becomes "*.". Method "m", return "void", type "X", CALL gives "call(void
        // X.m(..))", or "call(void *.m(..))" with support on.
        String exCall = exeOrCall == Constants.CALL ? "call" : "execution";
        String type =compositionSupport ? " *." :  new StringBuilder().append(" ").append(targetType).append(".").toString();
        sb.append( exCall ).append( "(" ).append( returnType ).append( type ).append( methodName );
        sb.append("(..))");
        return sb.toString();
    }

    public static String generatePointCutCore( String targetType ,int exeOrCall )
    {
        StringBuffer sb = new StringBuffer( 40 );
        String exCall = exeOrCall == Constants.CALL ? "call" : "execution";
        // A constructor pattern has no return type. "X", EXE gives "execution(X.new(..))".
        sb.append( exCall ).append( "(" ).append( targetType ).append( "." ).append( "new" );
        sb.append( "(..))" );
        return sb.toString();
    }

    

    /**
     * Returns an advice for the method sent.
     * @param callerType The type of the caller.
     * @param targetType The type of the reciever.
     * @param methodName The method of the pointcust.
     * @param argsTypes the list(in order) of the arguments types
     * @param argsNames the lisg(in order) of the argiments names.
     * @param isConstructor value indicating if the advice if for a constructor joint point.
     * @param compositionSupport a boolean indicating wether Composition Support is ON/OFF.
     * @return String representing the advice.
     */
    public static String generateAdvice( String callerType, String targetType, String methodName, ArrayList<String> argsTypes ,
                                        ArrayList<String> argsNames , boolean isConstructor , boolean compositionSupport )
    {
       // This flag must equal the one given to generatePointCut for the same event, or the advice
       // parameters and pointcut parameters differ.
       if( compositionSupport )
           return generateAdviceWithCompSupport( callerType , targetType, methodName, argsTypes , argsNames , isConstructor );

       return generateSimpleAdvice( callerType , targetType, methodName, argsTypes , argsNames, isConstructor );
       

    }

    static private String generateAdviceWithCompSupport( String callerType , String targetType, String methodName,
            ArrayList<String> argsTypes , ArrayList<String> argsNames , boolean isConstructor) {

        String curCallerType = callerType;       

        // curCallerType affects the bindings, the pointcut name and the unification. The method
        // constant still uses the original callerType.
        if(isConstructor) //The caller should always be environment.
            curCallerType = "env";

        // "args" names the local that generateMethodArgsInit declares in the advice body.
        String vars = argsTypes == null ? "null" : "args";

        // after(....):ENV_X_X(....
        StringBuffer sb = new StringBuffer( 300 );
        StringBuffer argsBuffer = new StringBuffer(30);
        sb.append("\tafter(");

            //check for instances:
            if( !curCallerType.equals( "env" ) && !curCallerType.equals( targetType ) && !curCallerType.equals( "User" ) )
            { sb.append( "Object " ).append( "caller" ).append(","); }

        sb.append( "Object" ).append(" ").append( "receiver" );
        String name , type;

        if( argsTypes != null ) //if there are declared args..
        {
            Iterator<String> itTypes = argsTypes.iterator();
            Iterator<String> itNames = argsNames.iterator();

            while( itTypes.hasNext() )
            {
                name = itNames.next( );
                type = itTypes.next( );
                sb.append( "," ).append( treatPrimitive(type) ).append( " " ).append( name );
                // Each name starts with ", " so the list can follow the receiver directly.
                argsBuffer.append( ", " ).append( name );
                
            }
        }

        sb.append( "):" );        
        // This must rebuild the pointcut name from generatePointCut with the same caller, target
        // and method.
        sb.append( curCallerType ).append( "_" ).append( targetType ).append( "_" );
        sb.append( methodName ).append( "(" );

        if( !curCallerType.equals( "env" ) && !curCallerType.equals( targetType ) && !curCallerType.equals( "User" ) )
        { sb.append( "caller" ).append( "," );  }
        sb.append( "receiver" ).append( argsBuffer );
        sb.append(")\n\t{\n");
        


        //taking care of the arguments:
        if(argsTypes != null && argsTypes.size() >0 )
            sb.append(generateMethodArgsInit()).append(getArgsInit(argsNames));

        //taking care of the "caller" ,"receiver" unification if needed.
        //generate (ClassName name = (ClassName) caller/receiver.
        sb.append(generateUnifiableObjectAssignment(targetType,curCallerType));

        // changeCutState runs only when getUnifiable returned non-null for each typed local.
        // Target "Y", caller "X" gives "\t\tif(y!=null&& x!=null)\n".
        sb.append(generateIfUnified(targetType,curCallerType)).append("\t\t\tchangeCutState(") ;
        sb.append(createMethodConstant( callerType, targetType , methodName )).append(",\n\t\t\t\t\t");
        
        // A self-call passes toSmall of its own type, which is the receiver local, as the caller.
        // "env" and "User" pass null.
        if( !curCallerType.equals( "env" ) && !curCallerType.equals( "User" ) )
                    sb.append( toSmall(curCallerType) ).append( "," );
        else
            sb.append( "null," );
        
        sb.append( toSmall(targetType) ).append( "," ).append( vars ).append( ");\n" );
        sb.append("\t}\n\n");
        return sb.toString();

    }

    static private String generateSimpleAdvice( String callerType , String targetType, String methodName,
            ArrayList<String> argsTypes , ArrayList<String> argsNames , boolean isConstructor) {

        String curCallerType = callerType;
        
        if(isConstructor) //The caller should always be environment.
            curCallerType = "env";

        String vars = argsTypes == null ? "null" : "args";

        // after(....):ENV_X_X(....
        StringBuffer sb = new StringBuffer( 300 );
        StringBuffer argsBuffer = new StringBuffer(30);
        sb.append("\tafter(");

            //check for instances:
            if( !curCallerType.equals( "env" ) && !curCallerType.equals( targetType ) && !curCallerType.equals( "User" ) )
            { sb.append( curCallerType ).append( " " ).append(toSmall(curCallerType)).append( ","); }

        // In the simple form the receiver is bound under the lowercased class name. changeCutState
        // then uses that name directly, with no unification step.
        sb.append( targetType ).append(" ").append( toSmall(targetType) );
        String name , type;

        if( argsTypes != null ) //if there are declared real args..
        {
            Iterator<String> itTypes = argsTypes.iterator();
            Iterator<String> itNames = argsNames.iterator();

            while( itTypes.hasNext() )
            {
                name = itNames.next( );
                type = itTypes.next( );
                sb.append( "," ).append( treatPrimitive(type) ).append( " " ).append( name );
                argsBuffer.append( ", " ).append( name );
                
            }
        }

        sb.append( "):" );        
        sb.append( curCallerType ).append( "_" ).append( targetType ).append( "_" );
        sb.append( methodName ).append( "(" );

        if( !curCallerType.equals( "env" ) && !curCallerType.equals( targetType ) && !curCallerType.equals( "User" ) )
        { sb.append(toSmall(callerType)).append( "," );  }
        sb.append( toSmall(targetType) ).append( argsBuffer ).append(")\n\t{\n");

        //taking care of the arguments:
        if(argsTypes != null && argsTypes.size() >0 )
            sb.append(generateMethodArgsInit()).append(getArgsInit(argsNames));

        //calling to changeCutState
        sb.append("\t\tchangeCutState(") ;
        sb.append(createMethodConstant( callerType, targetType , methodName )).append(",\n\t\t\t\t\t");

        if( !curCallerType.equals( "env" ) && !curCallerType.equals( "User" ) )
                    sb.append( toSmall(curCallerType) ).append( "," );
        else
            sb.append( "null," );

        sb.append( toSmall(targetType) ).append( "," ).append( vars ).append( ");\n" );
        sb.append("\t}\n\n");
        return sb.toString();
        
    }

    /**
     * The bound Objects are turned into typed locals named by toSmall. Target "Y" gives "\t\tY y =
     * (Y)getUnifiable(receiver, Y.class);\n". The caller local appears only under the same
     * three-way test as the caller binding.
     */
    static private StringBuffer generateUnifiableObjectAssignment(String targetType, String callerType)
    {
         StringBuffer sb = new StringBuffer(100);
         
         if(!callerType.equals("env")&&!callerType.equals("User")&&!callerType.equals(targetType))
         {
            sb.append("\t\t").append(callerType).append(" ").append(toSmall(callerType)).append(" = (");
            sb.append(callerType).append(")");
            sb.append("getUnifiable(").append("caller").append(", ").append(callerType).append(".class);\n");
         }
         
         sb.append("\t\t").append(targetType).append(" ").append(toSmall(targetType)).append(" = (");
         sb.append(targetType).append(")");
         sb.append("getUnifiable(").append("receiver").append(", ").append(targetType).append(".class);\n");

         return sb;

    }

    static private String generateIfUnified(String targetType, String callerType)
    {
        // A caller of "env" or "User" checks only the target local.
        String res = new StringBuilder().append("\t\tif(").append( toSmall(targetType) ).append( "!=null" ).toString();
        if( !callerType.equals( "env" ) && !callerType.equals( "User" )  )
        {  res +="&& " + toSmall(callerType) + "!=null)\n"; }
        else
            res += ")\n";
        return res;
    }

    /**
     * Returns the argument list that closes a getArgsList( call, built from the names of args given
     * @param args A list of the args names.
     * @return String ----> "arg1,arg2,arg3,....);\n" or "" if there are no args
     */
    public static String getArgsInit(ArrayList<String> args)
    {

        // A null or empty list yields "". Callers append this only after generateMethodArgsInit
        // opens "getArgsList(" and only when the list is non-empty. That way the parenthesis is
        // always closed. ["a","b"] gives "a,b);\n".
        if(args == null || args.size() == 0)
            return "";

        StringBuffer str = new StringBuffer();

        boolean first = true;
        for (String argName : args)
        {
            if(!first)
                str.append(",");
            
            str.append(argName);
            first = false;

        }

        str.append(");\n");
        return str.toString();
    }



    /**
     * Returns a string repesenting a code of an ArrayList initiation according to a given number
     * @param number the number to be appended to the "args" string.
     * @return String ----> "ArrayList<Object>  args"+number+" = getArgsList(";
     */
    public static String generateMethodArgsInit( int number )
    { return new StringBuilder().append( "\t\tArrayList<Object>  args" ).append( number ).append(
                " = " ).append( "getArgsList(" ).toString();
    }

    /**
     * Returns a string representing an ArrayList initialization with getArgsList
     * @return "\t\tArrayList<Object> args = getArgsList(";
     */
    public static String generateMethodArgsInit()
    {
        // The local is named "args", which vars, generateVarsEquals and generateVarsSetter all
        // refer to.
        return  "\t\tArrayList<Object> args = getArgsList(";
    }

    /**
     * The constructed object is bound through this() and passed as the caller. Target and args go
     * as null to changeCutStateConstructor. The pointcut name uses "env" while the method constant
     * uses targetType.
     */
    public static String generateConstructorAdvice( String callerType , String targetType , String methodName )
    {
        StringBuffer sb = new StringBuffer( 300 );

        sb.append("\tafter(");
        sb.append( callerType ).append( " " ).append( toSmall(callerType) );
        sb.append( "):" );
        sb.append( callerType ).append( "_" ).append( "env" ).append( "_" ).append( methodName ).append( "(" );
        sb.append( toSmall(callerType) ).append( ")\n\t{\n" );
        sb.append( "\t\t" ).append( "changeCutStateConstructor(" );
        sb.append( createMethodConstant( callerType, targetType , methodName )).append( ",\n\t\t\t\t" );
        sb.append( toSmall(callerType) ).append( "," );
        sb.append( "null").append( "," ).append( "null" ).append( ");\n" );
        sb.append("\t}\n\n");
        
        return sb.toString();
    }
    /**
     * Returns the case label used in the changeCutState switch for the given method constant.
     *
     * @param sender The sender of the message.
     * @param reciever The reciever of the message.
     * @param methodName The method name of the message.
     * @return e.g "\t\t\tcase MSDMethods.A_B_m:\n"
     */
    public static String generateCaseForCahngeCutState( String sender ,
                                                                        String reciever ,
                                                                         String methodName )
    {
        StringBuffer str = new StringBuffer( 80 );
        // The label uses the same constant as the changeCutState call, so the switch dispatches on
        // it. "A","B","m" gives "\t\t\tcase MSDMethods.A_B_m:\n".
        str.append( "\t\t\tcase " ).append( createMethodConstant( sender,
                reciever ,methodName ) ).append( ":\n" );

        return str.toString();

    }

    public static String toSmall(String s)
    {
        // Only the first character is lowercased: "Customer" becomes "customer" and "XML" becomes
        // "xML". An empty string throws StringIndexOutOfBoundsException.
        return s.substring(0, 1).toLowerCase() + s.substring(1);
    }
    
    /**
     * Returns String used to compare a varible to the args at same index.
     * @param name Name of the incidate variable.
     * @param type the type of the varaible.
     * @param index the index where the argument is.
     * @return e.g && activeMSD.variableEquals(int_arg_x,args.get(0))
     */
    public static String generateVarsEquals( String name , String type, int index)
    {
        StringBuffer str = new StringBuffer( 80 );
        String constant = generateVariableConstant( name , type );
        // The text starts with "&&" so it can be appended to an existing condition. "x", "int", 0
        // gives "&& activeMSD.variableEquals(int_arg_x,args.get(0))" after a newline and indent.
        str.append( "\n\t\t\t\t\t&& " ).append( "activeMSD" ).append( "." );
        str.append( "variableEquals" ).append( "(" ).append( constant ).append( "," );
        str.append( "args.get(").append(index).append("))");
        return str.toString();
    }

    /**
     * Returns a string used as part of the set-cut-according-to-change method and sets a private varaible of the active MSD.
     * The varaible is set according to the index that would indicate the place in the args of the message.
     * @param name the name of the varaible as declared in the interaction
     * @param type the type of the variable
     * @param index the index in the args
     * @return e.g activeMSD.setPrivateVariable(int_arg_x,args.get(0));
     */
    public static String generateVarsSetter( String name , String type, int index)
    {
        StringBuffer str = new StringBuffer( 80 );
        String constant = generateVariableConstant( name , type );
        // The index is the argument position in the args list. "x", "int", 2 gives
        // "activeMSD.setPrivateVariable(int_arg_x,args.get(2));\n".
        str.append( "\t\t\t\t\t\t" ).append( "activeMSD" ).append( "." );
        str.append("setPrivateVariable" ).append( "(" ).append( constant ).append( "," );
        str.append( "args.get(").append(index).append("));\n");
        return str.toString();
    }

    private static String getVarSetter(String constant, String obj)
    {
        StringBuilder sb = new StringBuilder();
        
        // There is no ";" here. generateExactVarsInit appends it.
        sb.append("activeMSD.setPrivateVariable(").append(constant).append(",").append(obj).append(")");
        return sb.toString();
    }


    /**
     * Returns a string representing the beging of the getActiveMSDCutState
     * @return e.g "\tprotected void getActiveMSDCutState(MSDMethodSet monitoringEnabled,MSDMethodSet executingEnabled,MSDMethodSet coldViolation,MSDMethodSet hotViolation,ActiveMSDAspect activeMSD)\n\t{\n"
     */
    public static String generateGetCutStateConst()
    {
        StringBuffer str = new StringBuffer(100);
        // This opens the method body with "{" and nothing here closes it.
        str.append( "\tprotected void " ).append( "getActiveMSDCutState(").append("MSDMethodSet" );
        str.append( " " + Constants.ME + "," ).append( "MSDMethodSet" ).append( " " + Constants.EE + ",\n\t\t\t" ).append(
                "MSDMethodSet" ).append( " " + Constants.CV + "," ).append( "MSDMethodSet" ).append( " " + Constants.HV + "," );
        str.append( "ActiveMSDAspect" ).append( " " ).append( "activeMSD" ).append( ")\n\t{\n" );     
        return str.toString();

    }

    /**
     * Returns a declaration of an instance used later on in the method.
     * for example: Customer c = (Customer)<instance getter for constant>;
     */
    public static String generateInstDecleration( String type , String name , String constant )
    {
        StringBuffer str = new StringBuffer( 80 );
        // Type "Customer", name "c" gives "\t\tCustomer c = (Customer)<getter>;\n". The getter
        // text comes from ChangeCutStringGen.
        str.append( "\t\t" ).append( type ).append( " " ).append( name ).append( " = (" ).append(
                type );
        str.append( ")" ).append( ChangeCutStringGen.getInstanceGetter(constant)).append(";\n" );    

        return str.toString();
    }

    /**
     * returns decelartion of a varaible in the form of:
     * String VAR_v1 = (String) activeMSD.getPrivateVariable(String_arg_v1);
     */
    public static String generateVariableInitForGetCutState( String type , String name )
    {
        StringBuffer str = new StringBuffer( 80 );
        String constant = generateVariableConstant( name , type );

        // The cast uses the boxed type while the constant keeps the raw type. "int", "x" gives
        // "\t\tInteger VAR_x = (Integer) activeMSD.getPrivateVariable(int_arg_x);\n".
        str.append( "\t\t" ).append( upgradePrimitiveTypes(type) ).append( " " ).append( "VAR" );
        str.append( "_" ).append( name ).append( " = (" ).append( upgradePrimitiveTypes(type) );
        str.append( ") " ).append( "activeMSD" ).append( "." );
        str.append( "getPrivateVariable" ).append( "(" ).append( constant ).append( ");\n" );

        return str.toString();
    }

    static String upgradePrimitiveTypes( String type)
    {
        // Only int and boolean are boxed here. Every other name, primitive or not, is returned
        // unchanged.
        if( type.equals( "int" ) )
            return "Integer";
        else if( type.equals( "boolean" ) )
            return "Boolean";

        return type;
    }

    /**
     * Generates String for the evaluation condition with a decelation of the variable.
     * i.e String s = (String) activeMSD.getPrivateVariable(String_arg_Wedding_s);
     */
    public static String generateVaraibleInitForCondEval( String type , String name  )
    {
        StringBuffer str = new StringBuffer( 80 );
        String constant = generateVariableConstant( name , type );
        // The local drops the prefix but the constant keeps the full name. "String", "Wedding_s"
        // gives "\t\tString s = (String) activeMSD.getPrivateVariable(String_arg_Wedding_s);\n".
        str.append( "\t\t" ).append( upgradePrimitiveTypes(type) ).append( " " ).append( extractOriginal(name) );
        str.append( " = (" ).append( upgradePrimitiveTypes(type) ).append( ") " ).append( "activeMSD" ).append( "." );
        str.append( "getPrivateVariable" ).append( "(" ).append( constant ).append( ");\n" );

        return str.toString();
        
    }

    static private String extractOriginal( String name )
    {
        // This cuts at the first underscore only: "a_b_c" gives "b_c" and "x_" gives "".
        int i = name.indexOf( "_" );
        
        //no prefix -- return the name as is
        if( i == -1 )
            return name;
        
        return name.substring( i+1 , name.length()  );
    }

     /**
     * Returns the name that the message is coded with.
     * @param mes The message querried.
     */
    static public String getMessageCoddedName(MSDMessage mes)
    { return mes.getSender().getRepresentsType()+mes.getReciever().getRepresentsType()+mes.getName(); }

}
