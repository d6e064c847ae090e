/*
 * Static helpers, added to the loading and saving ones of UML2AdvancedOperations, that build a
 * profile with the UML2 API: create it, add stereotypes, reference metaclasses of the UML
 * metamodel, extend them, then define it. Primitive types are imported from UML2's primitive types
 * library. Both the metamodel and the library are reached through load, which uses the shared
 * RESOURCE_SET, so their pathmap URIs only resolve once registerPathmaps has run.
 */
package msd.uml;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Builds profiles and reads stereotype values with the UML2 API.
 */
public class UML2ProfileOperations extends UML2AdvancedOperations {

	/**
	 * Maps UML2's libraries, metamodels and profiles pathmaps into the resources jar, given as
	 * for example "jar:file:/path/resources.jar!/".
	 */
	public static void registerPathmaps(URI uri) {
		// The empty last segment leaves the mapped URI ending in "/", as EMF's URI map needs for a
		// prefix mapping; "jar:file:/path/resources.jar!/" becomes
		// ".../resources.jar!/libraries/", so every URI under the libraries pathmap is redirected
		// into the jar.
		URIConverter.URI_MAP.put(URI.createURI(UMLResource.LIBRARIES_PATHMAP),
				uri.appendSegment("libraries").appendSegment(""));
		URIConverter.URI_MAP.put(URI.createURI(UMLResource.METAMODELS_PATHMAP),
				uri.appendSegment("metamodels").appendSegment(""));
		URIConverter.URI_MAP.put(URI.createURI(UMLResource.PROFILES_PATHMAP),
				uri.appendSegment("profiles").appendSegment(""));
	}

	public static Object getStereotypePropertyValue(Element element, Stereotype stereotype,
			Property property) {
		// The value is looked up by the property's name on the stereotype application, not by the
		// Property object itself.
		return element.getValue(stereotype, property.getName());
	}

	public static Profile createProfile(String name) {
		Profile profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName(name);
		return profile;
	}

	/**
	 * Imports the named type of UML2's primitive types library into the package.
	 */
	public static PrimitiveType importPrimitiveType(org.eclipse.uml2.uml.Package pack, String name) {
		// ResourceSet.getResource returns a resource already in the set, so repeated imports load
		// the library only once.
		org.eclipse.uml2.uml.Package library = load(URI
				.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI));
		PrimitiveType primitiveType = (PrimitiveType) library.getOwnedType(name);
		pack.createElementImport(primitiveType);
		return primitiveType;
	}

	public static Stereotype createStereotype(Profile profile, String name, boolean isAbstract) {
		return profile.createOwnedStereotype(name, isAbstract);
	}

	/**
	 * References the named metaclass of the UML metamodel from the profile.
	 */
	public static org.eclipse.uml2.uml.Class referenceMetaclass(Profile profile, String name) {
		org.eclipse.uml2.uml.Package metamodel = load(URI.createURI(UMLResource.UML_METAMODEL_URI));
		org.eclipse.uml2.uml.Class metaclass = (org.eclipse.uml2.uml.Class) metamodel
				.getOwnedType(name);
		// UML2 records the reference as an element import of the metaclass in the profile.
		profile.createMetaclassReference(metaclass);
		return metaclass;
	}

	public static Extension createExtension(org.eclipse.uml2.uml.Class metaclass,
			Stereotype stereotype, boolean required) {
		return stereotype.createExtension(metaclass, required);
	}

	public static void defineProfile(Profile profile) {
		// The Ecore definition is built from the profile as it stands now, so stereotypes,
		// attributes and extensions must be added before this call.
		profile.define();
	}
}
