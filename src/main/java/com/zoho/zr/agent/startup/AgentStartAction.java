/*
 * Startup helper, run with one argument, that writes either the driver classpath or the heap size
 * to a text file in the working directory for a caller to read. Construction prepares state first:
 * it restores conf/drivers.json from drivers_temp.json when only the temp copy exists, and it
 * seeds conf/heapMemory.conf with HEAPMEMORY=1024 if that file is absent. main then reads args[0]
 * and runs getClassPath or getHeapMemory, and both of these end in writeDataToTempFile. Failures
 * are logged rather than thrown, so a failed run leaves no output file instead of stopping with an
 * error.
 */
package com.zoho.zr.agent.startup;

import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class  AgentStartAction {

    final static  Logger LOGGER = Logger.getLogger(AgentStartAction.class.getName());

    private static final String FILEPATH = "."+File.separator+"conf"+File.separator+"drivers.json";
    private static final String TEMPFILEPATH = "."+File.separator+"conf"+File.separator+"drivers_temp.json";
    private static final String HEAPMEMORYPATH = "."+File.separator+"conf"+File.separator+"heapMemory.conf";

    private static final File DRIVERSFILE = new File(FILEPATH);

    private static final String CLASSPATH = "classpath";
    private static final String HEAPMEMORY = "HEAPMEMORY";
    private static final String GETCLASSLIST = "getClasslist";
    private static final String GETHEAPMEMORY = "getHeapMemory";


    public AgentStartAction() {
        File file = new File(FILEPATH);
        File tempFile = new File(TEMPFILEPATH);

        // The temp copy is promoted only when drivers.json is absent; an existing drivers.json is
        // kept and the temp file stays where it is.
        if(!file.exists()){
            if(tempFile.exists()){
                tempFile.renameTo(file);
                tempFile.delete();
            }
        }
        try{
            createHeapMemoryFile();
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while creating heap memory file :: {0}", e.getMessage());
        }

    }

    /**
     * Writes the requested startup value to a text file in the agent home.
     *
     * @param args args[0] is the action, either "getClasslist" or "getHeapMemory"
     */
    
    public static void main(String[] args) {
        
        // An action other than the two known names does nothing beyond the constructor's setup;
        // with no argument at all, args[0] throws ArrayIndexOutOfBoundsException.
        String action = args[0];
        AgentStartAction agentStartAction = new AgentStartAction();
        if(action.equals(GETCLASSLIST)){
            agentStartAction.getClassPath();
        }
        else if(action.equals(GETHEAPMEMORY)){
            agentStartAction.getHeapMemory();
        }

    
    }


    private void createHeapMemoryFile() throws Exception{
        File file = new File(HEAPMEMORYPATH);
        // An existing heapMemory.conf is never overwritten, so a value set there survives later
        // starts.
        if(!file.exists()){
            file.createNewFile();

            try{
                Properties prop = new Properties();
                prop.setProperty(HEAPMEMORY, "1024");
                com.calvodex.eum.util.Util.updatePropertyFile(HEAPMEMORYPATH, prop);
            }
            catch (Exception ex){
                // The exception reaches the constructor, which logs it and carries on.
                throw ex;
            }
        }

    }

    private void getClassPath(){
        try{
            StringBuilder finalClassList = new StringBuilder();

            JSONParser parser = new JSONParser();

            JSONObject data = (JSONObject)parser.parse(new FileReader(DRIVERSFILE));
            JSONArray classList = (JSONArray)data.get(CLASSPATH);
            // A colon follows each entry, so ["a.jar","b.jar"] becomes "a.jar:b.jar:" with a
            // trailing separator.
            for(Object cls: classList){
                finalClassList.append(cls).append(":");
            }

            writeDataToTempFile(String.valueOf(finalClassList), new StringBuilder().append(".").append(File.separator).append(CLASSPATH).append(".txt").toString());

        }
        catch (IOException | ParseException e){
            LOGGER.log(Level.SEVERE, "Error Occured while getting classpath :: {0}", e.getMessage());
        }
    }


    private void getHeapMemory(){
        try (FileInputStream propConfig = new FileInputStream(HEAPMEMORYPATH);){
            Properties propertiesConfig = new Properties();
            propertiesConfig.load(propConfig);

            // Falls back to 1024 when the key is missing, so ./HEAPMEMORY.txt then holds 1024
            // followed by a line break.
            writeDataToTempFile(propertiesConfig.getProperty(HEAPMEMORY, "1024"), new StringBuilder().append(".").append(File.separator).append(HEAPMEMORY).append(".txt").toString());

        }
        catch (IOException e){
            LOGGER.log(Level.SEVERE, "Error occured while getting heap memory :: {0}", e.getMessage());
        }
    }

    private void writeDataToTempFile(String value, String filePath){
        File file = new File(filePath);
        // Any previous output is removed first, and println adds the platform line separator after
        // the value.
        if(file.exists()){
            file.delete();
        }

        try(PrintWriter out = new PrintWriter(file)){
            out.println(value);
        }
        catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Error occured while writing classpath or heap size to file :: {0}", ex.getMessage());
        }
    }
}
