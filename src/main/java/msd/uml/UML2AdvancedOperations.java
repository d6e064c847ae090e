package msd.uml;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.UMLPlugin;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/**
 * Loads, saves and builds UML2 elements outside Eclipse. Every model is loaded into one resource
 * set, so references between the loaded files resolve against each other.
 */
public class UML2AdvancedOperations {

	protected static final ResourceSet RESOURCE_SET = new ResourceSetImpl();

	/**
	 * Registers the UML packages, the Standard profile that the UML metamodel applies and the
	 * ".uml" resource factory; the pathmaps are registered apart, by registerPathmaps.
	 */
	public static void registerResourceFactories() {
		UMLResourcesUtil.initPackageRegistry(EPackage.Registry.INSTANCE);
		UMLResourcesUtil.initEPackageNsURIToProfileLocationMap(UMLPlugin.getEPackageNsURIToProfileLocationMap());
		UMLResourcesUtil.initResourceFactoryRegistry(Resource.Factory.Registry.INSTANCE);
	}

	public static Model createModel(String name) {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName(name);
		return model;
	}

	/**
	 * Returns the first package of the file, or null when it holds none.
	 */
	public static org.eclipse.uml2.uml.Package load(URI uri) {
		Resource resource = RESOURCE_SET.getResource(uri, true);
		return (org.eclipse.uml2.uml.Package) EcoreUtil.getObjectByType(resource.getContents(),
				UMLPackage.Literals.PACKAGE);
	}

	public static void save(org.eclipse.uml2.uml.Package pack, URI uri) {
		Resource resource = RESOURCE_SET.createResource(uri);
		resource.getContents().add(pack);
		try {
			resource.save(null);
			out("Done.");
		} catch (java.io.IOException e) {
			out(e.getMessage());
		}
	}

	public static void out(String output) {
		System.out.println(output);
	}

	public static Enumeration createEnumeration(org.eclipse.uml2.uml.Package pack, String name) {
		return pack.createOwnedEnumeration(name);
	}

	public static EnumerationLiteral createEnumerationLiteral(Enumeration enumeration, String name) {
		return enumeration.createOwnedLiteral(name);
	}

	public static Property createAttribute(org.eclipse.uml2.uml.Class clazz, String name, Type type,
			int lowerBound, int upperBound) {
		return clazz.createOwnedAttribute(name, type, lowerBound, upperBound);
	}
}
