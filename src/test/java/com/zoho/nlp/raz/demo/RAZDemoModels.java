package com.zoho.nlp.raz.demo;

import com.zoho.nlp.training.TrainNLPModels;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support of the RAZ demos: makes the OpenNLP models the RAZ settings name (target/models)
 * with the project's trainer from conf/trainingdata, and runs a demo as its own java process,
 * typing one line at a time once the demo asks for it.
 */
final class RAZDemoModels {

	/**
	 * Passed after the conf dir, the models dir and the trainer types class name.
	 */
	static final String[] TRAINER_TYPES = { "trainingdata/zreports/tokenization/trainingparams/old_tokenizer/",
			"trainingdata/zreports/tokenization/trainingparams/new_tokenizer/",
			"trainingdata/zreports/General/ner/trainingparams/unbiased/",
			"trainingdata/zreports/General/chunker/trainingparams/explicit/", "trainingdata/zreports/General/pos/",
			"trainingdata/translation/DateCriteria/ner/", "trainingdata/translation/DateCriteria/chunker/",
			"trainingdata/translation/DateDetector/", "trainingdata/autosuggest/creamy/", "trainingdata/autosuggest/noncreamy/",
			"trainingdata/translation/TopBottomCriteria/ner/", "trainingdata/translation/TopBottomCriteria/chunker/" };

	private RAZDemoModels() {
	}

	/**
	 * Synchronized so tests in one JVM do not train into target/models at the same time.
	 */
	static synchronized void train() throws Exception {
		File modelsDir = new File("target/models");
		// Training is skipped when these five files exist. The other models are taken to be there
		// with them.
		if (new File(modelsDir, "raz_general_ner.bin").exists() && new File(modelsDir, "raz_new_tokenizer.bin").exists()
				&& new File(modelsDir, "en-autosuggest-noncreamy.bin").exists() && new File(modelsDir, "date_detector.bin").exists()
				&& new File(modelsDir, "topbottom_criteria_chunker.bin").exists()) {
			return;
		}
		modelsDir.mkdirs();
		List<String> args = new ArrayList<>(Arrays.asList(new File("conf").getAbsolutePath(), modelsDir.getAbsolutePath(),
				"com.zoho.nlp.raz.training.resources.RAZTrainerTypes"));
		args.addAll(Arrays.asList(TRAINER_TYPES));
		TrainNLPModels.main(args.toArray(new String[0]));
	}

	/**
	 * Starts the main class with the given system properties and arguments; each line is typed
	 * after the demo has printed the prompt as often as the line's position asks (line i after
	 * the (i+1)-th prompt). Returns everything the demo printed.
	 */
	static String run(String mainClass, String prompt, List<String> sysProps, List<String> args, String... lines) throws Exception {
		List<String> command = new ArrayList<>();
		// The demo runs on the same java and class path as the tests, so it sees the test classes
		// and the same models.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(sysProps);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		command.addAll(args);
		// Error output is merged in, so it counts toward prompts and is part of the returned text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// StringBuffer because the reader thread appends while this thread counts prompts.
		StringBuffer output = new StringBuffer();
		// Reading all the time keeps the demo from blocking on a full output pipe.
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				output.append(e);
			}
		});
		reader.start();
		// Closing the writer closes the demo's input, so a demo reading past the last line sees
		// end of input.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8))) {
			for (int i = 0; i < lines.length; i++) {
				// Each line waits up to 120 seconds. When that runs out, or the demo has exited,
				// the line is written anyway.
				long deadline = System.currentTimeMillis() + 120_000;
				while (count(output.toString(), prompt) <= i && process.isAlive() && System.currentTimeMillis() < deadline) {
					Thread.sleep(100);
				}
				writer.write(lines[i]);
				writer.newLine();
				writer.flush();
			}
		}
		// A demo still running after 120 seconds is killed. What it printed so far is still
		// returned.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		// Waits for the last output to be read, but no more than 10 seconds.
		reader.join(10_000);
		return output.toString();
	}

	private static int count(String text, String part) {
		int count = 0;
		// The next search starts after the match, so matches never overlap: "aa" is found once in
		// "aaa".
		for (int index = text.indexOf(part); index >= 0; index = text.indexOf(part, index + part.length())) {
			count++;
		}
		return count;
	}
}
