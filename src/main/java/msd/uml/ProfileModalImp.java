/*
 * Builds the modal UML profile in memory and, when run through main, saves it to a file.
 * createMUSDProfile creates the profile and imports the Boolean primitive type. It then adds two
 * enumerations with two literals each and three stereotypes with defaulted attributes, and links
 * five UML metaclasses to those stereotypes before defining the profile. The string constants name
 * every element created here and are the same names ModalProfileUtils uses to look stereotypes and
 * attributes up, so a change on one side must be matched on the other. createProfile,
 * createStereotype, save and the other unqualified helpers come from UML2ProfileOperations.
 */
package msd.uml;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;

public class ProfileModalImp extends UML2ProfileOperations {

  public static final String PROFILE_NAME                = "modal";// Note: should match 'name' attribute in profile, not the file name
  //Stereotypes
  public static final String MODAL_STEREOTYPE_NAME             = "Modes";
  public static final String LIFELINE_MODAL_STEREOTYPE_NAME = "LifeLineModes";
  public static final String TESTING_STEREOTYPE_NAME = "TestModes";
  
  /**
   * Full names join the profile name and the stereotype name with "::", e.g. "modal::Modes". This
   * is the form ModalProfileUtils passes to getAppliedStereotype.
   */
  public static final String MODAL_STEREOTYPE_FULLNAME           = PROFILE_NAME+"::"+MODAL_STEREOTYPE_NAME;
  public static final String LIFELINE_MODAL_STEREOTYPE_FULLNAME = PROFILE_NAME+"::"+LIFELINE_MODAL_STEREOTYPE_NAME;
  public static final String TESTING_STEREOTYPE_NAME_FULLNAME = PROFILE_NAME +"::" + TESTING_STEREOTYPE_NAME;
  //Enumeration
  public static final String TEMERATURE_ENUMERATION_NAME         = "TemperatureKind";      
  public static final String EXECUTION_ENUMERATION_NAME              = "ExecutionKind";
 
  //Literals
  public static final String COLD_LITERAL_NAME                 = "Cold";
  public static final String HOT_LITERAL_NAME             = "Hot";
  public static final String MONITORED_LITERAL_NAME         = "Monitored";
  public static final String EXECUTE_LITERAL_NAME        = "Execute";

  //Properties
  public static final String TEMPERATURE_PROPERTY_NAME               = "temperature";
  public static final String EXECUTION_PROPERTY_NAME      = "execution";
  public static final String ENVIRONMENT_PROPERTY_NAME           = "isEnvironment";
  public static final String SYSTEM_PROPERTY_NAME           = "isSystem";
  public static final String TESTING_PROPERTY_NAME = "isTesting";

  //File name (without .uml extension)
  public static final String PROFILE_FILE_NAME           = "msdprofileV4.0";

  /**
   * Creates a complete "Modal Profile"  but does not save the model.
   * 
   * @return profile    The 'modal' profile
   */
  public static Profile createMUSDProfile()
  {

    // create name space
	  Profile modalProfile = createProfile(PROFILE_NAME);

    // import uml2 'Boolean' primitive type
	PrimitiveType booleanPrimitiveType   = importPrimitiveType(modalProfile, "Boolean");
    // create enumerations
	Enumeration temperatureEnumeration = UML2AdvancedOperations.createEnumeration(modalProfile, TEMERATURE_ENUMERATION_NAME);
	// Holds the ExecutionKind enumeration, whose literals are Monitored and Execute.
	Enumeration monitorEnumeration = UML2AdvancedOperations.createEnumeration(modalProfile, EXECUTION_ENUMERATION_NAME);
	
    // add enumeration literals to enumerations
	EnumerationLiteral cold = UML2AdvancedOperations.createEnumerationLiteral(temperatureEnumeration,COLD_LITERAL_NAME);
	UML2AdvancedOperations.createEnumerationLiteral(temperatureEnumeration,HOT_LITERAL_NAME);
	EnumerationLiteral monitor = UML2AdvancedOperations.createEnumerationLiteral(monitorEnumeration,MONITORED_LITERAL_NAME);

	UML2AdvancedOperations.createEnumerationLiteral(monitorEnumeration,EXECUTE_LITERAL_NAME);

    // create stereotypes
	Stereotype modalStereotype = createStereotype(modalProfile, MODAL_STEREOTYPE_NAME, false);
	Stereotype lifeLineStereotype = createStereotype(modalProfile, LIFELINE_MODAL_STEREOTYPE_NAME, false);
	Stereotype testStereotype = createStereotype(modalProfile, TESTING_STEREOTYPE_NAME, false);

    // create attributes (parts)
	Property temperatureProperty = UML2AdvancedOperations.createAttribute(modalStereotype, TEMPERATURE_PROPERTY_NAME, temperatureEnumeration, 1, 1);
	Property monitoredProperty = UML2AdvancedOperations.createAttribute(modalStereotype, EXECUTION_PROPERTY_NAME, monitorEnumeration, 1, 1);
	// With temperature defaulting to Cold and execution to Monitored, an element left at these
	// defaults is reported by ModalProfileUtils as neither hot nor executed.
	temperatureProperty.setDefaultValue(cold.getSpecification());
	monitoredProperty.setDefaultValue(monitor.getSpecification());
 
	Property environmentProperty = UML2AdvancedOperations.createAttribute(lifeLineStereotype, ENVIRONMENT_PROPERTY_NAME, booleanPrimitiveType, 1, 1); 
	Property systemProperty = UML2AdvancedOperations.createAttribute(lifeLineStereotype, SYSTEM_PROPERTY_NAME, booleanPrimitiveType, 1, 1); 
	// The two lifeline flags are separate attributes, both false by default, so a lifeline may
	// carry both flags set or neither.
	environmentProperty.setBooleanDefaultValue(false);
	systemProperty.setBooleanDefaultValue(false);

	Property testingProperty = UML2AdvancedOperations.createAttribute(testStereotype, TESTING_PROPERTY_NAME, booleanPrimitiveType, 1, 1); 
	testingProperty.setBooleanDefaultValue(false);
	
    // reference to metaclass which stereotype will extend
	org.eclipse.uml2.uml.Class interactionFragmentMetaclass = referenceMetaclass(modalProfile, UMLPackage.Literals.INTERACTION_FRAGMENT.getName());
	org.eclipse.uml2.uml.Class messageMetaClass= referenceMetaclass(modalProfile, UMLPackage.Literals.MESSAGE.getName());
	org.eclipse.uml2.uml.Class lifeLineMetaClass= referenceMetaclass(modalProfile, UMLPackage.Literals.LIFELINE.getName());
	org.eclipse.uml2.uml.Class interactionMetaClass = referenceMetaclass(modalProfile, UMLPackage.Literals.INTERACTION.getName());
	org.eclipse.uml2.uml.Class behavioredClassifierMetaClass = referenceMetaclass(modalProfile, UMLPackage.Literals.BEHAVIORED_CLASSIFIER.getName());
    // create extension between metaclass and stereotype
	createExtension(interactionFragmentMetaclass, modalStereotype, true);
	createExtension(messageMetaClass, modalStereotype, true);
	createExtension(lifeLineMetaClass, lifeLineStereotype, true);
	createExtension(interactionMetaClass, testStereotype, true);
	createExtension(behavioredClassifierMetaClass, testStereotype, true);
    // define profile
	defineProfile(modalProfile);

    return modalProfile;
  }
  
  /**
   * Expects args[0] as the URI handed to registerPathmaps. Running with no arguments stops with
   * ArrayIndexOutOfBoundsException before the profile is built.
   */
  public static void main(String[] args) {
    registerResourceFactories();
    registerPathmaps(URI.createURI(args[0]));

    out("Creating profile...");
    Profile modalProfile = createMUSDProfile();

    out("Saving profile...");
    // Saves under the file name msdprofileV4.0 with the extension profile.uml.
    save(modalProfile, URI.createURI("").appendSegment(PROFILE_FILE_NAME).appendFileExtension("profile.uml"));
  }

}//class
