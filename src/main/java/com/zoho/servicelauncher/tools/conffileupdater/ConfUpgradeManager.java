/*
 * Applies configuration-file upgrades described in an XML file (ConfFileChanges.xml by default)
 * and can roll them back. Construction parses the file, keeps the root's element children in
 * shared static state, and drops those whose compatible_version names no installed service pack,
 * feature pack or build version. checkForVersion then picks the patch version that names the
 * backup directory. updateConfChanges loads each node's AbstractConfChanges subclass by
 * reflection, runs it, notifies registered listeners before and after, and records it for revert.
 * If the exception handler asks to stop, recorded changes are reverted from backup, and patch
 * history is kept in InstalledPatches.xml under conf/backup/PatchInfo.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/***
 *
 *
 *  XML DataBase file name - "ConfFileChanges.xml"
 *
 *  This class will parse the XML DB and get the XML node for each File which needs to be changed.
 *  For each file path, if a class name has specified, then check the class is subtype for the
 *  AbstractConfChanges class, and perform the respective task specified in the class.
 *
 *
 */
public class ConfUpgradeManager
{
	
 // Logger for this ConfUpgradeManager.
 public static Logger logger = Logger.getLogger( ConfUpgradeManager.class.getName() );
    
 //ConfExceptionHandler distributes all the Exception handling to other classes
 private static ConfExceptionHandler exceptionHandler = null;
    
 // reading data from the XML
 private XMLDataReader xmlDataReader = null;
    
 // vector will hold the root childNodes from ConfFileChanges.xml
 private static Vector childNodes = null;
    
 // Holds the product conf home. if this is ate, then the xml would be AS_Home/conf directory
 private static  String productConfHome = null;
    
 //This is product home directory
 private static  String productHome = null;
    
 //This is backup directory for revert
 private static String backUpDirectory = null;
 
 /**
  * Set only by setBackUpDirectory; when true, a stopped update reverts from backUpDirectory
  * instead of walking the version history.
  */
 private static boolean isBackUpDirChanged = false;
 
 //EventListenerList object for holding the various listeners.
 private EventListenerList listenerList  = new EventListenerList();
    
 // this is the most important events for the current operation
 private ConfChangeEvent confChangeEvent = null;
 
 /**
  * Filled by getFilesAndDirectories with every regular file found under a backup directory;
  * checkForVersion creates it before the walk, which adds to it without creating it.
  */
 private Vector filesPresent = null;
 /**
  * Directories found by the same walk, each parent added before its contents; deleteDirectories
  * removes them from the end so children go first.
  */
 private Vector directoryPresent = null;
 
 /**
  * Default XML name used by the one-argument constructor, and in the log message when a DOM
  * document is null.
  */
 private String fileName = "ConfFileChanges.xml";
    
 //count of the root child Nodes. this is modified later
 private static int nodeCount = 0;
 
 /**
  * Patch version that names the backup subdirectory conf/backup/<version>; set by checkForVersion
  * or by the patchversion property passed to updateConfChanges, and null until one of them runs.
  */
 private String version = null;
 /**
  * When true, parse errors are rethrown as RuntimeException by throwParseException; when false
  * they are only logged and parse returns null.
  */
 public static boolean throwException = false;
 
 /**
  * Directory for the stdout/stderr log files; only intializeLogService assigns it, and
  * getOutputStream and getErrorStream build their file paths from it.
  */
 private String logDirPath = null;
 
 // PrintStream to do log operations
 private static PrintStream psout = null;
 /**
  * Like psout, records a stream already installed; intializeLogService replaces System.err only
  * while this is null.
  */
 private static PrintStream pserr = null;
    
 // holds which nodes have been updated
 private Vector listOfUpdatedNodes = new Vector();
 
 //Hashtable of classes vs respective confNode
 private Hashtable classesVsConfNode = new Hashtable();
 
    /**
     * Leaves all state unset; initParameters must be called before updating or reverting, since
     * both read childNodes and the home paths.
     */
    public ConfUpgradeManager()
    {
        
    }
    
    /**
     * Creates a new instance of ConfUpgradeManager with XMLFilePath.
     */
    public ConfUpgradeManager( String xmlFilePath )
    {
        
        // The XML is looked up as <xmlFilePath>/ConfFileChanges.xml. When it is missing only a log
        // entry is written, and the static state keeps whatever an earlier instance set.
        File confFile = new File( xmlFilePath + File.separator + fileName );
        if( confFile.exists() )
        {
            xmlDataReader = new XMLDataReader( confFile.toString(),false );
            // parse returns null on failure unless throwException makes it throw; the root then
            // goes to init, which reads home_directory from it.
            Element root_node = parse( confFile );
			init( root_node );
        }
        else
        {   
           logger.log( Level.ALL, confFile.toString() + " does not exist" );
        }
		
    }

    /**
     * Creates a new instance of ConfUpgradeManager with XMLFilePath and fileName.
     */
    public ConfUpgradeManager( String xmlFilePath,String fileName)
    {
        
        // Same as the one-argument constructor, except that the XML file name comes from the
        // caller.
        File confFile = new File( xmlFilePath + File.separator + fileName );
        if( confFile.exists() )
        {
            xmlDataReader = new XMLDataReader( confFile.toString(),false );
            Element root_node = parse( confFile );
			init( root_node );
        }
        else
        {
           logger.log( Level.ALL, confFile.toString() + " does not exist" );
        }
		
    }
	
	/**
     * Creates a new instance of ConfUpgradeManager with DOM Object
     */
    public ConfUpgradeManager( Document xmlDocument )
    {
        
        // The document is used as given, without the external-entity settings that parse applies
        // to files.
        if( xmlDocument != null )
        {
            xmlDataReader = new XMLDataReader( xmlDocument );
            Element root_node = xmlDocument.getDocumentElement();
			init( root_node );
        }
        else
        {
           logger.log( Level.ALL, fileName + " doesn't exist" );
        }
		
    }
	
	// Gets the rootNode and returns the necessary variables from it.
	private void init( Element root_node )
	{
	    // The root's home_directory attribute serves as both the conf home and the product home;
	    // per DOM, a missing attribute yields an empty string.
	    String home = root_node.getAttribute("home_directory");
	    init( root_node, home, home );
	}

	// Same as init( Element ), with the homes given by the caller.
	private void init( Element root_node, String confHome, String home )
	{
	    // Order matters: productHome is assigned before doCompatablityCheck, which queries
	    // installed versions under it, and nodeCount is taken only after incompatible nodes are
	    // removed. Example: five children with one incompatible leave nodeCount at 4.
	    childNodes = getChildNodes( root_node );
            productConfHome = confHome;
            productHome = home;
			
			doCompatablityCheck( childNodes ); // checking compatibility of this Tool against what are the version installed.
			
			// Each init installs a new default handler, so a handler passed to setExceptionHandler
			// before construction or initParameters is replaced; set it afterwards.
			exceptionHandler = new ConfExceptionHandlerImpl(); //Default handler
			
            nodeCount = childNodes.size();
            
            setExceptionHandler( exceptionHandler );
			
	}
	
	/**
	 * Builds the list of installed versions and removes, in place, each child whose non-empty
	 * compatible_version names none of them; children without the attribute are kept. The Vector
	 * is the shared static one, so the removal is also seen through getRootChildNodes.
	 */
	private void doCompatablityCheck( Vector childNodes )
	{
	    Vector ver = new Vector();
	    
	    String[] versionsInstalled = UpdateManager.getAllServicePackVersions(productHome);
	    
	    //Hack to get build version
	    UpdateManagerUtil.setHomeDirectory(productHome);
	    String bVersion = UpdateManager.getProductVersion("conf");
	    
	    // A null array from the service pack query is treated as none installed; feature packs
	    // below are handled the same way.
	    if(versionsInstalled != null)
	    {
			for(int i=0; i< versionsInstalled.length; i++)
			{
			    ver.addElement(versionsInstalled[i]);
			}
	    }
	    
		String[] fpVersionsInstalled = UpdateManager.getAllFeaturePackVersions(productHome);
		
		if( fpVersionsInstalled != null ) {
			for( int i = 0; i < fpVersionsInstalled.length; i++ ) {
				ver.add( fpVersionsInstalled[ i ] );
			}
		}
	    
	    // Unless that fixed service pack version is already listed, the build version fetched
	    // above is also treated as installed.
	    if(!ver.contains("AdventNet_Web_NMS-4.0-SP-2.0"))
			ver.addElement(bVersion);
	    
	    for( int j =0; j < childNodes.size(); j++ )
	    {
			Node node = (Node) childNodes.elementAt( j );
			String compatible_version = ( (Element) node ).getAttribute( "compatible_version" );
			boolean isPresent = false;
			
			if( compatible_version != null && ! compatible_version.equals( "" ) )
			{
			    isPresent = matchTheVersion( ver, compatible_version );

				if( ! isPresent )
				{
					// removeElement drops the first element equal to node and shifts later ones
					// left; j-- makes the next pass check the element that moved into slot j.
					// Example: removing slot 2 of 5 moves the old slot 3 into slot 2, which is
					// checked next.
					childNodes.removeElement( node );
					j--;
				}
			}
	    }
		
	}
 
	/**
	 * Splits the comma-separated list and reports whether any token exactly equals an installed
	 * version. Tokens are not trimmed, so 'A, B' yields ' B'. Example: 'SP1,SP2' against installed
	 * [SP2] returns true on the second token.
	 */
	private boolean matchTheVersion( Vector ver, String compatible_version)
	{
		StringTokenizer versionTokens = new StringTokenizer(compatible_version,",");
	    
	    while(versionTokens.hasMoreTokens()){
			String compVersion = versionTokens.nextToken();
			if(ver.contains(compVersion)) return true;
	    }
	    return false;
	}
 
    
    /**
     * Initialise some parameters for the ConfUpgradeManager class
     * product_home is AS_HOME directory
     * product_conf_home is AS_home/conf directory
     * xmlFilePath is the - ConfFileChanges.xml  location
     */
    public void initParameters( String product_home, String product_conf_home,String xmlFilePath,String filename )
    {
        
        // The XML is resolved as <xmlFilePath>/<filename>; when it is absent only a log entry is
        // written and no state changes.
        File confFile = new File( xmlFilePath + File.separator + filename );
        if( confFile.exists() )
        {
		    
            xmlDataReader = new XMLDataReader( confFile.toString(),false );
            Element root_node = parse( confFile );
			
			init( root_node, product_conf_home, product_home );
			
            // The given homes are used by init, including for the compatibility check.
            productConfHome = product_conf_home;
            productHome = product_home;
            
        }
        else
        {    
           logger.log( Level.ALL, confFile.toString() + " doesn't exist" );
        }
            
    }   
    
   /**
   * Creates the log files directory and creates log files and set outputStreams to Standard Stream
   * @return void.
   */
    private void intializeLogService()
    {
		
		// Logs go to <productConfHome>/configlogs, created with parents if absent. Each standard
		// stream is redirected only while its static field is null, so streams supplied through
		// setOutputStream or setErrorStream are kept.
		logDirPath =  productConfHome + File.separator + "configlogs" ; 
		
		File logDir = new File( logDirPath );
		if( ! logDir.exists() )
		    logDir.mkdirs();
		
		if ( psout == null ) 
		{ 
		    psout = getOutputStream();
		    System.setOut( psout );
		}
		
		if ( pserr == null )
		{ 
		    pserr = getErrorStream();
		    System.setErr( pserr );
		}
    }   
    
   /**
   * Creates the Print Stream.
   * @return PrintStream.
   */
    public PrintStream getOutputStream() 
    {
		
		FileOutputStream fileOutStream = null;
		
		try
		{
		    
		    // The file name carries the build number, as stdout_<BUILDNUMBER>.txt, and is opened
		    // in append mode, so runs of the same build share one file.
		    String spVersion = getCurrentVersionFromPatchInfo();
		    fileOutStream = new FileOutputStream( logDirPath + File.separator + "stdout_" + spVersion + ".txt",true );
		    PrintStream printStream = new PrintStream( fileOutStream ) 
					{
						// Only println(String) is overridden to put ConfUtils.getTimeStamp() in
						// front of the line; the other print and println overloads are not
						// overridden here.
						public void println( String x )
						{
							print( ConfUtils.getTimeStamp() );
							super.println( x );
			}
		    };  
		    return printStream;
		}
		catch( Exception e )
		{
			logger.log( Level.ALL, "Could not create log files" );
			// On failure the partly opened file stream is closed and null is returned, so callers
			// must be ready for a null PrintStream.
			if( fileOutStream != null )
			{
				try
				{
					fileOutStream.close();
				}
				catch( IOException ioe )
				{
					ioe.printStackTrace();
				}
			}
			return null;
		}
	}
    
   /**
   * Creates the Print Stream.
   * @return PrintStream.
   */
	public PrintStream getErrorStream() 
	{
		FileOutputStream errStream = null;
		
		try
		{
		    String spVersion = getCurrentVersionFromPatchInfo();
		    // Mirrors getOutputStream for stderr_<BUILDNUMBER>.txt, also appended to and stamped
		    // only through println(String).
		    errStream = new FileOutputStream( logDirPath + File.separator + "stderr_" + spVersion + ".txt",true );
		    PrintStream printStream = new PrintStream( errStream ) 
					{
						public void println( String x ) 
						{
							print( ConfUtils.getTimeStamp() );
							super.println( x );
				}

		    };
		    return printStream;
		}
		catch( Exception e )
		{
			logger.log( Level.ALL, "Could not create log files" );
			if( errStream != null )
			{
				try
				{
				    errStream.close();
				}
				catch( IOException ioe )
				{
				    ioe.printStackTrace();
				}
			}
			return null;
		}
	}
	
	
   /**
    * Adds the ConfUpgradeEventListener to this object
    * @param ConfUpgradeEventListener - event subscriber
	* @return void.
	*/
	public void addConfUpgradeEventListener( ConfUpgradeEventListener l )
    {
		// Listeners are keyed by ConfUpgradeEventListener.class; EventListenerList keeps
		// duplicates, so a listener added twice is notified twice per event.
		listenerList.add( ConfUpgradeEventListener.class , l );
    }

    /**
	 * Removes the ConfUpgradeEventListener from this object
	 * if it is already present
     * @param ConfUpgradeEventListener - event subscriber
	 * @return void.
	 */	
    public void removConfUpgradeEventListener( ConfUpgradeEventListener l )
    {
		// Removes one matching registration; a listener that was never added is ignored.
		if( listenerList != null )
		    listenerList.remove( ConfUpgradeEventListener.class , l );
		
    }
    
	/**
	 * This methdo distributes the event across its listeners
     * @param - confNode node
	 * @return void.
	 */	
    private void fireStartProcessEvent( ConfNode node )
    {
		// getListenerList returns pairs [type, listener, type, listener, ...]; stepping down from
		// length-2 by 2 visits each pair, newest registration first. Example: two listeners give
		// an array of length 4, checked at indexes 2 then 0.
		Object[] listeners = listenerList.getListenerList();
		
		for( int i = listeners.length-2; i>= 0; i -= 2 )
		{
			if( listeners[ i ] == ConfUpgradeEventListener.class )
			{
				// A new event is built for each listener; the field keeps only the last one.
				confChangeEvent  = new ConfChangeEvent( node );
				( ( ConfUpgradeEventListener ) listeners[ i + 1 ] ).processStarted( confChangeEvent );
			}
		}
    }

	/**
	 * Method is used by subscribers to know how many nodes is to be updated.
     * This will return the count of the child node in the XML DB
	 * @return int - node Count.
	 */	
    public static int getNodeCount()
    {
		// Reflects the last value assigned: the filtered child count after init, then the size of
		// the Vector passed to updateConfChanges.
		return nodeCount;
    }
    
	/**
	 * This methdo distributes the event across its listeners
     * @param - confNode node
	 * @param - process_result result of the process.
	 */	
    protected void fireEndProcessEvent( ConfNode node, boolean process_result )
    {
		// Same traversal as fireStartProcessEvent, but calls processEnd with the boolean returned
		// by updateChanges.
		Object[] listeners = listenerList.getListenerList();
		
		for( int i = listeners.length-2; i>= 0; i -= 2 )
		{
			if( listeners[ i ] == ConfUpgradeEventListener.class )
			{
				confChangeEvent  = new ConfChangeEvent( node, process_result );
				( ( ConfUpgradeEventListener ) listeners[ i + 1 ] ).processEnd( confChangeEvent );
			}
		}
    }
    
    // this is basicliy updates the Configuration changes the the given XMLFilePath as in the constructor
    // This is basically calling the  updateConfChanges( childNodes ) with the childNodes.
	
	/**
     * Updates the configuration changes for all the root child nodes.
     * @return boolean - true if the update completed.
     */	
    public boolean updateConfChanges()
    {
        // Uses the shared, compatibility-filtered childNodes, so construction or initParameters
        // must have run; checkForVersion has to run first as well so that version names the backup
        // directory.
        return updateConfChanges( childNodes );
    
    }
    
    public boolean updateConfChanges( Properties p )
    {
        // The Properties may carry patchversion, which overrides the version chosen by
        // checkForVersion.
        return updateConfChanges( childNodes, p );
    
    }    
    
    public boolean updateConfChanges( Vector nodes_tobe_updated )
    {
        return updateConfChanges( nodes_tobe_updated,null );
    }
    
    /**
     * Set by getConfChangesObject from the node's path attribute and read shortly after in
     * updateConfChanges to build the logged file path; it holds the value from the most recently
     * loaded node.
     */
    public String path =null;
    public boolean updateConfChanges( Vector nodes_tobe_updated, Properties p )
    {
		// Without properties the version set by checkForVersion is used.
		if( p != null )
			version = p.getProperty("patchversion");
        try
        {
           
            ConfNode confNode = null;
            // Overwrites the static count with the size of this run's list, so getNodeCount
            // follows what is being processed.
            nodeCount = nodes_tobe_updated.size();
            // Return code from the exception handler: 1 stops the loop and triggers the revert
            // below; any other value lets the loop go on.
            int doUpdate =0;
			String previous_patchVersion="BaseVersion";
			String configFile = null;
			String node_name = null;
			String fullPath=null;
                        File backupDir =null;
            for( int i =0; i < nodeCount; i++ )
            {
				try
				{
					Node node = ( Node ) nodes_tobe_updated.elementAt( i );
					if( node.getNodeType() == Node.ELEMENT_NODE )
					{
					    node_name = ( ( Element ) node ).getAttribute( "name" );
					    // Nodes with a blank or missing name are logged and skipped without
					    // calling the exception handler.
					    if( node_name != null && ! node_name.trim().equals( "" ) )
					    {
  							AbstractConfChanges obj = getConfChangesObject( (Element )node );
							// A null object (class missing, not a subtype, or not instantiable)
							// skips the node, leaving only the log entry written by
							// getConfChangesObject.
							if( obj != null )
							{
								// The backup directory is created before updateChanges runs, so it
								// already exists when passed to it.
								checkBackupDir();
								confNode = createConfNode( ( Element ) node );
								
								File productConfHomeDir = new File( productConfHome );
								File productHomeDir = new File( productHome );
				
                                                                // Same choice as checkBackupDir:
                                                                // conf/backup/<version> under the conf home, unless
                                                                // setBackUpDirectory supplied a path.
                                                                if( backUpDirectory == null )
								   backupDir = new File ( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + version );
								else
								   backupDir = new File ( backUpDirectory);
								
								configFile = confNode.getName();
								
							   
							    //throw the event stating that the perfermon will started
							    fireStartProcessEvent( confNode );
								Map<String, String> bakPath = new HashMap<String, String>();
								// The node's bakpath attribute gets the version appended before
								// the change runs; for example bakpath 'conf/x_' with version
								// 'SP1' becomes 'conf/x_SP1'.
								String bakPathValue = confNode.getAttribute("bakpath") + version;
								bakPath.put( "bakpath" , bakPathValue);
								confNode.setAttribute(bakPath);
								boolean result = obj.updateChanges( confNode, productConfHomeDir, productHomeDir, backupDir );
								
								// Recorded only after updateChanges returns, whatever its result,
								// so the revert paths can walk these in reverse and look up each
								// ConfNode. A node whose update threw is not recorded.
								listOfUpdatedNodes.add(obj);
								classesVsConfNode.put(obj, confNode);
								
							    //throw the event stating that the perfermon is completed with the givne results
								fireEndProcessEvent( confNode, result ); //only Success or failure will be send
								
								// The path attribute shapes only the logged location: empty gives
								// the bare file name, '.' puts the file directly under the conf
								// home, anything else names a subdirectory of it.
								if( path == null || path.length() == 0 )
								{
									fullPath = configFile;
								}
								else if(path.equals("."))
								{
									fullPath = productConfHomeDir.getCanonicalPath() + File.separator + configFile;
								}
								else
								{
									fullPath = productConfHomeDir.getCanonicalPath() + File.separator + path + File.separator + configFile;
								}
								
								if( result )
									logger.log( Level.ALL, " Configuration Updated in  " + fullPath );
								else
									logger.log( Level.ALL, " Configuration  Not Updated in  " + fullPath );
							}
					    }
					    else
					    {
							logger.log( Level.ALL, "Error in ConfFileChanges.xml, attribute node name may be missing" );
					    }
                    } 
				}
				catch( Exception ex )
				{
					// When the failure happens before createConfNode, confNode still holds the
					// previous node's value or null, and that is what the handler receives.
					logger.log( Level.ALL, "Exception thrown while update the file :: " + node_name );
					doUpdate = exceptionHandler.handleException( ex, confNode );//the Exception handling is done by the user.
					if ( doUpdate == 1 )
					    break;
                }
				
           }
		   
				// After the loop the history is updated: if the recorded current version differs
				// from the build number, the build number becomes current and this run's version
				// is appended to installedversions and becomes the revert target; otherwise the
				// target is the last installed version.
				if(!checkWhetherPatchIsUpdated())
				{
					previous_patchVersion = version;
					writeInstalledPatchesXML(getCurrentVersionFromPatchInfo(), version);
				}
				else
				{
					previous_patchVersion = getPreviousVersionFromInstalledPatchesXML();
				}

				// A stop request reverts everything: with a custom backup directory the recorded
				// changes are reverted from it directly, otherwise revertConfChanges(String)
				// undoes every version from the target onward. Either way the method returns
				// false.
				if( doUpdate == 1 )//Checking the Fail over attribute.
				{
					try
					{
						logger.log(Level.ALL," -----------------------------------------------------------------------------------");
						logger.log(Level.ALL," All the configuration changes will be reverted to the previous version " + previous_patchVersion );
						logger.log(Level.ALL," -----------------------------------------------------------------------------------");
						if(isBackUpDirChanged)
						{
						   revertConfChanges(new File(backUpDirectory));
						   return false;
						}					
	                    revertConfChanges(previous_patchVersion);
						return false;
					}
					catch(IOException ioe)
					{
						logger.log(Level.ALL,"Reversion Process Failed");
						logger.log(Level.ALL,ioe.getMessage());
						return false;
					}
				} 
				if( doUpdate != 1 )
				{
					// Runs only when the loop was not stopped, so SP.txt survives a reverted
					// update.
					postUpdationProcess();
				}
		   
           return true; 
        }
        catch( Exception e )
        {
                // Failures outside the per-node catch, such as in the patch history step, print a
                // stack trace and make the method return false.
                e.printStackTrace();
        }

        return false;
    
    }
	
	private void checkBackupDir()
	{
	    File backupDir = null;
	    // Creates the chosen backup directory with parents; an existing one is reused, so all
	    // nodes of a run share it.
	    if( backUpDirectory == null )
	        backupDir = new File ( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + version );
	    else
		    backupDir = new File ( backUpDirectory);
		    
	    if( ! backupDir.exists() )//if backup for this version is not yet prepared
		    backupDir.mkdirs();
	}
	
	private void postUpdationProcess()
	{
		logger.log( Level.ALL, " Setting up your environment ");
		// The base here is productHome, not the conf home: <productHome>/conf/SP.txt is deleted
		// when present.
		File f = new File( productHome + File.separator + "conf" + File.separator + "SP.txt");
		if( f.exists() )
			f.delete();
	}
    
    /**
    * Creates the ConfNode with given element.
    * @return confNode.
    */
    public static ConfNode createConfNode( Element xmlnode )
    {
        // Each call wraps the element in a new ConfNode, so the revert paths that rebuild nodes
        // get objects separate from those stored in classesVsConfNode.
        return new ConfNode( xmlnode );
    }
	
	/**
    * Writes values to the InstalledPatches.xml for the 1st time and it updates currentversion with latest version and 
	* installedversions with properties "," separated if already exists and value is not empty
    * @return 
    */
	private void writeInstalledPatchesXML(String currentversion, String previousversion)
	{
	    // Both files sit in <productConfHome>/conf/backup/PatchInfo. If InstalledPatches.xml is
	    // absent it is created only when PatchInfo.xml exists; with neither, nothing is written.
	    File f = new File ( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + "PatchInfo" + File.separator + "InstalledPatches.xml" );
	    File patchInfoFile = new File ( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + "PatchInfo" + File.separator + "PatchInfo.xml");
	    if( f.exists() )
        {
			XMLDataReader reader = new XMLDataReader(f.toString(),false);
			XMLNode root = reader.getRootNode();
			Vector v = root.getChildNodes();
			int vecSize = v.size();
			for(int i=0;i< vecSize;i++)
			{
				XMLNode node = (XMLNode)v.elementAt(i);
				// Property nodes are told apart by the attribute they carry: currentversion is
				// replaced, installedversions is appended to.
				if(node.getAttribute("currentversion")!= null)
				{
					node.setAttribute("currentversion",currentversion);
				}
				else if(node.getAttribute("installedversions")!= null)
				{
					String versions = node.getAttribute("installedversions").toString();
					// A blank list takes the previous version as it is; otherwise it is added
					// after a comma unless it is blank. Example: 'BaseVersion' plus '101' gives
					// 'BaseVersion,101', and an empty previousversion leaves the list unchanged.
					if(versions.trim().equals(""))
						versions = previousversion;
					else if(!previousversion.trim().equals(""))
						versions = versions + "," + previousversion;
					node.setAttribute("installedversions",versions);
				}
			}
			XMLDataWriter xmlWriter = new XMLDataWriter( f.toString(), root );
        }
		else if(patchInfoFile.exists())
		{
			// New history file: root INSTALLED_PATCHES with one property holding currentversion
			// and one holding installedversions; node type 1 is the DOM element type.
			XMLNode root = new XMLNode();
			
			root.setNodeName("INSTALLED_PATCHES");
			root.setNodeType( ( short ) 1);
			
			XMLNode node1 = new XMLNode();
			node1.setNodeName("property");
			node1.setNodeType( ( short ) 1);
			node1.setAttribute("currentversion",currentversion);
			root.addChildNode(node1);
			
			XMLNode node2 = new XMLNode();
			node2.setNodeName("property");
			node2.setNodeType( ( short ) 1);
			node2.setAttribute("installedversions",previousversion);
		    
			root.addChildNode(node2);
			XMLDataWriter xmlWriter = new XMLDataWriter( f.toString(), root );
		}
	}
	
	private void getFilesAndDirectories(File f)
	{
	    // Walks recursively, collecting regular files into filesPresent and subdirectories into
	    // directoryPresent, each directory before its contents; any directory named PatchInfo and
	    // everything below it is skipped. f must be an existing directory.
	    File[] file = f.listFiles();
	    
	    for( int i = 0; i< file.length ; i++ )
	    {
			if( file[i].isFile() )
			{
				filesPresent.add(file[i]);
			}
			else if(file[i].isDirectory())
			{
			    logger.log( Level.ALL, "This is a directory" );
				if(!file[i].getName().equals("PatchInfo"))
				{
					directoryPresent.add(file[i]);
					getFilesAndDirectories(file[i]);
				}
			}
		}    
            
	}
	
	public void checkForVersion()
	{
	    // With no BaseVersion directory this is a first run: the directory is created, version
	    // becomes BaseVersion, and empty directories found under conf/backup, apart from
	    // BaseVersion and the PatchInfo tree, are removed.
	    File f1 =  new File ( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + "BaseVersion" );
	    filesPresent = new Vector();
	    directoryPresent = new Vector();
		if( ! f1.isDirectory() )
	    {
			f1.mkdirs();
			File f2 = new File ( productConfHome + File.separator + "conf" + File.separator + "backup" );
			getFilesAndDirectories(f2); 
			version = "BaseVersion";
			writeInstalledPatchesXML("BaseVersion","");
			deleteDirectories();
	    }
	    else
	    {
			getFilesAndDirectories(f1);
			// A BaseVersion directory holding files means a base backup exists, so the version
			// comes from InstalledPatches.xml.
			if(filesPresent.size() > 0)//if there are files inside backUp Dir
			{
				// If the build number is not yet recorded as current, the recorded current version
				// is used; if it is, the last installed version is used. Example:
				// installedversions 'BaseVersion,101' yields '101', and with no comma lastIndexOf
				// gives -1 so the whole string is taken.
				if(!checkWhetherPatchIsUpdated())
				{
					version = getVersionFromInstalledPatchesXML("currentversion");
				}
				else
				{
					String installedVersions = getVersionFromInstalledPatchesXML("installedversions");
					version = installedVersions.substring(installedVersions.lastIndexOf(",")+1);
				}
			}
			else if(filesPresent.size() == 0)//if there are no files inside backUp Dir
			{
				// An empty BaseVersion directory is treated like a first run, except that no
				// directories are removed.
				version = "BaseVersion";
				writeInstalledPatchesXML("BaseVersion","");
			}
	    }
	}
	
    /**
     * Returns the document root, or null when parsing fails and throwException is false. SAX
     * errors and any other Throwable go through throwParseException, while configuration and I/O
     * errors are only logged.
     */
    private Element parse( File xmlfile )
    {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or external DTDs
		try
		{
			// Each feature turns off loading of external entities or DTDs; if the parser rejects
			// one, that is logged, the remaining features in this block are not set, and parsing
			// still proceeds.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		}
		catch( ParserConfigurationException featureEx )
		{
			logger.log( Level.ALL, "Could not restrict external entities : " + featureEx.getMessage() );
		}
		Document xmlDocArg = null;
		Element rootNode = null;
		try
		{
		    DocumentBuilder docBuilder = factory.newDocumentBuilder();    
		    xmlDocArg = docBuilder.parse( xmlfile );
		    rootNode = xmlDocArg.getDocumentElement();
		}
		catch( SAXParseException err )
		{
			StringBuffer errBuff = new StringBuffer();
			errBuff.append( "Error occurred while parsing the uri " );
			errBuff.append( err.getSystemId() );
			errBuff.append( ", at line " + err.getLineNumber() );
			errBuff.append( "\n   " + err.getMessage() );
			throwParseException( errBuff.toString() );
		}
		catch( SAXException e )
		{
			// A wrapped exception, when present, supplies the message instead of the SAXException
			// itself.
			Exception x = e.getException();
			if ( x == null )
					x = e;
			throwParseException( x.getMessage() );
		}
		catch( ParserConfigurationException pcEx )
		{
			logger.log( Level.ALL," Exception occured while parsing the " +  xmlfile + " file" );
		}
		catch( IOException ie )
		{
			logger.log( Level.ALL,"IO Exception " );
		}
		catch( Throwable t )
		{
			throwParseException( t.getMessage() );
		}
		return rootNode;
    }

    private void throwParseException( String message )
    {
		// Always logs; it throws only when throwException is true, logging the message a second
		// time before doing so.
		logger.log( Level.ALL, message );
		
		if( throwException )
		{
			logger.log( Level.ALL, message );
			throw new RuntimeException( message );
		}
    }

	// This method will return all the child Nodes in the document.
	// Only the Element Nodes will be added.
    private Vector getChildNodes( Node parentNode ) 
    {
        // Only direct element children are kept, so text, whitespace and comments between tags are
        // skipped.
        Vector childNodesVec = new Vector();
        NodeList nodeList = parentNode.getChildNodes() ;   
        int length = nodeList.getLength() ;
        
        for( int i = 0 ; i < length ; i++ ) 
        {
            Node node = nodeList.item( i ) ;
            if( node.getNodeType() == Node.ELEMENT_NODE ) 
            {
                Element childNode = ( Element ) node ;
                childNodesVec.addElement( childNode ) ;
            }
        }
        return childNodesVec ;
    } // end of getChildNodes
    
    // this will return the root childNodes which has to be updated.
    public static Vector getRootChildNodes() 
    {
        // Returns the shared Vector itself, so changes made by callers affect later updates and
        // reverts.
        return childNodes ;
    }
    
    
    // returns the  root childNodes size.
    public static int getChildCount()
    {
        // Requires a loaded XML, since childNodes stays null until init runs.
        return childNodes.size();
    }
    
    // returns the object if the xmlnode is subtype of abstractConfChanges or its child classes.
    private AbstractConfChanges getConfChangesObject( Element node )
    {
        // Reads classname, loads it with Class.forName and stores the node's path attribute in the
        // shared path field. Every pass reads the same node, so the first pass decides the result:
        // an instance made with the no-argument constructor when the class is assignable to
        // AbstractConfChanges, otherwise null, which is also returned when childNodes is empty.
        // Missing or non-instantiable classes are logged and give null.
        try
        {
            for( int i = 0 ; i < childNodes.size() ; i++ )
            {
                String className = node.getAttribute("classname");
            
                Class cl = Class.forName( className );
                        path = node.getAttribute("path");
                        
                Class confChangesObj = Class.forName("com.zoho.servicelauncher.tools.conffileupdater.AbstractConfChanges");
                        
                if( confChangesObj.isAssignableFrom( cl ) )
                {
                    return (AbstractConfChanges)cl.newInstance();
                }
            }
            return null;
        }
        catch( IllegalAccessException illegalAccess )
        {
                logger.log(Level.ALL,"Error while instantiate class - "+illegalAccess.getMessage());
                return null;
        }
        catch( InstantiationException couldNotInstantiate )
        {
                logger.log(Level.ALL,"Error : Could not instantiate class - "+couldNotInstantiate.getMessage());
                return null;
        }
        catch( ClassNotFoundException classNotFound )
        {
                logger.log(Level.ALL,"Error : Class not found - "+classNotFound.getMessage());
                return null;
        }
        
        
    }

	private boolean checkWhetherPatchIsUpdated()
	{
		// True when InstalledPatches.xml already names the current build number as currentversion.
		// Both values are trimmed, and a missing history file gives an empty string.
		String currentVersionOfTool = getVersionFromInstalledPatchesXML("currentversion");
		String currentVersionFromPatchInfo = getCurrentVersionFromPatchInfo();
		
		if(currentVersionOfTool.trim().equals(currentVersionFromPatchInfo.trim()))
			return true;
		else
			return false;
	}
	
	/**
	 * Undoes changes from one backup directory. If this instance recorded updates, they are
	 * reverted newest first with their stored ConfNodes; otherwise every element child is
	 * instantiated again and reverted in document order. A failure on one node is logged and the
	 * rest continue.
	 */
	public void revertConfChanges(File backupDirObj) 
	{

		File productConfHomeDir = new File( productConfHome );
		File productHomeDir = new File( productHome );
		
		if(listOfUpdatedNodes.size() != 0)
		{
		    for( int k = listOfUpdatedNodes.size()-1; k >=0; k-- )
		    {
				AbstractConfChanges obj = (AbstractConfChanges)listOfUpdatedNodes.elementAt(k);
				ConfNode confNode = (ConfNode)classesVsConfNode.get(obj);
				try
				{
				    obj.revertChanges( confNode, productConfHomeDir, productHomeDir, backupDirObj );
				}
				catch( Exception  ex )
				{
				   logger.log( Level.ALL, " Error occurred while revert  : " + confNode.getName() );
				}
 			} 
		}
		else
		{
		    int nodeCount = childNodes.size();
			for(int j=0; j < nodeCount; j++)
			{
				Node node = ( Node ) childNodes.elementAt( j );
				if( node.getNodeType() == Node.ELEMENT_NODE )
				{
					ConfNode confNode = createConfNode( ( Element ) node );
					AbstractConfChanges obj = getConfChangesObject( (Element )node );
					
					if( obj == null ){
						
						logger.log( Level.ALL, " Class could not instantiated " + obj );
					}
					else
					{
						try
						{
							obj.revertChanges( confNode, productConfHomeDir, productHomeDir, backupDirObj );
						}			
						catch( Exception  ex )
						{
							logger.log( Level.ALL, " Error occurred while revert  : " + confNode.getName() );
						}
					}
					
				}
			}
		}
	}
	
	public void revertConfChanges( String sp_version ) throws Exception {
		revertConfChanges(sp_version, null);
	}

    public void revertConfChanges( String sp_version, Properties p ) throws Exception
	{
		// Collects the versions from sp_version onward, and getVersionsInstalledAfterThis has
		// already cut them from installedversions before any revert runs.
		Vector v = getVersionsInstalledAfterThis(sp_version);
		File productConfHomeDir = new File( productConfHome );
		File productHomeDir = new File( productHome );
        String msg = "Configuration changes are reverted successfully.";
		boolean result =true;
		File bkpDir = null;
        
		// Nothing to revert in the history and nothing updated in this run is reported as an
		// error.
		if( v.size() == 0 && listOfUpdatedNodes.size() == 0){
			logger.log( Level.ALL, " Please enter a valid version for revert.");
			throw new Exception("Enter valid version for revert ");
		}

		// When the version is not in the history but this run changed files, those changes are
		// reverted from the BaseVersion backup; the loop below then does nothing.
		if( v.size() == 0 && listOfUpdatedNodes.size() != 0 ){
			String cur_version = "BaseVersion";
			bkpDir = new File( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + cur_version );
				for( int k = listOfUpdatedNodes.size()-1; k >=0; k-- )
			{
			    AbstractConfChanges obj = (AbstractConfChanges)listOfUpdatedNodes.elementAt(k);
			    ConfNode confNode = (ConfNode)classesVsConfNode.get(obj);
				try{
				    obj.revertChanges( confNode, productConfHomeDir, productHomeDir, bkpDir );
				}
				catch( Exception  ex )
				{
				   logger.log( Level.ALL, " Error occurred while revert  : " + confNode.getName() );
				}
			}
		}
		
		// Reverts newest first. Example: history 'BaseVersion,101,102' reverted to '101' yields
		// [101,102], so 102 is reverted before 101, each from conf/backup/<version>.
		for( int i =v.size()-1; i >=0; i-- )
		{
			String cur_version = v.elementAt(i).toString();
		
			bkpDir = new File( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + cur_version );
			// A missing backup directory ends the whole method, so older versions are not reverted
			// and currentversion is not rewritten.
			if( ! bkpDir.exists() )
			{
			    return;
			}
			
			if(listOfUpdatedNodes.size() != 0)
			{
			    for( int k = listOfUpdatedNodes.size()-1; k >=0; k-- )
			    {
					AbstractConfChanges obj = (AbstractConfChanges)listOfUpdatedNodes.elementAt(k);
					ConfNode confNode = (ConfNode)classesVsConfNode.get(obj);
					try
					{
					    obj.revertChanges( confNode, productConfHomeDir, productHomeDir, bkpDir );
					}
					catch( Exception  ex )
					{
					   logger.log( Level.ALL, " Error occurred while revert  : " + confNode.getName() );
					}
				} 
			}
			else
			{
			    int nodeCount = childNodes.size();
			    for(int j=0; j < nodeCount; j++)
			    {
				Node node = ( Node ) childNodes.elementAt( j );
				if( node.getNodeType() == Node.ELEMENT_NODE )
				{
				    ConfNode confNode = createConfNode( ( Element ) node );
				    AbstractConfChanges obj = getConfChangesObject( (Element )node );
					
				    if( obj == null ){
						
						logger.log( Level.ALL, " Class could not instantiated " + obj );
					}
				    else
				    {
						try{
						    obj.revertChanges( confNode, productConfHomeDir, productHomeDir, bkpDir );
						}
						catch( Exception  ex )
						{
							logger.log( Level.ALL, " Error occurred while revert  : " + confNode.getName() );
						}
					}
					
				}
			    }
			}
			
			// A backup tree still holding any file is kept as <version>_old; an empty tree is
			// deleted.
			boolean containsFile = isDirectoryContainsAnyFile(bkpDir);
			if(containsFile){
				File oldBkpDir = new File(productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + cur_version + "_old");
				bkpDir.renameTo(oldBkpDir);
			} else {
				deleteFilesInDirectoryRecurse(bkpDir.toString());
			}
			
		}
		
		// With a non-empty list, sp_version becomes currentversion; the blank second argument
		// leaves installedversions as trimmed above.
		if(v.size()!=0)
		   writeInstalledPatchesXML(sp_version,"");
    }
	
	private boolean isDirectoryContainsAnyFile(File directory)
	{
		// Searches depth-first and returns true at the first entry that is not a directory;
		// directory must be an existing directory.
		File[] fileArr = directory.listFiles();
		int count = fileArr.length;
		
		for (int i=0;i<count;i++){
			File file = fileArr[i];
			if(! file.isDirectory()){
				return true;
			} else {
				if(isDirectoryContainsAnyFile(file))
					return true;
			}
		}
		
		return false;
	}

    private void copyFromBackUp(String underWhichDir,String fromWhichDir)
    {
	  // Moves each collected file from under fromWhichDir to the same relative path under
	  // underWhichDir, then removes the walked directories. Example:
	  // /h/conf/backup/BaseVersion/conf/a.xml with fromWhichDir 'BaseVersion' and underWhichDir
	  // '/h' gives s1 '/conf' and target /h/conf/a.xml. The relative part starts after the first
	  // occurrence of fromWhichDir in the path.
	  for(int i =0; i < filesPresent.size(); i++ )
	  {
	      File oldFile = (File)filesPresent.elementAt(i);
		  
		  String path = oldFile.getPath();
		  String file = path.substring( path.lastIndexOf(File.separator)+1 ); 
		  String s1 = path.substring( path.indexOf(fromWhichDir) + fromWhichDir.length(),path.lastIndexOf(File.separator) );
		  
		  File newDir = new File( underWhichDir + s1 );
		  if( ! newDir.isDirectory() )
			newDir.mkdirs();
		  
		  File newFile = new File( newDir.toString() + File.separator + file );
		  NarUtils.copyFile(oldFile,newFile);
		  logger.log( Level.ALL, newFile.toString() + " Restored from Backup " );
		  // The backup copy is deleted after copying, so each file is restored only once.
		  oldFile.delete();
	  }
	  deleteDirectories();
    }
    
    private void deleteDirectories()
    {
		//Base Version Must Exists
	    for(int i = directoryPresent.size()-1; i>=0; i--)
	    {
			// Walking from the end deletes children before their parents, which matters because
			// File.delete removes only empty directories.
			File dir = (File)directoryPresent.elementAt(i);
			if(!dir.getPath().endsWith("BaseVersion"))
				dir.delete();
	    }
            
    }
    
    
    private Vector getVersionsInstalledAfterThis(String ver)
    {
		// Finds ver in installedversions by substring search, returns it with every later comma
		// token, and cuts them from the attribute along with the comma before them. Example:
		// 'BaseVersion,101,102' and '101' give [101,102] and leave 'BaseVersion'; a match at index
		// 0 empties the attribute. The tree goes back to XMLDataWriter even when ver is absent,
		// but not when the list is blank.
		Vector versionsList = new Vector();
		File f = new File( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + "PatchInfo" + File.separator + "InstalledPatches.xml" );
		if( f.exists() )
        {
			XMLDataReader reader = new XMLDataReader(f.toString(),false);
			XMLNode root = reader.getRootNode();
			Vector v = root.getChildNodes();
			for(int i=0;i<v.size();i++)
			{
				XMLNode node = (XMLNode)v.elementAt(i);
				if(node.getAttribute("installedversions")!= null)
				{
					String versions = node.getAttribute("installedversions").toString();
					if(versions.trim().equals(""))
						return versionsList;
					int index = versions.indexOf(ver);
					if(index != -1)
					{
						String reqVersions = versions.substring(index);
						StringTokenizer tok = new StringTokenizer(reqVersions,",");
						while(tok.hasMoreTokens())
						{
							String str = tok.nextToken();
							versionsList.add(str);
						}
						if(index == 0)
							node.setAttribute("installedversions","");
						else
							node.setAttribute("installedversions",versions.substring(0,index - 1));
					}
					
				}
			}
			XMLDataWriter xmlWriter = new XMLDataWriter( f.toString(), root );
        } 
		
		return versionsList;
    }
	
	
	public String getVersionFromInstalledPatchesXML(String s)
	{
		// Returns the value from the first property carrying attribute s, or an empty string when
		// the file or the attribute is missing.
		File f = new File( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + "PatchInfo" + File.separator + "InstalledPatches.xml" );
		if(f.exists())
        {
			XMLDataReader reader = new XMLDataReader(f.toString(),false);
			XMLNode root = reader.getRootNode();
			Vector v = root.getChildNodes();
			for(int i=0;i<v.size();i++)
			{
				XMLNode node = (XMLNode)v.elementAt(i);
				if(node.getAttribute(s)!= null)
				{
					return node.getAttribute(s).toString();
				}
			}
		}
		return "";
	}
	
	public String getPreviousVersionFromInstalledPatchesXML()
	{
		// Returns the last comma token of installedversions, the most recently appended version;
		// empty when the list or the file is missing. Example: 'BaseVersion,101' gives '101'.
		File f = new File( productConfHome + File.separator + "conf" + File.separator + "backup" + File.separator + "PatchInfo" + File.separator + "InstalledPatches.xml" );
		if(f.exists())
        {
			XMLDataReader reader = new XMLDataReader(f.toString(),false);
			XMLNode root = reader.getRootNode();
			Vector v = root.getChildNodes();
			for(int i=0;i<v.size();i++)
			{
				XMLNode node = (XMLNode)v.elementAt(i);
				if(node.getAttribute("installedversions") != null)
				{
					String value_str = node.getAttribute("installedversions").toString();
					StringTokenizer tok = new StringTokenizer(value_str,",");
					String str = "";
					while(tok.hasMoreTokens())
					{
						str = tok.nextToken();
					}
					return str;
				}
			}
		}
		return "";
	}
	
	public static String getCurrentVersionFromPatchInfo()
	{
		// Reads BUILDNUMBER from <productConfHome>/conf/build_info.properties; a load failure
		// prints a stack trace and, like a missing key, yields null.
		File f = new File( productConfHome + File.separator + "conf" + File.separator + "build_info.properties" );
		Properties buildProps = new Properties();
		
		try
		{
			buildProps.load( new FileInputStream( f ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return buildProps.getProperty( "BUILDNUMBER" );
	}
    
    public static String getProductConfHome()
    {
        return productConfHome ;
    }
    
    public static String getProductHome()
    {
        return productHome ;
    }
    
    public static void  setProductConfHome(String path)
    {
        productConfHome = path;
    }

	public static void  setBackUpDirectory(String backUpPath)
    {
		// The flag is not reset anywhere in this class, so later updates in the same JVM use this
		// directory both for backups and for the revert after a stop.
		isBackUpDirChanged = true;
		backUpDirectory = backUpPath;
    }
    
    public static void setProductHome(String path)
    {
        productHome = path ;
    }
    
    // setting the ConfExceptionHandler, 
    // this is used by subscribers has to handle the Exception happended.
    // this may be to hanlde, that either they have to rollback the conf changes or continue the changes.
    public static void  setExceptionHandler( ConfExceptionHandler exceptionHandlerArg )
    {
		exceptionHandler = exceptionHandlerArg;
    }
    
    //This method sets the outputStream for this class
    public static void setOutputStream( PrintStream outStream )
    {
		psout = outStream;
		// Replaces System.out for the whole JVM and records the stream, so intializeLogService
		// leaves it in place.
		System.setOut( outStream );
    }
    
    //This method sets the errorStream for this class
    public static void setErrorStream( PrintStream errorStream )
    {
		pserr = errorStream;
		System.setErr( errorStream );
    }
    
    public static void main( String[] args )
    {
        // args[0] is the directory holding ConfFileChanges.xml; an optional second argument
        // 'revert' reverts back to BaseVersion, and anything else updates. A missing first
        // argument ends in the outer catch, which logs the usage line.
        ConfUpgradeManager main_class = null;
        
        try
        {
			main_class = new ConfUpgradeManager( args[ 0 ] );
			
			String option = "update";
			if(args.length==2)
				option = args[ 1 ];
			
			if(option.equals("revert"))
			{
	    		try
	    		{
                main_class.revertConfChanges("BaseVersion");
	    		}
	    		catch( Exception ex )
                {
                    logger.log(Level.ALL," revert failed ");
                }    
			
			} 
			else 
			{
			   // checkForVersion must come before the update so that version names the backup
			   // directory.
			   main_class.checkForVersion();
			   main_class.updateConfChanges();
			}
        }
        catch( Exception ex )
        {
            logger.log( Level.ALL," Usage :: ConfUpgradeManager <filepath> <action_type - revert or update>");
        }
    }  
	
	
	   /**
		 * To delete the directory recursively along with the files.
		 * @param origDirPath to specify the Original directory Path.
		 * @return boolean.
		 */
		public static boolean deleteFilesInDirectoryRecurse(String origDirPath){
				// Deletes depth-first and keeps going after a failed delete, returning false if
				// any entry or the directory itself could not be removed; a missing path counts as
				// success.
				boolean status = true;
				File origDir = new File(origDirPath);
				if(!origDir.exists())
					return true;
				File[] fileArr = origDir.listFiles();
				if(fileArr != null) //fileArr is null if the path is not a directory or cannot be listed.
				{       
	
						for(int i=0;i<fileArr.length;i++){
								if(fileArr[i].isDirectory()){
										if(!deleteFilesInDirectoryRecurse(fileArr[i].getAbsolutePath()))
										{
												status = false;
										}
								} else {
										if(!fileArr[i].delete())
												status = false;
								}
						}
				}
				if(!origDir.delete())
						status = false;
				return status;
		}
    
}
