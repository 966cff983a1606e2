/*
 * Regression test for SQL conversion. main lists every file in the inputfiles folder under a fixed
 * root. For each file, queryConvertionTest splits it into semicolon-terminated statements and
 * converts each one with SwisSQLAPI.convert(13). It writes the results under the same name in
 * resultfiles, then runs diff -q against the same name in outputfiles, and the file passes when
 * diff prints nothing.
 */
package com.zoho.swissql.qa;

import com.adventnet.swissqlapi.SwisSQLAPI;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class TestQuery
{
	public static void main(String args[])throws Exception
	{
		String  path = "/home/local/EXAMPLECORP/tester-0002/VW/new/columnardb/qa";
		path = path + "/test/swissql";
		String [] fileList = getFileList(path + "/inputfiles");

		// getFileList returns null when the path is not a directory; an empty folder gives an
		// empty array, so nothing is logged at all.
		if(fileList != null)
		{
			for(int i=0;i<fileList.length;i++)
			{
				log("File name : " + fileList[i]);
				queryConvertionTest(path + "/inputfiles/"+ fileList[i],path + "/outputfiles/"+ fileList[i],path + "/resultfiles/"+ fileList[i]);
			}
		}
		else
		{
			log("No files available for test ......");
		}
	}


	public static String[] getFileList(String folderPath) throws Exception
	{
		String [] fileList = null;
		File folder = new File(folderPath);
		if(folder.isDirectory())
		{ 
			fileList = folder.list();
		}
		return fileList;
	}	

	public static void queryConvertionTest(String inputFile ,String outputFile ,String resultFile)throws Exception 
	{  

		List<String> queryList = new ArrayList<String>();
		FileInputStream fis = null;
		DataInputStream dis = null;

		FileOutputStream fos = null;
		DataOutputStream dos = null;

		log("==================================================================================");

        try
        {
			
		    fis = new  FileInputStream(inputFile);
            dis = new DataInputStream(fis);

				String query = null;
				String temp = "";
				int i = 0;
				// A statement ends only on a line whose last character is ';', and that ';' is
				// dropped before the joined text is stored. Trace: "SELECT a" then "FROM t;" gives
				// " SELECT a FROM t", with a leading space. A ';' followed by trailing spaces does
				// not end a statement, and text after the last terminated statement is never
				// added.
				while((query = dis.readLine()) != null)
				{	
					if(query.contains(";") && (query.lastIndexOf(';') == query.length() - 1))
					{	
						temp = temp +" "+query;
						temp = temp.substring(0,temp.length() - 1);
						queryList.add(temp);
						temp = "";
						log("Case = " + (i++));
						continue;
					}					
					temp = temp.trim() + " "+ query;
				}
		}
		finally
		{
            if(dis!=null) { dis.close(); }
			if (fis!=null) { fis.close(); }
		}
	  
		SwisSQLAPI obj=new SwisSQLAPI();

		try
		{

					// resultFile is overwritten on every run. writeBytes keeps only the low byte
					// of each char, and a separator line follows each converted statement.
					fos = new FileOutputStream(resultFile);
					dos = new DataOutputStream(fos);

					String convQry;		

					for(int i=0;i<queryList.size();i++)
					{       
						 obj.setSQLString(queryList.get(i));
						 convQry = obj.convert(13);
						 dos.writeBytes(convQry +"\n================================================================================================\n");
					}
		}
		finally
		{
			if(dos!=null) { dos.close(); }
			if(fos!=null) { fos.close(); }
		}

	    try
		{
			// diff -q prints one line when the files differ and nothing when they match, so
			// reading only the first line is enough.
			Process process = Runtime.getRuntime().exec(new String[] { "diff", "-q", outputFile, resultFile });
		
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = null;
				if((line = in.readLine()) != null)
				{
					log("file not equal : changes \n" + line);
				}
				else
				{
					log("All cases in this file passed ---");
				}
				log("==================================================================================");
				in.close();
		}
		catch(Exception e)
		{	
		}
	}
	
	/**
	 * Prefixes each message with the current epoch time in milliseconds.
	 */
	public static void log(Object msg)
	  {
		  PrintStream ps = System.out;
		  ps.println(System.currentTimeMillis() + " : " +  msg);
	  }
}
