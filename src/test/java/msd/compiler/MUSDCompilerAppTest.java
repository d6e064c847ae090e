/*
 * Starts the compiler program in its own JVM through MSDModelBuilder.run and checks its exit code,
 * its output and the files it leaves in the "aspects" folder. One test runs it on the example
 * folder itself; the others prepare a temporary folder with copyExample first.
 */
package msd.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import msd.MSDModelBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The compiler program, started as the README says. */
public class MUSDCompilerAppTest {
	static final String APP = "msd.compiler.MUSDCompilerApp";
	/**
	 * The files that compiling the example model should give, one aspect per interaction plus the
	 * methods class and the coordinator.
	 */
	public static final Set<String> EXAMPLE_FILES = Set.of("MSDAspectPlaceOrder.aj", "MSDAspectRestock.aj",
			"MSDMethods.java", "MSDCoordinatorAspect.aj");

	@TempDir
	File dir;

	@Test
	void compilesTheExample() throws Exception {
		StringBuilder output = new StringBuilder();
		// Runs in the example folder, so the files land in example/aspects; the output is passed
		// as the message of the failed assertion.
		assertEquals(0, MSDModelBuilder.run(MSDModelBuilder.EXAMPLE, output, APP), output.toString());
		assertEquals(EXAMPLE_FILES, MSDModelBuilder.read(new File(MSDModelBuilder.EXAMPLE, "aspects")).keySet());
	}

	@Test
	void withoutSettingsItSaysSoAndExitsWith1() throws Exception {
		StringBuilder output = new StringBuilder();
		// An empty temporary folder holds no settings files, which should end the program with
		// exit code 1.
		assertEquals(1, MSDModelBuilder.run(dir, output, APP));
		assertTrue(output.toString().startsWith("Could not read properties file."), output.toString());
	}

	@Test
	void loadsAModelInAnotherFolder() throws Exception {
		// The model lies in a subfolder, so the program has to resolve the model path from its
		// settings.
		MSDModelBuilder.copyExample(dir, "models/shop", "true");
		StringBuilder output = new StringBuilder();
		assertEquals(0, MSDModelBuilder.run(dir, output, APP), output.toString());
		assertEquals(EXAMPLE_FILES, MSDModelBuilder.read(new File(dir, "aspects")).keySet());
	}

	@Test
	void cleansTheOutputFolderOnlyWhenTrue() throws Exception {
		// With model "shop", copyExample writes musdmodel.properties straight into dir, the file
		// that is edited further down.
		MSDModelBuilder.copyExample(dir, "shop", "false");
		File old = new File(dir, "aspects/Old.aj");
		old.getParentFile().mkdirs();
		old.createNewFile();
		StringBuilder output = new StringBuilder();
		assertEquals(0, MSDModelBuilder.run(dir, output, APP), output.toString());
		// With clean=false a file already in the output folder survives the run.
		assertTrue(old.exists());
		// Switching the same folder to clean=true and running again must delete the old file and
		// leave only the example's files; output keeps collecting the text of both runs.
		Files.writeString(new File(dir, "musdmodel.properties").toPath(), Files.readString(
				new File(dir, "musdmodel.properties").toPath()).replace("clean=false", "clean=true"));
		assertEquals(0, MSDModelBuilder.run(dir, output, APP), output.toString());
		assertFalse(old.exists());
		assertEquals(EXAMPLE_FILES, MSDModelBuilder.read(new File(dir, "aspects")).keySet());
	}
}
