/*
 * Runs an interactive console loop that turns typed natural-language questions into RAZ query
 * output. main expects the model directory as the first argument, followed by key/value pairs. It
 * loads the NLP models, registers the demo implementation classes through loadImplementations,
 * then loads translation models from the same directory. getJsonQuery wraps each non-empty line
 * into a JSON request, which a fresh RAZEngine bound to the default database id interprets; the
 * NER spans and the first query are printed. Typing exit ends the loop and the JVM.
 */
package com.zoho.nlp.raz.demo;

import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.raz.engine.RAZEngine;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.translation.TranslationEngine;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;
import java.util.logging.LogManager;

import javax.xml.parsers.ParserConfigurationException;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class RAZDemo {

	private static String pathToDataModelXMLFile =  "datamodel.xml";
	
	/**
	 * Holds the key/value pairs read from the command line after the model directory; a repeated
	 * key keeps the last value given.
	 */
	private static HashMap<String,String> demoProperies = new java.util.HashMap<String,String>();
	private static final String DATAMODEL_PROPERTY_KEY="-datamodel";
	public static void main(String[] args)
			throws ParserConfigurationException, IOException, SAXException, JSONException, CloneNotSupportedException, Exception {
		
		// args[0] is read before the length check, so at least one argument must be supplied.
		String currentDir = args[0];		
		PrintStream printStream = System.out ;
		// Resetting the LogManager removes all configured handlers, so library log output stays
		// off the console while the demo runs.
		LogManager.getLogManager().reset();
		// args[0] is the model directory, followed by key/value property pairs
		if(args.length % 2 == 1) {
			
			if(args.length >1) {
				
				// Stepping by two reads pairs: for args dir -datamodel m.xml, i=1 stores
				// -datamodel mapped to m.xml and i becomes 3, ending the loop.
				for(int i=1;i<args.length;i=i+2) {
					
					String propertyKey=args[i];
					String propertyVal = args[i+1];
					demoProperies.put(propertyKey, propertyVal);
					
				}
				
			}
			
			printStream.println("Loading the models ....... Please wait");
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		nlpResource.loadModels(currentDir);
		
		// Registers implementation class names on the NLPResource from NLPResourceManager after
		// loadModels has run.
		loadImplementations();
		TranslationEngine.loadTranslationModels(currentDir);
			
		Scanner sc=new Scanner(System.in);  
		  Boolean flag = true;
		
				  
		printStream.println("Models Loaded. \n");
		Boolean queryPrintFlag = true;
		while(flag){
			
			// The prompt prints only while queryPrintFlag is set; it is cleared here and set again
			// after each processed query, so blank lines are read without re-prompting.
			if(queryPrintFlag){
				printStream.println("\nEnter The Query :");
				queryPrintFlag = false;
			}
			
			
			sc=new Scanner(System.in);
			 String query = sc.nextLine(); 
			 
			  if(query.equalsIgnoreCase("exit")){
				
				  flag = false;
				 
				  
			  }else if(query.equalsIgnoreCase("")){
				  
				  flag = true;
			  }else{
				  try{
								// Each question gets its own RAZEngine instance, always built with
								// DataModelConstants.DEFAULT_DB_ID.
								RAZEngine razEngine = new RAZEngine(DataModelConstants.DEFAULT_DB_ID);
								razEngine.interpret(getJsonQuery(query), null);
								RAZQueryDetails queryDetails = (RAZQueryDetails) razEngine.getQueryDetails();
					        	
					        	Span[] nerTags = queryDetails.getNERTags();
					        	
					        	printStream.println("\nNER Output : "+Arrays.toString(nerTags));
					        	
								printStream.println("\n\nOUTPUT : ");
								printStream.println("--------");
								String queryOutputInStringFormat = razEngine.toString();
								// The engine's toString serves only as a non-empty check; the
								// printed text is the first entry of getQueries, and any failure
								// there, such as an empty array, falls to the catch below.
								if(queryOutputInStringFormat !=null && queryOutputInStringFormat.length() >0){
									
									 queryOutputInStringFormat = razEngine.getQueries()[0].toString();
									printStream.println(queryOutputInStringFormat);
								}else{
									
									printStream.println("Unable to process the query. Please check the query or report the query to us");	
									
								}
								
								
								queryPrintFlag = true;
				  }catch(Exception e){
					 
					  printStream.println("Unable to process the query. Please check the query or report the query to us");
					  queryPrintFlag = true;
					  
				  }
				  
			  }
			
			
		}
		}
		
		else {
			
			printStream.println("Please refer the README.md file to use the RAZ Demo");
		}
		
		// Exits explicitly so the process ends whether the loop finished or the usage message was
		// shown.
		System.exit(0);
	}
	
		/**
		 * Maps four property keys to implementation class names and passes them to
		 * updateDynamicProp; this local map is separate from demoProperies.
		 */
		public static void loadImplementations(){
			
			HashMap<String,String> demoProperties = new java.util.HashMap<String,String>();
			
			String dataModelImpl = "com.zoho.nlp.raz.demo.DataModelRequestDemoImpl";
			demoProperties.put("NLP_API_CLASS",dataModelImpl);
			
			String scalarImpl = "com.zoho.nlp.scalarIdentifier.ScalarIdentifierEngine";
			demoProperties.put("SCALAR_IDENTIFIER_IMPL_CLASS",scalarImpl);
			
			String interperterAPIClass = "com.zoho.nlp.raz.interpretation.RAZInterpreterAPI";
			demoProperties.put("NLPINTERPRETATION_CLASS", interperterAPIClass);

			String combinationValidatorClass = "com.zoho.nlp.mapper.implementation.CombinationValidatorDefaultImpl";
			demoProperties.put("COMBINATION_VALIDATOR_IMPL", combinationValidatorClass);

			NLPResource nlpResource = NLPResourceManager.getNLPResource();
			
			nlpResource.updateDynamicProp(demoProperties);
		
		}
		
		/**
		 * Builds the request with the whole query as both the eq text and a single token entry
		 * under eqt: for sales by region the result holds eq sales by region and eqt [{tv: sales
		 * by region}].
		 */
		private static String getJsonQuery(String query){    
    		
    		
    		JSONObject jsonObject = new JSONObject();
    		
    		jsonObject.put("eq", query);
    		
    		JSONArray jsonArray = new JSONArray();
    		JSONObject tokenValueJSON = new JSONObject();
    		tokenValueJSON.put("tv", query);
    		jsonArray.put(tokenValueJSON);
    		jsonObject.put("eqt", jsonArray);
    		return jsonObject.toString();
    		
    		
    	}
	
	

}
