/*
 * Reads OpenNLP name-finder and chunker models from file paths, with one static method per model
 * kind. Each method opens a FileInputStream, builds the model from it and closes the stream in a
 * finally block. File and read errors become an NLPException with a model-specific code, which is
 * logged at SEVERE and rethrown. Both methods are static synchronized on this class, so only one
 * model load of either kind runs at a time.
 */
package com.zoho.nlp.translation.model;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.namefind.TokenNameFinderModel;

/**
 * A class for loading the models from the given file paths.
 *
 */
public class ModelLoader {

	private static final Logger LOGGER = Logger.getLogger(ModelLoader.class.getName());

	/**
	 * Loads the NER Models.
	 * 
	 * @param pathToNERModel
	 * @return the loaded NER model
	 * @throws NLPException
	 */
	public static synchronized TokenNameFinderModel loadAndGetNERModel(String pathToNERModel) throws NLPException {
		LOGGER.log(Level.FINER, "ModelLoader - Loading ner model. Path - {0}",pathToNERModel);
		// Kept null until the stream opens, so the finally block can tell whether there is
		// anything to close.
		InputStream modelInStream = null;
		TokenNameFinderModel model = null;
		try {
			modelInStream = new FileInputStream(pathToNERModel);
			model = new TokenNameFinderModel(modelInStream);
		} catch (FileNotFoundException ex) {
			// FileNotFoundException must be caught before its superclass IOException. Both map to
			// NER_MODEL_NOT_LOADED and differ only in the log message.
			NLPException nlpEx = new NLPException(NLPResourceExceptions.NER_MODEL_NOT_LOADED, ex);
			LOGGER.log(Level.SEVERE, "Unable to find probability model. ", nlpEx);
			throw nlpEx;
		} catch (IOException ex) {
			NLPException nlpEx = new NLPException(NLPResourceExceptions.NER_MODEL_NOT_LOADED, ex);
			LOGGER.log(Level.SEVERE, "Error loading token NER model. ", nlpEx);
			throw nlpEx;
		} finally {
			if (modelInStream != null) {
				try {
					modelInStream.close();
				} catch (IOException ex) {
					// A close failure is only logged, not thrown. A model that was already built
					// is still returned, and an exception from the try block is not replaced.
					NLPException nlpEx = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, ex);
					LOGGER.log(Level.SEVERE, "Unable to close InputStream for probability NER model. ", nlpEx);
				}
			}
		}
		LOGGER.log(Level.INFO, "NERModel loaded. Path: {0}", pathToNERModel);
		return model;
	}

	/**
	 * Loads the Chunker Model.
	 * 
	 * @param pathToChunkerModel
	 * @return the loaded chunker model, or null when no path is given
	 * @throws NLPException
	 */
	public static synchronized ChunkerModel loadAndGetChunkerModel(String pathToChunkerModel) throws NLPException {
		LOGGER.log(Level.FINER, "ModelLoader - Loading chunker model. Path - {0}",pathToChunkerModel);
		// With a null path no stream is opened, and the method returns null instead of throwing.
		if (pathToChunkerModel != null) {
			InputStream modelInStream = null;
			ChunkerModel model;
			try {
				modelInStream = new FileInputStream(pathToChunkerModel);
				model = new ChunkerModel(modelInStream);
			} catch (FileNotFoundException ex) {
				NLPException nlpEx = new NLPException(NLPResourceExceptions.CHUNKER_MODEL_NOT_LOADED, ex);
				LOGGER.log(Level.SEVERE, "Unable to load chunker model. ", nlpEx);
				throw nlpEx;
			} catch (IOException ex) {
				NLPException nlpEx = new NLPException(NLPResourceExceptions.CHUNKER_MODEL_NOT_LOADED, ex);
				LOGGER.log(Level.SEVERE, "Error loading Chunking model. ", nlpEx);
				throw nlpEx;
			} finally {
				if (modelInStream != null) {
					try {
						modelInStream.close();
					} catch (IOException ex) {
						NLPException nlpEx = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, ex);
						LOGGER.log(Level.SEVERE, "Unable to close InputStream for Chunker model. ", nlpEx);
					}
				}
			}
			LOGGER.log(Level.INFO, "ChunkerModel loaded. Path: {0}", pathToChunkerModel);
			return model;
		}
		return null;
	}

}
