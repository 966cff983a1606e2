/*
 * Static helpers for the configuration file updater: preparing directories, copying, deleting,
 * reading and writing whole files, building a bracketed timestamp, replacing every occurrence of a
 * substring, and collecting the element children of a DOM node. No fields are shared, so each
 * public method can be called on its own in any order. The private padding helpers exist only to
 * format the timestamp's time fields.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfUtils {
    private ConfUtils() {}
        
    /** 
     * This api ensures that all the parent directories in the given
     * path exists. It will create the whole heirarchy <B>if</B> needed.
     * @param fileArg The file for which we need to ensure the parent directories
     */

    public static boolean createParentDirsIfNeeded( File fileArg)
    {
        File parentFile = fileArg.getParentFile();
        if(parentFile == null) {
            // No parent directory is named in the path, so there is
            // nothing to create.
            return true;
        } else if(parentFile.exists()) {
            // the parent dir. exists. Nothing to do
            return true;
        } else {
            // create the parent dir's
            // if the creation is successful, then it is all ok.
            // otherwise, the parent dir's don't exist and cannot be
            // created. Report error
            return parentFile.mkdirs();
        }
    }

   
    /**
     * Copies the source byte for byte over the destination, creating or truncating it. A missing
     * source surfaces as FileNotFoundException from the input stream.
     */
    public static void copyFile(String sourceFileArg, String destinationFileArg) throws FileNotFoundException,IOException
    {
        FileInputStream sourceFis = null;
        FileOutputStream destinationFos = null;
        File destinationFile = new File(destinationFileArg);

        try
        {
            try
            {
                // Compare the canonical paths so that the same file
                // given by different path strings is detected
                
                sourceFileArg = (new File(sourceFileArg)).getCanonicalPath();
                destinationFileArg = destinationFile.getCanonicalPath();
            }
            catch(IOException ioe) 
            {
                // take the absolute path 
                sourceFileArg = (new File(sourceFileArg)).getAbsolutePath();
                destinationFileArg = destinationFile.getAbsolutePath();
            }
            // Returning here matters: opening a FileOutputStream on the source itself would
            // truncate it to zero bytes before anything was read.
            if(sourceFileArg.equals(destinationFileArg))
            {
                return;
            }
            sourceFis = new FileInputStream(sourceFileArg);
            destinationFos = new FileOutputStream(destinationFileArg);

            int read = 0;
            byte[] arr = new byte[1024];

            // read returns how many bytes it filled, up to 1024, and -1 at end of stream; writing
            // only the first 'read' bytes keeps a short last block from adding leftover bytes.
            while ((read = sourceFis.read(arr)) != -1){
                destinationFos.write(arr, 0, read);
            }
        }
        finally
        {
            // Close failures are printed, not thrown, so they never replace an exception raised by
            // the copy itself.
            try
            {
                if(sourceFis!=null)
                {
                    sourceFis.close();
                }
                if(destinationFos!=null)
                {
                    destinationFos.close();
                }
            }
            catch (IOException ie)
            {
                ie.printStackTrace();
            }
        }
    }
    
    /**
     * Deletes sourceFile only when destinationFile exists; otherwise nothing happens. The result
     * of delete is ignored, and this body raises neither declared exception.
     */
    public static void deleteFile(String sourceFile,  String destinationFile) throws FileNotFoundException,IOException{
    	if(new File(destinationFile).exists()){
    		File sFile = new File(sourceFile);
    		sFile.delete();
    	}
    }
    
    /**
     * Sizes one array from the file length at open time and decodes it with the platform default
     * charset. The length is cast to int, so the file must fit in an int-sized array; readFully
     * throws EOFException if fewer bytes remain.
     */
    public static String getContentsAsString(String fileNameArg) throws IOException
    {
        RandomAccessFile rda = null;
        try
        {
            rda = new RandomAccessFile(fileNameArg, "r");
            byte[] bt = new byte[(int)rda.length()];
            rda.readFully(bt);

            return new String(bt);
        }
        finally
        {
            if(rda != null)
            {
                try
                {
                    rda.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Creates or overwrites the file with the text plus a line separator added by println. Only
     * opening errors propagate, because PrintWriter records write errors instead of throwing them.
     */
    public static void generateFile(String sourceFileNameArg, String initialSourceArg) throws IOException
    {
        PrintWriter out = null;
        boolean returnValue = true;
        // Open the file for writing
        FileWriter fout = new FileWriter(sourceFileNameArg);
        out = new PrintWriter(fout);
        out.println(initialSourceArg);
        out.close();

    }
    
	/**
	 * Produces ' [D/M/YYYY:HH:MM:SS:mmm]  ' with one leading and two trailing spaces. Date fields
	 * are unpadded; time fields are padded, so 9 h 7 min 3 s 45 ms becomes '09:07:03:045'.
	 */
	public static String getTimeStamp() {
		Calendar curr_calendar = Calendar.getInstance();
		String time_stamp = null;

		String date_str = curr_calendar.get(Calendar.DATE)+"/"+curr_calendar.get(Calendar.MONTH)+"/"+curr_calendar.get(Calendar.YEAR);

		int hour       = curr_calendar.get(Calendar.HOUR_OF_DAY);
		String hour_str   = add0(hour);

		int minute       = curr_calendar.get(Calendar.MINUTE);
		String minute_str   = add0(minute);

		int second       = curr_calendar.get(Calendar.SECOND);
		String second_str   = add0(second);
		
		int millisecond       = curr_calendar.get(Calendar.MILLISECOND);
		String millisecond_str   = add00(millisecond);

		time_stamp = " ["+date_str +":"+hour_str +":"+minute_str+":"+second_str+":"+millisecond_str+"] ";

		return time_stamp + " ";
	}

    
    /**
     * Pads to two digits: 7 becomes '07', while 12 is returned as is.
     */
    private static String add0(int n)
    {
        if(n < 10)
        {
            return "0" + n;
        }
        else
        {
            return "" + n;
        }
    }

    /**
     * Adds filling zero's for milliseconds.
     *
     */
    private static String add00( int n)
    {
        // Pads to three digits: 7 becomes '007', 45 becomes '045', 450 stays '450'.
        if(n < 10)
        {
            return "00" + n;
        }
        else if(n < 100)
        {
            return "0" + n;
        }
        else
        {
            return "" + n;
        }
    }
    
    /**
     * Maps a zero-based month index, as Calendar.MONTH yields, to a three-letter English name; an
     * index outside 0 to 11 gives null.
     */
    private static String getMonth(int month)
    {
        String month_str = null;

        switch(month)
        {
            case 0:
                month_str = "Jan";
                break;
            case 1:
                month_str = "Feb";
                break;
            case 2:
                month_str = "Mar";
                break;
            case 3:
                month_str = "Apr";
                break;
            case 4:
                month_str = "May";
                break;
            case 5:
                month_str = "Jun";
                break;
            case 6:
                month_str = "Jul";
                break;
            case 7:
                month_str = "Aug";
                break;
            case 8:
                month_str = "Sep";
                break;
            case 9:
                month_str = "Oct";
                break;
            case 10:
                month_str = "Nov";
                break;
            case 11:
                month_str = "Dec";
                break;
        }
        return month_str;
    }
    
    
    
    
    /**
   * This method replaces the given pattern with the given string
   *
   */
    public static  String replaceStringBySpecifiedString(String origString,String patternArg,String insertStringArg )
        {
        // from is the scan position and starts at 0, so the prefix append below adds nothing.
        int from = 0;
        int to = 0;

        int step = patternArg.length();

        // for a single char, we will use char based function.

        int patternChar = 0;

        if (step == 1)
            {
            patternChar = patternArg.charAt(0);
            }

        // A pattern longer than the string cannot match, so the input returns unchanged; an empty
        // pattern also returns it unchanged, which avoids an endless loop of zero-width matches.
        if ((from < 0) || (from > origString.length()-step)) return origString;
        if (step == 0) return origString;

        StringBuffer processedString = new StringBuffer(origString.length());
        if (from > 0) processedString.append(origString.substring(0,from));

        // Each pass copies text up to the next match, appends the replacement and resumes after
        // the match, so matches never overlap. Example: 'ab' to 'Z' in 'xabyab' yields 'xZyZ'.
        while (true)
            {
            if (step == 1)
                {
                to = origString.indexOf(patternChar,from);
                }
            else
                {
                to = origString.indexOf(patternArg,from);
                }
            if (to < 0)
                {
                processedString.append(origString.substring(from));
                return processedString.toString();
                }
            else
                {
                processedString.append(origString.substring(from,to));
                processedString.append(insertStringArg);
                from = to+step;
                }

            }

        }
    
    /**
	 * Gets all the element child nodes of a parent node.
	 * 
	 * @param parentNode the parent node 
	 * @return a vector of all element children of the parent node
	 */
	public static Vector getChildNodes(Node parentNode){
		Vector childNodesVec = new Vector();	
		
		NodeList nodeList = parentNode.getChildNodes();
		int length = nodeList.getLength();
		
		for(int i=0; i< length; i++){
			Node node = nodeList.item(i);		
			// Only direct element children are kept, in document order; text, comments and
			// grandchildren are skipped.
			switch( node.getNodeType() )
			 {
				case Node.ELEMENT_NODE:
					Element childNode = (Element)node;
					childNodesVec.addElement(childNode);
					break;
			 }
		}
		return childNodesVec;
	}
}
