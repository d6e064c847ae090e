package msd.compiler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Writes the compiled model as files: one aspect per entry of getInteractionsAspects, then the
 * methods constants class, then the coordinator aspect.
 */
public class FilesWriter {
	public final static String ASPECT_EXTENSION = ".aj";
	public final static String METHODS_FILE_NAME = "MSDMethods";
	public final static String JAVA_EXTENSION = ".java";
	public final static String COORDINATOR_NAME = "MSDCoordinatorAspect";

	/**
	 * This method using model produced by {@link MSDModelCompiler} and write
	 * the generated code into files. The method will create the folder that
	 * 'outputLocation' specifies. The aspects names will be based they their
	 * MSDInteraction names and will have ".aj" extension. The methods constants
	 * file will be named "MSDMethods.java" and the coordinator aspect will be
	 * named "MSDCoordinatorAspect.aj"
	 * 
	 * @param compiledModel
	 *            - the compiled model
	 * @param outputLocation
	 *            - the path to output folder (ends with '/' or '\')
	 */
	public static void writeAll(MSDModelCompiler compiledModel,
			String outputLocation) {
		try {
			Iterator<String> it = compiledModel.getInteractionsAspects()
					.keySet().iterator();
			File file = new File(outputLocation);
			// The folder is created only if missing. An existing folder is reused, and files with
			// the same names are overwritten.
			if (!file.isDirectory()) {
				boolean success = new File(outputLocation).mkdirs();
				if (!success) {
					throw new IOException(
							"Could Not Create the output directory , check privileges");
				}
			}

			while (it.hasNext()) {
				String aspectName = it.next();
				String aspectCode = compiledModel
						.getInteractionsAspects().get(aspectName);
				// Paths are built by plain concatenation, so outputLocation must end with a
				// separator. Otherwise "out" gives files such as "outX.aj" beside the folder.
				PrintWriter out = new PrintWriter(new FileWriter(outputLocation
						+ aspectName + ASPECT_EXTENSION));
				out.println(aspectCode);
				out.flush();
				out.close();
			}
			PrintWriter out = new PrintWriter(new FileWriter(outputLocation
					+ METHODS_FILE_NAME + JAVA_EXTENSION));
			String methods = compiledModel.getMUSDMethodsConstants();
			out.println(methods);
			out.flush();
			out.close();

			out = new PrintWriter(new FileWriter(outputLocation
					+ COORDINATOR_NAME + ASPECT_EXTENSION));
			String coordinator = compiledModel.getCoordinator();
			out.println(coordinator);
			out.flush();
			out.close();

		} catch (IOException e) {
			// The first failed write stops all later writes, and files already written remain. The
			// program then ends with status 1.
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * This method delete everything inside 'folder', including sub folders
	 * 
	 * @param folder
	 *            - the folder with '/' or '\' in the end. Everything in this
	 *            folder will be deleted.
	 */
	public static void cleanAll(String folder) {
		File dir;
		if (folder.endsWith("\\"))
			dir = new File(folder.substring(0, folder.length() - 1));
		else
			dir = new File(folder);
		// The folder itself is removed too, not only its contents. writeAll recreates it with
		// mkdirs.
		deleteDir(dir);
	}

	/**
	 * This method delete everything inside this folder and the folder itself
	 * by deleting the files one by one.
	 * 
	 * @param dir
	 *            - the file or folder to delete
	 * @return true if everything was deleted
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// Children are deleted first because File.delete fails on a non-empty directory.
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					// Deletion stops at the first failure, so the remaining siblings and parent
					// folders are left in place.
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}
}
