package com.zoho.servicelauncher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class would configure the workers depending on the no of cores.
 */
public class ConfigureParallelWorkers {
	
	private static final Logger LOGGER = Logger.getLogger(ConfigureParallelWorkers.class.getName());
	private static final String DB_HOME = System.getProperty("db.home");
	private static final String FILE_LOCATION = DB_HOME + File.separatorChar + "data" + File.separatorChar + "postgresql.conf";
	private static final String MAX_PARALLEL_WORKERS = "max_parallel_workers_per_gather";
	/**
	 * The worker count is capped at this many cores before halving, so the result is at most 8.
	 */
	private static final long MAX_REQUIRED_CORES = 16;
	private static final String EQUALS = "=";
	
	/**
	 * This method calculates the workers based on the MAX_REQUIRED_CORES value and no of cores available in the system.
	 * This would reduce the cores to half.
	 */
	private static long getNumberOfWorkers() throws Exception{
		long cores = Runtime.getRuntime().availableProcessors(); //Current no of cores
		if(cores>MAX_REQUIRED_CORES) {
			cores=MAX_REQUIRED_CORES;
		}
		// Integer division rounds down. One core gives 0 workers, and 6 cores give 3.
		return (cores/2); //Divide by 2
	}

	/**
	 * Postgressql.conf file will have a parameter 'max_parallel_workers_per_gather'.
	 * This method writes the workers count into that parameter, adding it when missing.
	 */
	private static void configureParallelWorkers(Long workers) throws Exception{
		// Writes the result to a temporary file beside the DB home and then replaces the original.
		// Every line containing the key, including commented-out ones, becomes "key=value".
		File tmpFile = new File(DB_HOME+File.separatorChar+".."+File.separatorChar+"temp.tmp"); //Temp File
		File file = new File(FILE_LOCATION); //Existing file
		PrintWriter pw = new PrintWriter(tmpFile);
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		boolean found = false;
		while((line = br.readLine())!=null) {
			if(line.contains(MAX_PARALLEL_WORKERS)) {
				line = MAX_PARALLEL_WORKERS+EQUALS+workers; //Configuring the value. Direclty replacing, bcoz will be going to write to the new file anyway
				found = true;
			}
			pw.println(line);
		}
		if(!found) {
			pw.println(MAX_PARALLEL_WORKERS+EQUALS+workers); //If not found, then configuring it.
		}
		br.close();
		pw.close();
		try {
			// The move replaces postgresql.conf; if it fails, the error is passed to the caller.
			Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static void main(String[] args) {
		try {
			long workers = getNumberOfWorkers();
			configureParallelWorkers(workers);
			LOGGER.log(Level.INFO,"SET PARALLEL WORKERS TO :: "+workers);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Couldn't set parallel workers "+e);
		}
	}

}
