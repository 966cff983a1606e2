/*
 * Runs an interactive console translator. Given a model directory and a translation type, it loads
 * the translation models once and then reads queries line by line from standard input. Each query
 * is translated by a new TranslationEngine for the ZOHO_SEARCH plugin, and the resulting criteria
 * are printed. For date criteria it also prints every transformed search query held in the plugin
 * filters. Typing exit leaves the loop, empty lines are skipped, and an exception while handling
 * one query prints a message while the loop goes on.
 */
package com.zoho.nlp;

import com.zoho.nlp.translation.TranslationEngine;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.date.DateCriteria;
import com.zoho.nlp.translation.plugin.PluginFilter;
import com.zoho.nlp.translation.plugin.TranslationPlugin;
import com.zoho.nlp.translation.plugin.reports.SearchQuery;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.logging.LogManager;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Console demo that reads queries and prints their translated criteria and search queries.
 */
public class TranslationDateDemo {
    private static String pathToDemoDir = "/demo/";    
    
    public static void main(String[] args) throws ParserConfigurationException, IOException, SAXException, JSONException, CloneNotSupportedException,Exception {        
        PrintStream printStream = System.out;
        // Resetting LogManager removes the configured handlers, so engine logging does not mix
        // into the demo's console output.
        LogManager.getLogManager().reset();
        // With fewer than two arguments, only the usage message is printed.
        if(args.length >= 2) {             
            String currentDir = args[0]; // Path to models and properties
            String translationType = args[1];
            // Text that is not a recognized type yields null, which is passed to translate as is.
            TranslationEngine.TranslationType engineTranslationType = getEngineTranslationType(translationType);
            printStream.println("Loading the models ....... Please wait");
            // Models are loaded once through this static call, before the loop builds any engine.
            TranslationEngine.loadTranslationModels(currentDir);
            Scanner sc= new Scanner(System.in);
            printStream.println("Models Loaded. \n");
            Boolean flag = Boolean.TRUE;
            Boolean queryPrintFlag = Boolean.TRUE;
            while(flag) {  
                // The prompt is shown again only after a query has been processed or has failed,
                // so an empty line is read without printing a new prompt.
                if(queryPrintFlag){
                    printStream.println("\nEnter The Query :");
                    queryPrintFlag = Boolean.FALSE;
                }
                String query = sc.nextLine(); 
                // The match ignores case, so EXIT or Exit also ends the loop.
                if(query.equalsIgnoreCase("exit")){
                    flag = Boolean.FALSE;
                }else if(query.equalsIgnoreCase("")){
                    flag = Boolean.TRUE;
                }else{
                    try {
                        TranslationEngine translationEngine = new TranslationEngine(TranslationPlugin.ZohoPlugin.ZOHO_SEARCH);
                        TranslationQueryDetails queryDetails = translationEngine.translate(query,engineTranslationType, Boolean.TRUE);
                        printStream.println("\n\nOUTPUT : ");
                        printStream.println("--------");
                        StandardCriteria stdCriteria = queryDetails.getCriteria();
                        String queryOutputInStringFormat = stdCriteria.toString();
                        // A null or empty string from toString is reported as a failed
                        // translation.
                        if(queryOutputInStringFormat != null && queryOutputInStringFormat.length()>0){
                            printStream.println(queryOutputInStringFormat);
                        }else{
                            printStream.println("Unable to process the query. Please check the query or report the query to us");
                        }
                        printStream.println("Search Queries");
                        if(stdCriteria instanceof DateCriteria){
                            PluginFilter[] pluginFilters = queryDetails.getPluginFilters();
                            // The array cast needs the runtime array type to be SearchQuery[]. Any
                            // other array type throws ClassCastException, as does a null filter
                            // array with NullPointerException, and the catch below reports either
                            // as a failed query.
                            for (SearchQuery searchQuery : (SearchQuery[]) pluginFilters) {
                                String[] queries = searchQuery.getTransformedQueries();
                                for(String indvQuery : queries) {
                                    printStream.println(indvQuery);
                                }
                            }
                        }
                        queryPrintFlag = Boolean.TRUE;
                    } catch (Exception e) {
                        // Any exception from this query is reported, and the prompt flag is reset
                        // so the next query is prompted for.
                        printStream.println("Unable to process the query. Please check the query or report the query to us");
                        queryPrintFlag = Boolean.TRUE;
                    }
                }    
            }   

        } else {
            printStream.println("Please refer the README.md file to use the RAZ Demo");
        }       
        // System.exit(0) ends the JVM even if other threads are still running.
        System.exit(0); 
    }

    
    
    /**
     * Compares case-sensitively against date, multidate, numeric, string and topbottom; any other
     * text, such as Date, returns null.
     */
    private static TranslationEngine.TranslationType getEngineTranslationType(String translationType) {
        TranslationEngine.TranslationType engineTranslationType = null;
        if (translationType.equals("date")) {
          engineTranslationType = TranslationEngine.TranslationType.DATE_CRITERIA;
        } else if (translationType.equals("multidate")) {
          engineTranslationType = TranslationEngine.TranslationType.MULTI_DATE_CRITERIA;
        } else if (translationType.equals("numeric")) {
          engineTranslationType = TranslationEngine.TranslationType.NUMERIC_CRITERIA;
        } else if (translationType.equals("string")) {
          engineTranslationType = TranslationEngine.TranslationType.STRING_CRITERIA;
        } else if (translationType.equals("topbottom")) {
          engineTranslationType = TranslationEngine.TranslationType.TOP_BOTTOM_CRITERIA;
        }
        return engineTranslationType;
    }
    
}
