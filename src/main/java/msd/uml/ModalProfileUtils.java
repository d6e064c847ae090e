/*
 * Reads the modal profile's stereotype attribute values off UML elements and turns them into
 * booleans. Each method finds the applied stereotype by the full name taken from ProfileModalImp,
 * gets that stereotype's attribute by name, and passes both to
 * UML2ProfileOperations.getStereotypePropertyValue. Enumeration-valued attributes are compared by
 * literal name, and boolean ones are cast to Boolean. Every method except isTest throws
 * IllegalArgumentException when the stereotype is not applied; isTest treats that case as false.
 */
package msd.uml;

import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

public class ModalProfileUtils {

	 /**
	  * Returns true only when the Modes stereotype's execution attribute holds the literal named
	  * Execute. Any other literal gives false, including Monitored, which createMUSDProfile sets
	  * as the default.
	  */
	 public static boolean getExecutionBooleanValue(NamedElement element){
			Stereotype stereo = element.getAppliedStereotype(ProfileModalImp.MODAL_STEREOTYPE_FULLNAME);
		    if (stereo == null)
		      throw new IllegalArgumentException("Element Does Not Contain the " + ProfileModalImp.MODAL_STEREOTYPE_FULLNAME + " Stereotype.");
		    Property executionPropery = stereo.getAttribute(ProfileModalImp.EXECUTION_PROPERTY_NAME, null);
		    EnumerationLiteral el = (EnumerationLiteral) UML2ProfileOperations.getStereotypePropertyValue(element, stereo, executionPropery);
		    // The match is on the literal's name, so renaming a literal in ProfileModalImp changes
		    // the result here.
		    if (el.getName().equals(ProfileModalImp.EXECUTE_LITERAL_NAME ))
		        return  true;
		    return false;
		  }
	 
	 /**
	  * Same lookup as getExecutionBooleanValue, but on the temperature attribute: Hot gives true
	  * and Cold, the profile default, gives false.
	  */
	 public static boolean getTemperatureBooleanValue(NamedElement element){
			Stereotype stereo = element.getAppliedStereotype(ProfileModalImp.MODAL_STEREOTYPE_FULLNAME);
		    if (stereo == null)
		      throw new IllegalArgumentException("Element:"+element.getName()+ "Does Not Contain the " + ProfileModalImp.MODAL_STEREOTYPE_FULLNAME + " Stereotype.");
		    Property temperatureProperty = stereo.getAttribute(ProfileModalImp.TEMPERATURE_PROPERTY_NAME, null);
		    EnumerationLiteral el = (EnumerationLiteral) UML2ProfileOperations.getStereotypePropertyValue(element, stereo, temperatureProperty);
		    if (el.getName().equals(ProfileModalImp.HOT_LITERAL_NAME ))
		        return  true;
		    return false;
		  }
	 
	 /**
	  * Reads the isSystem flag of LifeLineModes and unboxes the returned Boolean into the
	  * primitive result; isEnvironment does the same for its own flag.
	  */
	 public static boolean isSystem(Lifeline line){
			Stereotype stereo = line.getAppliedStereotype(ProfileModalImp.LIFELINE_MODAL_STEREOTYPE_FULLNAME);
		    if (stereo == null)
		      throw new IllegalArgumentException("Element "+ line.getName()+" in interaction: "+line.getInteraction().getName() +" Does Not Contain the " + ProfileModalImp.LIFELINE_MODAL_STEREOTYPE_FULLNAME + " Stereotype.");
		    Property systemProperty = stereo.getAttribute(ProfileModalImp.SYSTEM_PROPERTY_NAME, null);
		    return (Boolean)UML2ProfileOperations.getStereotypePropertyValue(line, stereo, systemProperty);
		  }
	 
	 public static boolean isEnvironment(Lifeline line){
			Stereotype stereo = line.getAppliedStereotype(ProfileModalImp.LIFELINE_MODAL_STEREOTYPE_FULLNAME);
		    if (stereo == null)
		      throw new IllegalArgumentException("Element Does Not Contain the " + ProfileModalImp.LIFELINE_MODAL_STEREOTYPE_FULLNAME + " Stereotype.");
		    Property envProperty = stereo.getAttribute(ProfileModalImp.ENVIRONMENT_PROPERTY_NAME, null);
		    return (Boolean)UML2ProfileOperations.getStereotypePropertyValue(line, stereo, envProperty);
		  }
	 
	 /**
	  * A classifier without TestModes counts as not a test, so here a missing stereotype returns
	  * false instead of throwing as the lifeline checks do.
	  */
	 public static boolean isTest(BehavioredClassifier clazz){
			Stereotype stereo = clazz.getAppliedStereotype(ProfileModalImp.TESTING_STEREOTYPE_NAME_FULLNAME);
		    if (stereo == null)
		      return false;
		    Property testProperty = stereo.getAttribute(ProfileModalImp.TESTING_PROPERTY_NAME, null);
		    return (Boolean)UML2ProfileOperations.getStereotypePropertyValue(clazz, stereo, testProperty);
		  }
 
}
