/*
 * Runs the scalar identifier engine over every column of a CSV file and prints the prediction and
 * timing for each one. It loads the models from a base directory, gets the engine from the
 * factory, and reads the CSV into an ordered map from column name to cell values. It calls
 * findScalarInfo once per column, with the column name as the only name, the TEXT base type and
 * TRUE. It then prints the total time, waits for one input line and exits.
 */
package com.zoho.nlp.scalarIdentifier.demo;

import com.zoho.nlp.scalarIdentifier.ScalarIdentifierEngineFactory;
import com.zoho.nlp.scalarIdentifier.ScalarIdentifierInterface;
import com.zoho.nlp.scalarIdentifier.ScalarIdentifierResources;
import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.LogManager;

public class ScalarIdentifierEngineDemo
{
    public static void main(String[] args)
    {
        // Directory that models are loaded from (nlp.base.dir), and the CSV read below
        // (nlp.scalar.csv); both have to exist on the running machine.
        String currentDir = System.getProperty("nlp.base.dir", "/home/sampleuser/builds/webapp/output/tomcat/webapps/ROOT/WEB-INF");

        PrintStream printStream = System.out;
        // Resetting removes all logging handlers, so the console shows only the println output.
        LogManager.getLogManager().reset();

        try {
            printStream.println("Loading the models ....... Please wait");
            // Models must be loaded before the factory call below hands out an engine.
            ScalarIdentifierResources.loadScalarIdentifierEngineModels(currentDir, false);

            Scanner sc = new Scanner(System.in);
            Boolean flag = true;
            Boolean queryPrintFlag = true;
            ScalarIdentifierInterface scalarIdentifierEngine = ScalarIdentifierEngineFactory.getScalarIdentifierEngine();

            Map<String, List<String>> map = csvToMap(System.getProperty("nlp.scalar.csv", "/home/sampleuser/builds/testdata/csvFiles/GeoTestData.csv"));
                long start = System.currentTimeMillis();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {

                    List<String> value = entry.getValue();

                    long startTime = System.currentTimeMillis();
                    String columnName = entry.getKey();
                    List<String> names = new ArrayList<>();
                    names.add(columnName);

                    // The names array always holds just the one header name.
                    PredictedScalarInfo predictedScalarInfo = scalarIdentifierEngine.findScalarInfo(names.toArray(new String[names.size()]),
                                    value.toArray(new String[value.size()]), ColumnBaseType.TEXT, Boolean.TRUE);
                    long endTime = System.currentTimeMillis();
                    printStream.println("Time taken :"+ (endTime-startTime));
                    printStream.println(predictedScalarInfo.toString());
                }
                long end = System.currentTimeMillis();
                printStream.println("Total Time taken :"+ (end-start));


                // The program blocks until a line is entered and then exits, so the close below
                // runs only after an exception has been printed.
                sc.nextLine();
                System.exit(0);
        }catch (Exception e){
            printStream.println(e.toString());
        }
        printStream.close();

    }
    /**
     * The LinkedHashMap keeps the header order, which the row loop relies on to pair values with
     * columns. Duplicate header names collapse into one key, so header a,b,a with row 1,2,3 gives
     * a=[1], b=[2] and drops 3. A file with no lines makes readLine return null, and the split
     * then throws.
     */
    public static Map<String, List<String>> csvToMap(String fileName) throws FileNotFoundException, IOException {
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        String line;
        line = reader.readLine();
        String[] columns = line.split(",");
        Map<String, List<String>> file = new LinkedHashMap< >();
          for(int i = 0; i < columns.length; i++){
              file.put(columns[i], new ArrayList<>());
          }

        while((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields, so x,, yields three values x, "" and ""
            // instead of one.
            String[] data = line.split(",", -1);
            int i = 0;
            // rows shorter than the header repeat their last value for the remaining columns
            for(Map.Entry<String , List<String>> entry: file.entrySet()){
                entry.getValue().add(data[i]);
                // The index stops at the last value of the row, so values beyond the header count
                // are ignored: row 1,2,3,4 under header a,b gives a=1 and b=2.
                if(i <(data.length-1) ) {
                    i = i+1;
                }
            }
        }
        return file;
    }
}
