package com.zoho.nlp.tokenizer;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.translation.model.TranslationModelUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.tokenize.TokenizerModel;

/**
 * 
 * ModelHandler for Tokenizer Model.
 * Loads the model and gets the model when requested
 */
public class TokenizerModelHandler 
{
    /**
     * These are two independent models shared by the whole process. null means not yet loaded,
     * cleared by reloadModels, or loading disabled.
     */
    private static TokenizerModel tokenizerModel = null;
    private static TokenizerModel newTokenizerModel = null;
    private static final Logger LOGGER = Logger.getLogger(TokenizerModelHandler.class.getName());

    /**
     * Method to reset the model and load models on demand
     * @return
     */
    public static Boolean reloadModels()
    {
        // Only the references are cleared. Threads already holding the old model keep using it,
        // and the next getter reloads from the current file properties.
        tokenizerModel = null;
        newTokenizerModel = null;
        LOGGER.log(Level.WARNING, "ModelHandler. Tokenizer Model has been set to null. They will be loaded on demand");
        return true;
    }
    /**
     * Gets the tokenizerModel. Load the files is it is not loaded yet.
     * @return the tokenizerModel
     * @throws com.jalvevia.exception.NLPException
     */
    public static TokenizerModel getTokenizerModel() throws NLPException
    {
        // This check is not synchronized. The synchronized loader checks null again, so threads
        // that miss at the same time read the file only once.
        if(tokenizerModel == null)
        {
            LOGGER.log(Level.WARNING, "Loading tokenizer model. ");
            loadTokenizerModel();
        }
        // Returns null without throwing when loading is disabled in the properties.
        return tokenizerModel;
    }
    /**
     * Gets the newTokenizerModel. Load the files is it is not loaded yet.
     * @return
     * @throws NLPException 
     */
    public static TokenizerModel getNewTokenizerModel() throws NLPException
    {
        if(newTokenizerModel == null)
        {
            LOGGER.log(Level.WARNING, "Loading new tokenizer model. ");
            loadNewTokenizerModel();
        }
        return newTokenizerModel;
    }
    
    /**
     * Method to load tokenizer model in a synchronized way
     * @throws NLPException 
     */
    public static synchronized void loadTokenizerModel() throws NLPException
    {
        if(tokenizerModel == null)
        {
            // The "TOKENIZER_MODEL" properties supply the enabled flag and the file path.
            FileLoaderProperties properties = TranslationModelUtil.getFileLoaderProperties("TOKENIZER_MODEL");
            loadTokenizerModel(properties);
        }        
    }

    /**
     * Method to load the specified tokenizer model if it is not loaded already
     * @param properties
     * @throws NLPException 
     */
    public static synchronized void loadTokenizerModel(FileLoaderProperties properties) throws NLPException
    {
        // When loading is disabled, the model silently stays null.
        if(properties.isLoadingEnabled())
        {
            if(tokenizerModel == null)
            {
                LOGGER.log(Level.INFO, "Loading tokenizer model. ");
                tokenizerModel = loadAndGetTokenizerModel(properties.getFilePath());
            }
        }        
    }
    /**
     * Method to load newTokenizerModel in a synchronized way
     * @throws NLPException 
     */
    public static synchronized void loadNewTokenizerModel() throws NLPException
    {
        if(newTokenizerModel == null)
        {
            // The "NEW_TOKENIZER_MODEL" properties are read independently of "TOKENIZER_MODEL".
            FileLoaderProperties properties = TranslationModelUtil.getFileLoaderProperties("NEW_TOKENIZER_MODEL");
            loadNewTokenizerModel(properties);
        }        
    }

    /**
     * Methods to load the newTokenizerModel
     * @param properties
     * @throws NLPException 
     */
    public static synchronized void loadNewTokenizerModel(FileLoaderProperties properties) throws NLPException
    {
        if(properties.isLoadingEnabled())
        {
            if(newTokenizerModel == null)
            {
                LOGGER.log(Level.INFO, "Loading new tokenizer model. ");
                newTokenizerModel = loadAndGetTokenizerModel(properties.getFilePath());
            }
        }        
    }
    /**
     * method to load the tokenizer model
     * loads opennlp library's TokenizerModel passing the path to tokenizer model as argument.
     * @param pathToTokenizerModel
     * @throws NLPException 
     */
    public static TokenizerModel loadAndGetTokenizerModel(String pathToTokenizerModel) throws NLPException
    {
        LOGGER.log(Level.FINER, "ModelLoader - Loading tokenizer model. Path - " + pathToTokenizerModel);
        InputStream modelInStream = null; 
        TokenizerModel model = null;
        // Both a missing file and a read failure become NLPException TOKENIZER_MODEL_NOT_LOADED,
        // which the tokenizers catch to fall back to whitespace splitting.
        try
        {
            modelInStream = new FileInputStream(pathToTokenizerModel);
            model = new TokenizerModel(modelInStream);

        }
        catch(FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so this handler must stay ahead
            // of the IOException one.
            NLPException nlpEx = new NLPException(NLPResourceExceptions.TOKENIZER_MODEL_NOT_LOADED,ex);
            LOGGER.log(Level.SEVERE, "Unable to find probability model. ", nlpEx);
            throw nlpEx;
        }
        catch (IOException ex)
        {
            NLPException nlpEx = new NLPException(NLPResourceExceptions.TOKENIZER_MODEL_NOT_LOADED,ex);
            LOGGER.log(Level.SEVERE, "Error loading tokenizer model. ", nlpEx);
            throw nlpEx;
        }
        finally
        {
            if(modelInStream!=null)
            {
                try
                {
                    // A failed close is only logged. The model was already read, so it is still
                    // returned.
                    modelInStream.close();
                }
                catch(IOException ex)
                {
                    NLPException nlpEx = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION,ex);
                    LOGGER.log(Level.SEVERE, "Unable to close InputStream for tokenizer model. ", nlpEx);
                }                
            }
        }
        LOGGER.log(Level.INFO, "TokenizerModel Loaded. Path: "+ pathToTokenizerModel);
        return model;
    }
}
