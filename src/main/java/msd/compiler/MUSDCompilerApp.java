/*
 * Runs the compiler from the command line. It reads settings from musdcompiler.properties in the
 * working folder and from musdmodel.properties beside the model, then loads the UML model and
 * builds an MSDModelCompiler for the chosen interactions. It can empty the output folder first,
 * then compiles and writes the aspects, methods constants and coordinator through FilesWriter.
 * Every setting lives in a static field that readProperties fills, so it must run before loadModel
 * and the rest of main.
 */
package msd.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import msd.uml.UML2AdvancedOperations;
import msd.uml.UML2ProfileOperations;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Model;

public class MUSDCompilerApp {
	private final static String MODEL_PATH = "model";
	private final static String OUTPUT_FOLDER = "output";
	private final static String OUTPUT_PACKAGE = "output.package";
	private final static String IMPORTS = "imports";
	private final static String STRATEGY = "strategy";
	private final static String PROFILES_REASOURCE_JAR = "resourcesJar";
	private final static String PROPERTIES_FILE_NAME = "musdcompiler.properties";
	private final static String MODEL_PROPERTIES_FILE_NAME = "musdmodel.properties";
	private final static String TO_COMPILE_INTERACTIONS = "interactions";
	private final static String COMPILE_ALL = "*";
	private final static String CLEAN = "clean";
	private final static String TRUE = "true";
	private final static String COMPOSITION = "composition";

	private static String jar;
	private static String impl; // implementingClass
	private static String targetPackage;
	private static String outputPath;
	private static String modelPath;
	private static String clean;
	private static String composition;
	private static String[] imports = null;
	private static String[] toCompileInteractions = null;

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		// Must come first, because loadModel and every later step read the static fields it sets;
		// if a properties file cannot be read it ends the program with status 1.
		readProperties();

		Model model = loadModel();

		// Timing starts after the model is loaded, so load time is not counted.
		long t = System.currentTimeMillis();
		System.out.println("Starting compilation of: " + model.getName());

		MSDModelCompiler comp;

		boolean compositionSupport;

		// Only the first entry is checked: "*;Order" compiles every interaction, while "Order;Pay"
		// passes both names, which the compiler trims.
		if (toCompileInteractions[0].equals(COMPILE_ALL))
			comp = new MSDModelCompiler(model);
		else
			comp = new MSDModelCompiler(model, toCompileInteractions);

		// Cleaning runs before compiling and writing; it deletes the output folder itself as well
		// as its contents, and writeAll creates it again.
		if (clean.equals(TRUE))
			FilesWriter.cleanAll(outputPath);

		// Boolean.valueOf is true only for "true" in any letter case, so any other text or a
		// missing key turns composition support off.
		compositionSupport = (composition == null) ? false : Boolean
				.valueOf(composition);
		comp.compileModel(impl, imports, targetPackage, compositionSupport);

		FilesWriter.writeAll(comp, outputPath);
		t = System.currentTimeMillis() - t;
		// The total is split into whole seconds and the remaining milliseconds: 2345 ms prints as
		// 2 seconds and 345 milliseconds.
		System.out.println("Done. total compilation time: " + t / 1000
				+ " seconds and " + t % 1000 + " milliseconds");
	}

	private static Model loadModel() {
		UML2AdvancedOperations.registerResourceFactories();
		// Resource factories and path maps are registered before the load, so the UML file and the
		// profiles it refers to can be resolved through the jar named by resourcesJar.
		UML2ProfileOperations.registerPathmaps(URI.createURI(jar));
		Model model = UML2AdvancedOperations.createModel("epo2");
		// modelPath is given without extension; "models/shop" loads "models/shop.uml". The URI is
		// absolute, so the profile file beside the model resolves from any working folder.
		URI uri = URI.createFileURI(new File(modelPath).getAbsolutePath()).appendFileExtension("uml");
		org.eclipse.uml2.uml.Package p = UML2AdvancedOperations.load(uri);
		model = p.getModel();
		return model;
	}

	private static void readProperties() {
		Properties prop;
		FileInputStream in;
		modelPath = null;
		outputPath = null;
		clean = null;
		targetPackage = null;
		impl = null;
		jar = null;
		try {
			prop = new Properties();
			in = new FileInputStream(PROPERTIES_FILE_NAME);
			prop.load(in);
			in.close();
			modelPath = prop.getProperty(MODEL_PATH);
			jar = prop.getProperty(PROFILES_REASOURCE_JAR);
			impl = prop.getProperty(STRATEGY);

			// Read model properties.
			String modelFile = URI.createFileURI(modelPath).trimSegments(1)
					.appendSegment(MODEL_PROPERTIES_FILE_NAME).toFileString();
			in = new FileInputStream(modelFile);
			// The model settings come from the model's folder, so a model path of models/shop
			// reads models/musdmodel.properties. They load into the same Properties object, so a
			// key present in both files takes the model file's value.
			prop.load(in);
			targetPackage = prop.getProperty(OUTPUT_PACKAGE);
			outputPath = prop.getProperty(OUTPUT_FOLDER);
			clean = prop.getProperty(CLEAN);
			// Imports and interactions are semicolon-separated lists; "a.b.*;c.D" gives two
			// imports.
			imports = prop.getProperty(IMPORTS).split(";");
			composition = prop.getProperty(COMPOSITION);
			toCompileInteractions = prop.getProperty(TO_COMPILE_INTERACTIONS)
					.split(";");
			if (toCompileInteractions.length < 1)
				throw new IllegalArgumentException(
						"The should be at least one interaction to compile, (or *)");
			in.close();
		} catch (IOException e) {
			System.out
					.println("Could not read properties file. Make sure there is a proper properties"
							+ "file in the working directory");
			System.exit(1);
		}
	}
}
