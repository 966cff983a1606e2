/*
 * Applies the update_node instructions of a conf-change description to an XML configuration file,
 * editing it as a DOM tree in memory. updateChanges backs up the target file, parses it, and hands
 * the element children of each update_node to processNode under one of the operations add, remove,
 * insert, modify or remove_node. processNode either edits the root element directly or, through
 * handleSubElements, descends level by level to the element picked by a unique tag name or by
 * matching attribute values. There it adds or removes attributes and children, rewrites attribute
 * substrings, passes node pairs to XMLUtil to replace or insert, or deletes matching children.
 * Nodes taken from the instruction document are imported into the target document before they are
 * attached, and the static uniqueNode field carries the element found by isUniqueNode to the
 * handleSubElements call that asked for it.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances carry no fields of their own; the logger and uniqueNode are static, so every instance
 * shares them.
 */
public class XMLConfChangesUtil extends AbstractConfChanges
{
 public static Logger logger = Logger.getLogger(XMLConfChangesUtil.class.getName());

    /**
     * Reads ./write.xml as the target and ./write1.xml as the instruction source, treats every
     * element child of write1's root as one entry of the node array, applies them with the add
     * operation and writes the result back over ./write.xml. Any exception is printed rather than
     * rethrown, and the output stream is closed in the finally block.
     */
    public static void main(String args[])
    {
        FileOutputStream fos = null;        
        try
        {
            XMLConfChangesUtil cu = new XMLConfChangesUtil();
            File file = new File("./write.xml");

            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = fac.newDocumentBuilder();
            Document doc = docBuilder.parse(file);

            doc.getDocumentElement();

            File file1 = new File("./write1.xml");

            DocumentBuilderFactory fac1 = DocumentBuilderFactory.newInstance ();
            DocumentBuilder docBuilder1 = fac1.newDocumentBuilder();
            Document doc1 = docBuilder1.parse(file1);

            Element rootElement1  = doc1.getDocumentElement();

                Element ne = rootElement1;
		NodeList nl = ne.getChildNodes();              
		// To get actual length of no. of nodes
		Vector v = new Vector();
		// Only element children are kept, since the array is typed Element and each entry must
		// carry the name attribute that processNode compares with the root tag.
		for(int i=0;i<nl.getLength();i++){
			Node n = nl.item(i);
			 if(n.getNodeType() == Node.ELEMENT_NODE){
				v.addElement(n);
			}
		}
		int size = v.size();
		Element elements[] = new Element[size];
		for(int i=0;i<size;i++){
			elements[i] = (Element)v.elementAt(i);
		}

                // processNode edits doc in place and returns it; for an entry whose name attribute
                // differs from the root tag of write.xml it returns null instead.
                doc = cu.processNode(doc, elements, "add");

            // Write to file
            fos = new FileOutputStream("./write.xml");

            TransformerFactory tfac = TransformerFactory.newInstance();
            Transformer trans = tfac.newTransformer();

            DOMSource domSource = new DOMSource(doc);
            StreamResult streamResult = new StreamResult(fos);

            // INDENT yes makes the transformer add line breaks and indentation, so the rewritten
            // file stays readable.
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.transform(domSource, streamResult);
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
        finally
        {
           try {
              // fos stays null when the failure happens before the output stream is opened, hence
              // the check before closing.
              if(fos != null)
                 fos.close();
           } catch(IOException ioe) {
              ioe.printStackTrace();
           }
        }
    }

    public XMLConfChangesUtil()
    {}

    @Override
    public boolean isNodeUpdated()
    {
      // XML Files always have a node that has been updated.
      // There is no corresponding copy of XML files in modified segment.
      // They always have updated nodes.
      return true;
    }

    /**
     * Backs up the target file, then applies each update_node in document order and saves. It
     * returns false without changes when the file is missing. On any failure it deletes the backup
     * copy that this run made (an earlier run's stays) and throws ConfUpgradeException.
     */
    @Override
    public boolean updateChanges(ConfNode confNode, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException
    {
	// Declared outside the try so the catch block can reach the backup path; it is assigned only
	// once the backup directories exist.
	String destinationFile = "";
	// Stays false until the backup lookup; the catch block deletes the backup only while this is
	// false.
	boolean keptBackup = false;
        try 
        {
            String fileName = confNode.getName();
            String path = confNode.getAttribute("path");
            // The target is productConfHome joined with the conf node's path attribute and its
            // name; for path conf and name app.xml that gives <home>/conf/app.xml.
            String absoluteFileName = productConfHome.getAbsolutePath()+File.separator+path+File.separator+fileName;
            File absoluteFile = new File(absoluteFileName);
            // Canonicalizing resolves . and .. segments and doubled separators, so the log message
            // and the later load and save use the resolved path.
            absoluteFileName = absoluteFile.getCanonicalPath();	
            // A missing file is not an error: it is logged and reported as false before any backup
            // is made.
            if(!absoluteFile.exists())
   	    {		
                logger.log(Level.ALL, "The file "+ absoluteFileName +"  does not exist");
		return false;
            }

	    // The backup mirrors the relative path under backupDir, one directory level per token;
	    // tokens are split on forward slash only, so path a/b gives backupDir/a and then
	    // backupDir/a/b.
	    StringTokenizer stok = new StringTokenizer(path,"/");
            int numTok = stok.countTokens();
	    File newFile = null;
	    String tmpPath = "";
	    String absolutePath = backupDir.getCanonicalPath();
	    for(int i=0;i<numTok;i++){
		String tok = stok.nextToken();
		absolutePath = absolutePath+File.separator+tok;
		newFile = new File(absolutePath);
		// Levels that already exist are left alone, so a second run reuses the same directory
		// tree.
		if(!newFile.exists()){
			newFile.mkdirs();
		}

	    } 
	    String sourceFile = productConfHome.getCanonicalPath()+File.separator+path+File.separator+fileName;
	    // newFile holds the directory built for the last token, so the backup lands at
	    // backupDir/<path>/<name>.
	    destinationFile = newFile.getAbsolutePath()+File.separator+fileName;
	
	    sourceFile = new File(sourceFile).getCanonicalPath();
	    destinationFile = new File(destinationFile).getCanonicalPath();
	    // An existing backup is never overwritten, so repeated runs keep the copy that was taken
	    // first, and the flag tells the catch block to leave that copy in place.
	    keptBackup = new File(destinationFile).exists();
	    if(!keptBackup)  
		ConfUtils.copyFile(sourceFile,destinationFile);
            // The target is parsed only after the backup is in place; all edits below stay in this
            // in-memory tree until the single save at the end.
            Document doc = loadFile(absoluteFileName);
            Vector updateNodeList = new Vector();
            Element[] elementArr=null;
            Element confFileElement = confNode.getNode();
            // Only direct children named update_node are gathered, in document order, and each one
            // is applied to the tree left by the ones before it.
            Vector vec = getAllUpdateElements(confFileElement);
            int vecLen = vec.size();
            for(int i=0;i < vecLen;i++)
            {
                Node n = (Node)vec.elementAt(i);
                if(n.getNodeType() == Node.ELEMENT_NODE)
                {             
                 Element elmt = (Element)n;
                 // An update_node without a name attribute yields an empty action, matches none of
                 // the branches below and is skipped.
                 String action = elmt.getAttribute("name");
                    if(n.getNodeName().equalsIgnoreCase("update_node")&&action!=null)
                    {
                        // The action is compared case-insensitively and as a whole word, so remove
                        // and remove_node pick different branches; each branch turns the
                        // update_node's element children into the array that processNode walks.
                        if(action.equalsIgnoreCase("add"))
                        {   
                                elementArr = getElementArr(elmt);
                                doc = addNode(doc, elementArr);
                        }
                        if(action.equalsIgnoreCase("remove"))
                        {   
                                elementArr = getElementArr(elmt);
                                doc = deleteNode(doc, elementArr);
                        }
                        if(action.equalsIgnoreCase("insert"))
                        {   
                                elementArr = getElementArr(elmt);
                                doc = insertNode(doc, elementArr);
                        }
                        // Only remove_node is chained to modify with else; the other tests stand
                        // alone, and since the action strings differ, at most one branch runs per
                        // update_node.
                        if(action.equalsIgnoreCase("modify"))
                        {
                                elementArr = getElementArr(elmt);
                                doc = modifyNode(doc, elementArr);
                        }
                        else if(action.equalsIgnoreCase("remove_node"))
                        {           
                                elementArr = getElementArr(elmt);
                                // removeNode edits doc in place and returns nothing, so doc is not
                                // reassigned here.
                                removeNode(doc, elementArr);
                        }
                      }
                 }
             }
		// processNode returns null when an entry's name attribute differs from the root tag, and a
		// null doc means nothing is written. An exception from any action reaches the catch before
		// this line, so the file on disk is not rewritten in that case.
		if(doc != null) XMLUtil.saveFile(absoluteFileName, doc);
            	return true;
        } 
        catch(Exception e) 
        {
	   File destFile = new File(destinationFile);
	   if(destFile.exists() && !keptBackup){
		destFile.delete();
           }
           e.printStackTrace();
           // The stack trace is printed before wrapping, and only the message is passed on to
           // ConfUpgradeException, not the cause.
           throw new ConfUpgradeException(e.getMessage());
        }
    }
    /**
     * addNode, insertNode, modifyNode and deleteNode only fix the operation string for
     * processNode; deleteNode maps to remove, which strips attributes or children, while removal
     * of whole matching nodes goes through removeNode.
     */
    private Document addNode(Document root, Element[] nodeArr) throws Exception
    {
        root = processNode(root, nodeArr, "add");
        return root;
    }

    private Document insertNode(Document root, Element[] nodeArr) throws Exception
    {
        root = processNode(root, nodeArr, "insert");
        return root;
    }

    private Document modifyNode(Document root, Element[] nodeArr) throws Exception
    {
        root = processNode(root, nodeArr, "modify");
        return root;
    }

    private Document deleteNode(Document root, Element[] nodeArr) throws Exception
    {
        root = processNode(root, nodeArr, "remove");
        return root;
    }

	/**
	 * Chooses between two forms of remove_node by the first array element only: a property_set,
	 * tag compared ignoring case, with no attributes at all describes children of the root element
	 * to delete, and anything else goes to processNode, which requires its name attribute to equal
	 * the root tag.
	 */
	private void removeNode(Document root, Element[] nodeArr) throws Exception {
      Element elem = nodeArr[0];
      if(elem.getNodeName().equalsIgnoreCase("property_set") && (! elem.hasAttributes())) {
         // The property_set itself is passed, and its property children become the match criteria
         // tested against the root's direct children.
         removeMatchingNode(root.getDocumentElement(), elem);
      }
      else {
        processNode(root, nodeArr, "remove_node");
      }
   }

   /**
    * Deletes every child of parent that fetchMatchingNodes reports. It returns true in all cases,
    * including when no criteria were given; a failure to delete one node is logged and the
    * remaining nodes are still tried.
    */
   private boolean removeMatchingNode(Element parent, Element propElement) {
      Properties props = extractProperties(propElement);
      ArrayList deleteList = fetchMatchingNodes(parent, props);
      // A null list means the criteria lacked NodeName or any attribute test, and nothing is
      // removed.
      if(deleteList == null) {
         return true;
      }
      // Matches are collected first and removed afterwards, because the NodeList from
      // getChildNodes is live and would shift its indexes if children were removed during the
      // scan.
      for(Iterator it = deleteList.iterator();it.hasNext() == true;) {
         Node node = (Node)it.next();
         try {
            XMLUtil.removeChild(parent, node);
         }catch(Exception exp) {
            logger.log(Level.ALL, "Exception while deleting node : " + node.getNodeName());
         }
      }
      return true;
   }

   /**
    * Finds the direct element children of parent whose tag equals NodeName exactly and whose
    * attributes equal every other property value, ignoring case. For NodeName=Listener and
    * className=Foo, a child <Listener className="foo"/> matches, while <listener className="Foo"/>
    * and <Listener className="Bar"/> do not.
    */
   private ArrayList fetchMatchingNodes(Element parent, Properties props) {
      NodeList list = parent.getChildNodes();
      // NodeName is taken out of props so the loop below tests only attribute properties; this
      // changes the Properties object the caller passed in.
      String nodeName = (String)props.remove("NodeName");
      // Both a NodeName and at least one attribute property are required; otherwise null is
      // returned and nothing is matched.
      if(props.size() == 0 || nodeName == null) {
	 logger.log(Level.ALL, "No node details present. Hence ignoring node removal");
	 return null;
      }

      ArrayList deleteList = new ArrayList();
      int size = list.getLength();
      for(int i=0;i<size;i++) {
         Node node = list.item(i);
         if(node.getNodeType() == Node.ELEMENT_NODE) { // Only for element node
            if(node.getNodeName().equals(nodeName) == false) {
               continue;
            }
            Enumeration keys = props.keys();
            boolean match = true;
            // The first key whose value differs ends the loop, so every key must match.
            while(match && keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               String value = props.getProperty(key);
               // getAttribute returns an empty string for an absent attribute, so a property with
               // an empty value matches elements that lack that attribute.
               if(value.equalsIgnoreCase(((Element)node).getAttribute(key))) {
                  match = true;
               }
               else {
                  match = false;
               }
            }
            if(match) {
               deleteList.add(node);
            }
         }
      }
      return deleteList;
   }

   /**
    * Returns the first direct element child named property_set, ignoring case, or null when there
    * is none; later property_set siblings are not looked at.
    */
   private Element extractPropertyElement(Element node) {
    Element propElement = null;
    NodeList list = node.getChildNodes();
    int size = list.getLength();
    for(int j=0;j<size;j++) {
      Node child = list.item(j);
      if(child.getNodeType() == Node.ELEMENT_NODE) {
         if(child.getNodeName().equalsIgnoreCase("property_set")) {
            propElement = (Element)child;
            break;
         }
      }
    }
    return propElement;
   }

   /**
    * Builds name-to-value pairs from the property children, tag compared ignoring case. A missing
    * name or value attribute becomes an empty string, and a repeated name keeps the last value
    * seen.
    */
   private Properties extractProperties(Element propsElement) {
      Properties props = new Properties();
      NodeList ndList = propsElement.getChildNodes();
      int size = ndList.getLength();
      for(int i=0;i<size;i++) {
         Node child = ndList.item(i);
         if(child.getNodeType() == Node.ELEMENT_NODE) {
            if(child.getNodeName().equalsIgnoreCase("property")) {
               props.setProperty(((Element)child).getAttribute("name"), ((Element)child).getAttribute("value"));
            }
         }
      }
      return props;
   }

    private int getActualLength(NodeList nl, Element root)
    {
        int len = nl.getLength();
        int actualLen = 0;
        for(int k=0; k<len; k++)
        {
            Node n = nl.item(k);
            if(n.getNodeType() != Node.COMMENT_NODE)
            {
                actualLen++;
            }
        }
        return actualLen;
    }
    
    
    /**
     * Walks one level of the instruction tree against the matching level of the target tree. nl
     * holds instruction elements and root holds the target siblings; each instruction element
     * picks its target either by a tag name that occurs exactly once among root or by its property
     * criteria. A parent=true instruction is applied to that target; otherwise the method recurses
     * one level down with the instruction's children and the target's children.
     */
    private void handleSubElements(Document rootDoc, NodeList nl, NodeList root, String operation) throws Exception
    {
        int len = nl.getLength();
        for(int i=0; i< len; i++)
        {
            Node nd  = nl.item(i);
            // Non-elements and property elements are skipped, since property elements are match
            // criteria for their parent, not instructions.
            if((nd.getNodeType() != Element.ELEMENT_NODE) || nd.getNodeName().equalsIgnoreCase("property"))
                continue;
            Element node = (Element)nd;
            NodeList nList = node.getChildNodes();
            // The parent flag is read from this instruction's own children before the target is
            // located.
            boolean isParent = isParentNode(nList);
            // Criteria are the property children other than the one named parent; with <property
            // name="port" value="8080"/> the target must have port="8080".
            Hashtable ht = getMachingProps(nList);
            // The instruction's name attribute is compared with the tag names of root's element
            // children, and a single hit is also stored in the static uniqueNode.
            boolean isUnique = isUniqueNode(root, node.getAttribute("name"));
            // An instruction needs either a unique tag name or at least one criterion; with
            // neither, it is logged and the next sibling is tried.
            if((ht.size() == 0)&&(isUnique==false))
            {
                logger.log(Level.ALL, "There is no unique property specified to get the Node in ConfFileChanges.xml. So please specify the unique property");
                continue;
            }
            Element matchedNode = null;
            // A unique tag name wins over criteria, so criteria given together with a unique name
            // are not checked.
            if(isUnique==true)
            {
                if(uniqueNode!=null)
                matchedNode = uniqueNode;
                else
                throw new ConfUpgradeException("The node specified for modification is not unique ");                    
            } 
            else
                matchedNode = getMatchedNode(ht, root);
            // Unlike the missing-criteria case above, a miss ends the method, so later instruction
            // siblings at this level are not applied.
            if(matchedNode == null)
            {
                logger.log(Level.ALL, "There is no such node exists as mentioned in the ConfFileChanges.xml ");
                return;
            }
            noMorePropSet(nl);
            // For a parent instruction, its element children are the operations: a property_set
            // named attribute holds attribute edits, one named oldNode/newNode or
            // previousNode/currentNode holds a subtree pair, and any other holds children to add
            // or remove.
            if(isParent==true)
            {
                if(operation.equals("remove_node")==false)
                {
                    Node oldNode = null;
                    Node newNode = null;
                    int length = nList.getLength();
                    for(int l=0; l<length; l++)
                    {
                        Node n = nList.item(l);
                        if(n.getNodeType() == Node.ELEMENT_NODE)
                        {
                            String type = ((Element)n).getAttribute("name");
                            // Most instructions have no addFirst; an absent attribute reads as an
                            // empty string, which is not true, so the plain addChild call is used.
                            String addFirst = ((Element)n).getAttribute("addFirst");
                            if(operation.equals("modify"))
                            {   
                                if(type.equalsIgnoreCase("attribute"))
                                {
                                    NodeList list = n.getChildNodes();
                                    int size = list.getLength();
                                    for(int j=0;j<size;j++)
                                    {
                                        Node child = list.item(j);
                                        if(child.getNodeType() == Node.ELEMENT_NODE)
                                        {
                                            String subset = ((Element)child).getAttribute("subset");
                                            String name = ((Element)child).getAttribute("name");
                                            String value = null;
                                            // With subset=true only part of the current value is
                                            // rewritten: for class="a b" with existingValue b and
                                            // newValue c the result is "a c". Otherwise the whole
                                            // value is set from the value attribute.
                                            if(subset != null && subset.equalsIgnoreCase("true"))
                                            {

                                                String existingVal = ((Element)child).getAttribute("existingValue");
                                                String newVal = ((Element)child).getAttribute("newValue");
                                                String actualVal = matchedNode.getAttribute(name);
                                                    value = findAndReplace(actualVal, existingVal, newVal);

                                            }
                                            else
                                            {
                                                value = ((Element)child).getAttribute("value");
                                            }
                                            matchedNode = (Element)XMLUtil.modifyAttribute(matchedNode, name, value);
                                        }
                                    }

                                }
                                else 
                                {
                                    if(n.getNodeName().equalsIgnoreCase("property_set"))
                                    {
                                        // The two halves may come in either order; whichever
                                        // arrives first waits with continue until its partner is
                                        // seen, then the pair is applied once and the loop stops.
                                        if(((Element)n).getAttribute("name").equalsIgnoreCase("oldNode"))
                                        {
                                            oldNode = n;
                                            if(newNode==null)
                                            continue;
                                            
                                                                                    
                                        }
                                        if(((Element)n).getAttribute("name").equalsIgnoreCase("newNode"))
                                        {
                                            newNode = n;
                                            if(oldNode==null)
                                            continue;
                                     
                                        }
                                        if(oldNode!=null && newNode!=null)
                                        {
                                             // newNode belongs to the instruction document, so it
                                             // is deep-imported into the target document before it
                                             // can be attached there.
                                             matchedNode = (Element)replaceSubNode(matchedNode, oldNode, rootDoc.importNode(newNode, true));
                                              break;   
                                        }
                                       
                                    }
                                }

                            }
                            else if(operation.equals("insert"))
                            {
                                // For insert the pair is named previousNode and currentNode; once
                                // both are seen they go to insertSubNode, again with the new half
                                // imported first.
                                if(n.getNodeName().equalsIgnoreCase("property_set"))
                                    {
                                        if(((Element)n).getAttribute("name").equalsIgnoreCase("previousNode"))
                                        {
                                            oldNode = n;
                                            if(newNode==null)
                                            continue;
                                                                                    
                                        }
                                        if(((Element)n).getAttribute("name").equalsIgnoreCase("currentNode"))
                                        {
                                            newNode = n;
                                            if(oldNode==null)
                                            continue;
                                        }
                                        if(oldNode!=null && newNode!=null)
                                        {
                                             matchedNode = (Element)insertSubNode(matchedNode, oldNode, rootDoc.importNode(newNode, true));
                                             break;   
                                        }   
                                    }
                            }
                            // Only add and remove reach this loop; every element child of the
                            // property_set is one attribute or one child element to handle.
                            if((operation.equals("modify")==false)&&(operation.equals("insert")==false))
                            {

                            NodeList list = n.getChildNodes();
                            int size = list.getLength();
                            for(int j=0;j<size;j++)
                            {
                                Node child = list.item(j);
                                if(child.getNodeType() == Node.ELEMENT_NODE)
                                {   if(operation.equals("add"))
                                    {
                                        // A property_set named attribute turns each child into an
                                        // attribute: <property name="debug" value="0"/> passes
                                        // debug and 0 to XMLUtil.addAttribute on the target.
                                        if(type.equalsIgnoreCase("attribute"))
                                        {
                                            String name = ((Element)child).getAttribute("name");
                                            String value = ((Element)child).getAttribute("value");
                                            matchedNode = (Element)XMLUtil.addAttribute(matchedNode,name,value);
                                        }
                                        else
                                        {
                                            if(addFirst!=null&&addFirst.equalsIgnoreCase("true"))
                                            matchedNode = (Element)XMLUtil.addChild(matchedNode, rootDoc.importNode(child, true), true);
                                            else 
                                            matchedNode = (Element)XMLUtil.addChild(matchedNode, rootDoc.importNode(child, true));
                                        }
                                    }
                                    if(operation.equals("remove"))
                                    {
                                        if(type.equalsIgnoreCase("attribute"))
                                        {
                                            String subset = ((Element)child).getAttribute("subset");
                                            String name = ((Element)child).getAttribute("name");
                                            String value = null;
                                            // With subset=true every occurrence of value is cut
                                            // out of the current attribute text and the attribute
                                            // is kept, so list="a,b" minus ",b" becomes "a";
                                            // without subset the attribute is removed whole.
                                            if(subset != null && subset.equalsIgnoreCase("true"))
                                            {
                                                String newVal = ((Element)child).getAttribute("value");
                                                String actualVal = matchedNode.getAttribute(name);
                                                    value = findAndRemove(actualVal, newVal);
                            matchedNode = (Element)XMLUtil.modifyAttribute(matchedNode, name, value);
                                                }
                                            else 
                                            {
                                            matchedNode = (Element)XMLUtil.removeAttribute(matchedNode, name);                                               
                                            }
                                        }
                                        else 
                                            {
                                                // For a non-attribute property_set, each listed
                                                // child is passed to XMLUtil.removeChild together
                                                // with the target; this child still belongs to the
                                                // instruction document and is not imported.
                                                matchedNode = (Element)XMLUtil.removeChild(matchedNode, child);
                                            
                                            }
                                         }
                                }
                            }
                            }                            
                        }
                    }    
                    // After the first parent instruction is applied, the method returns, so later
                    // siblings in nl are left unprocessed.
                    return;
                }
                else 
                {
                   //That is in remove_node, The user need to remove the node matching the attributes In ZCatalina.xml, 
                   //if a node with attribute noNamespace.xsd is there, he must have specified the node as :
                    // <update_node name="remove_node">
                    //    <property_set name="Node1">
                    //       <property name = "NodeName" value = "schemaLocation"/>
                    //       <property name = "noNamespace.xsd"/>
                    //    </property_set>
                    // </update_node> 
                   Element propElement = extractPropertyElement(node);
                   // remove_node reads its criteria from the instruction's own property_set child
                   // and deletes the matching children of the target located above; the loop then
                   // goes on to the next sibling.
                   if(propElement == null) {
			logger.log(Level.ALL, "No node details present. Hence ignoring node removal");
	     		continue;
                   }

                   removeMatchingNode(matchedNode, propElement);
                }
            }
            else
            {
                // A non-parent instruction only locates: its children are matched one level
                // further down inside matchedNode, and the method returns after this descent.
                handleSubElements(rootDoc, node.getChildNodes(), matchedNode.getChildNodes(), operation); 
                return;
            }
        }
    }
        
    /**
     * Collects Property children, tag compared ignoring case, as attribute name to expected value,
     * skipping the entry named parent because that one is a flag, not a criterion. A repeated name
     * keeps the last value.
     */
    private Hashtable getMachingProps(NodeList nl)
    {
        Hashtable ht = new Hashtable();
        int len = nl.getLength();
        for(int i=0; i<len; i++)
        {
            Node n = nl.item(i);
            if(n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element e = (Element)n;
                if(e.getNodeName().equalsIgnoreCase("Property"))
                {
                    String key = e.getAttribute("name");
                    
                    if(key == null || (key.equalsIgnoreCase("parent"))==false)
                    {
                        String val = e.getAttribute("value");
                        ht.put(key, val);
                    }    
                }
            }
        }
        
        return ht;
    }
    
    /**
     * Returns the first element in nl whose attributes equal every entry of ht, ignoring case; the
     * tag name itself is not compared. With ht {port=8080}, <Connector port="8080"/> matches and
     * <Connector port="8009"/> does not.
     */
    private Element getMatchedNode(Hashtable ht, NodeList nl)
    {
        Element matchedNode = null;
        int size = ht.size();
        if(size==0)
        {
            logger.log(Level.ALL, "There are no match criteria specified...  ");
            return null;
        }
        
        int len = nl.getLength();
        for(int i=0; i<len; i++)
        {
            Node nd = nl.item(i);
            if(nd.getNodeType() == Element.ELEMENT_NODE)
            {
                Element node = (Element)nd;
                Enumeration enumerate = ht.keys();
                int incr = 0;
                while(enumerate.hasMoreElements())
                {
                    String key = (String)enumerate.nextElement();
                    String val = (String)ht.get(key);
                    // incr counts the entries that agree, and only when it reaches size has every
                    // criterion held; an absent attribute reads as an empty string.
                    if(node.getAttribute(key).equalsIgnoreCase(val))
                    incr++;
                }
                if(size!=0&&size==incr)
                {
                    matchedNode = node;
                    return matchedNode;
                }
            }
        }
        return null;
    }
    
    
    private void formChildNodes(NodeList nl)
    {
        try
        {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = fac.newDocumentBuilder();
            Document xmlDoc = docBuilder.newDocument();
            Element root  = xmlDoc.createElement("property_set");
            int len = nl.getLength();
            for(int i=0; i<len;i++)
            {
                Element n =(Element)nl.item(i);
                if(n.getNodeType() == Node.COMMENT_NODE)
                {
                    root = (Element)XMLUtil.addChild(root, n);
                }
                
                if(n.getNodeName().equalsIgnoreCase("property_set"))
                {
                    String name = n.getAttribute("name");
                    Element nd = xmlDoc.createElement(name);
                    
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Returns true when some property_set in nl has an element child that is neither property_set
     * nor property, and false otherwise.
     */
    private boolean noMorePropSet(NodeList nl)
    {
        int len = nl.getLength();
        for(int i=0; i<len; i++)
        {
            Node nd = nl.item(i);
            if(nd.getNodeType() == Element.ELEMENT_NODE)
            {
                Element e = (Element)nd;
                if(e.getNodeName().equalsIgnoreCase("property_set"))
                {
                    NodeList nList = e.getChildNodes();
                    int size = nList.getLength();
                    for(int j = 0;j<size;j++)
                    {
                        Node n = nList.item(j);
                        if(n.getNodeType() == Element.ELEMENT_NODE)
                        {
                            if(!(n.getNodeName().equalsIgnoreCase("property_set")) && !(n.getNodeName().equalsIgnoreCase("property")))
                                return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    
    /**
     * Applies nodeArr to the target document in order. Each entry's name attribute must equal the
     * root tag; a mismatch returns null at once, though entries before it have already changed the
     * tree. A parent=true entry edits the root element itself and ends the call, while a
     * non-parent entry hands its children to handleSubElements against the root's children and the
     * loop moves on.
     */
    private Document processNode(Document root, Element[] nodeArr, String operation) throws Exception
    {
        Element rootElement  = root.getDocumentElement();
        NodeList childNodes = rootElement.getChildNodes();
        int childLength = childNodes.getLength();
        int arrLen = nodeArr.length;
        for(int i=0; i < arrLen; i++)
        {
            Node n;
            Element node = nodeArr[i];
            n = node;
            // Compared with equals, so case matters here, unlike most other name checks in this
            // class.
            if(!node.getAttribute("name").equals(rootElement.getNodeName())) 
            {   
                logger.log(Level.ALL, "The element passed into this method is not proper. Please correct the ConfFileChanges.xml file ");
                return null;
            }
            
            NodeList nl = node.getChildNodes();
            // isParentNode decides on the entry's property named parent; without one the entry is
            // treated as a locator for deeper levels.
            boolean isParent = isParentNode(nl);
           
            if(isParent==true)
            {
                // The operations below follow the same rules as in handleSubElements, with the
                // root element as the target.
                if(operation.equals("remove_node")==false)
                {
                    int len = nl.getLength();
                    Node oldNode = null;
                    Node newNode = null;
                    for(int l=0; l<len; l++)
                    {
                        Node nde = nl.item(l);
                        if(nde.getNodeType() == Node.ELEMENT_NODE)
                        {
                            String type = ((Element)nde).getAttribute("name");
                            String addFirst = ((Element)nde).getAttribute("addFirst");
                            if(operation.equals("modify"))
                            {   
                                if(type.equalsIgnoreCase("attribute"))
                                {
                                    NodeList list = nde.getChildNodes();
                                    int size = list.getLength();
                                    for(int j=0;j<size;j++)
                                    {
                                        Node child = list.item(j);
                                        if(child.getNodeType() == Node.ELEMENT_NODE)
                                        {
                                            String subset = ((Element)child).getAttribute("subset");
                                            String name = ((Element)child).getAttribute("name");
                                            String value = null;
                                            if(subset != null && subset.equalsIgnoreCase("true"))
                                            {

                                                String existingVal = ((Element)child).getAttribute("existingValue");
                                                String newVal = ((Element)child).getAttribute("newValue");
                                                // The current value comes from the root element's
                                                // own attribute; for subset edits, an attribute that
                                                // is absent reads as an empty string.
                                                String actualVal = rootElement.getAttribute(name);
                                                
                                                    value = findAndReplace(actualVal, existingVal, newVal);
                                                

                                            }
                                            else
                                            {
                                                value = ((Element)child).getAttribute("value");
                                            }
                                            rootElement = (Element)XMLUtil.modifyAttribute(rootElement, name, value);
                                        }
                                    }

                                }
                                else 
                                {
                                    if(nde.getNodeName().equalsIgnoreCase("property_set"))
                                    {
                                        if(((Element)nde).getAttribute("name").equalsIgnoreCase("oldNode"))
                                        {
                                            oldNode = nde;
                                            if(newNode==null)
                                            continue;
                                            
                                                                                    
                                        }
                                        if(((Element)nde).getAttribute("name").equalsIgnoreCase("newNode"))
                                        {
                                            newNode = nde;
                                            if(oldNode==null)
                                            continue;
                                        }
                                        if(oldNode!=null && newNode!=null)
                                        {
                                             rootElement = (Element)replaceSubNode(rootElement, oldNode, root.importNode(newNode, true));
                                            break;
                                            
                                             
                                        }
                                       
                                    }
                                }

                            }
                            if(operation.equals("insert"))
                            {
                                if(nde.getNodeName().equalsIgnoreCase("property_set"))
                                    {
                                        if(((Element)nde).getAttribute("name").equalsIgnoreCase("previousNode"))
                                        {
                                            oldNode = nde;
                                            if(newNode==null)
                                            continue;
                                                                                    
                                        }
                                        if(((Element)nde).getAttribute("name").equalsIgnoreCase("currentNode"))
                                        {
                                            newNode = nde;
                                            if(oldNode==null)
                                            continue;
                                        }
                                        if(oldNode!=null && newNode!=null)
                                        {
                                             rootElement = (Element)insertSubNode(rootElement, oldNode, root.importNode(newNode, true));
                                             break;   
                                        }   
                                    }
                            }
                            if((operation.equals("modify")==false)&&(operation.equals("insert")==false))
                            {

                            NodeList nList = nde.getChildNodes();
                            int size = nList.getLength();
                            for(int j=0;j<size;j++)
                            {
                                Node child = nList.item(j);
                                if(child.getNodeType() == Node.ELEMENT_NODE)
                                {   if(operation.equals("add"))
                                    {
                                        if(type.equalsIgnoreCase("attribute"))
                                        {
                                            String name = ((Element)child).getAttribute("name");
                                            String value = ((Element)child).getAttribute("value");
                                            rootElement = (Element)XMLUtil.addAttribute(rootElement,name,value);
                                        }
                                        else
                                        {
                                            if(addFirst!=null && addFirst.equalsIgnoreCase("true"))                                            {
                                            rootElement = (Element)XMLUtil.addChild(rootElement, root.importNode(child, true), true);                                            }
                                            else 
                                            {
                                            rootElement = (Element)XMLUtil.addChild(rootElement, root.importNode(child, true));
                                            }
                                        }
                                    }
                                    if(operation.equals("remove"))
                                    {
                                        if(type.equalsIgnoreCase("attribute"))
                                        {
                                            String subset = ((Element)child).getAttribute("subset");
                                            String name = ((Element)child).getAttribute("name");
                                            String value = null;
                                            if(subset != null && subset.equalsIgnoreCase("true"))
                                            {
                                                
                                                // value first holds the text to cut and is then
                                                // reused for the attribute's new value after the
                                                // cut.
                                                value = ((Element)child).getAttribute("value");
                                                String actualVal = rootElement.getAttribute(name);
                                            
                                                value = findAndRemove(actualVal, value);
                                            
                                                rootElement = (Element)XMLUtil.modifyAttribute(rootElement, name, value);
                                            }
                                            else 
                                            {
                                            rootElement = (Element)XMLUtil.removeAttribute(rootElement, name);                                               
                                            }
                                        }
                                        else 
                                            {
                                                rootElement = (Element)XMLUtil.removeChild(rootElement, child);
                                            
                                            }
                                    }
                                }
                            }
                            }                
                            
                        }
                    }    
                    // Returning here means only the first parent entry of nodeArr is applied;
                    // non-parent entries before it have already been handled.
                    return root;
                }
                else 
                {
                    //That is in remove_node, The user need to remove the node matching the attributes In ZCatalina.xml, 
                   //if a node with attribute noNamespace.xsd is there, he must have specified the node as :
                    // <update_node name="remove_node">
                    //    <property_set name="Node1">
                    //       <property name = "NodeName" value = "schemaLocation"/>
                    //       <property name = "noNamespace.xsd"/>
                    //    </property_set>
                    // </update_node> 
                   Element propElement = extractPropertyElement(node);

                   if(propElement == null) {
			logger.log(Level.ALL, "No node details present. Hence ignoring node removal");
	     		continue;
                   }

                   // Criteria from the entry's property_set are tested against the root's direct
                   // children, and the loop continues with the next entry.
                   removeMatchingNode(rootElement, propElement);
                }
            
            }
            else 
            {
                // root is passed on as the owner document for imports, and the root's children are
                // the first level searched.
                handleSubElements(root, nl,rootElement.getChildNodes() , operation);                        
            }
           
        }
        return root;
        
        
    }
    
    /**
     * Looks at property children in order and decides on the first one named parent, both compared
     * ignoring case: value true gives true and any other value gives false. Having no such
     * property also gives false.
     */
    private boolean isParentNode(NodeList nl)
    {
        int len = nl.getLength();
        for(int i=0; i<len; i++)
        {
            Node n = nl.item(i);
            if(n.getNodeType()==Node.ELEMENT_NODE)
            {
                Element e = (Element)n;
                if(e.getNodeName().equalsIgnoreCase("property"))
                {
                    String parent = e.getAttribute("name");
                    if(parent != null && parent.equalsIgnoreCase("parent"))
                    {
                        String val = e.getAttribute("value");
                        if(val != null && val.equalsIgnoreCase("true"))
                        {
                            return true;
                        }
                        else{
                            return false;
                            
                        }
                    }

                }
            }
        }
        return false;
    }
    
    /**
     * Uses the first element child of each property_set as the node to work with: the first child
     * under oldNode or previousNode is passed as the old node, the first under newNode or
     * currentNode as the new one. The pair goes to XMLUtil.replaceNode for replace or
     * XMLUtil.insertNode for insert; any other operation returns root unchanged.
     */
    private Node manipulateNode(Node root, Node oldNode, Node newNode, String operation) throws Exception
    {
        NodeList oldList = oldNode.getChildNodes();
        NodeList newList = newNode.getChildNodes();
        
        Node oldn =null;
        Node newn = null;
        int size= oldList.getLength();
        for(int j=0;j<size;j++)
        {
            Node child = oldList.item(j);
            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
                oldn = child;
                break;
        
            }
        }
        size= newList.getLength();
        for(int j=0;j<size;j++)
        {
            Node child = newList.item(j);
            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
                newn = child;
                break;
                
            }
        }
                       
       if(operation.equalsIgnoreCase("replace"))
        {
            root = XMLUtil.replaceNode(root, oldn, newn);
        }
       if(operation.equalsIgnoreCase("insert")) 
        {
            root = XMLUtil.insertNode(root, oldn, newn);
        } 
        return root;
        
        
    }
    
    /**
     * Fixes the operation name; the callers import newNode before calling, while oldNode stays in
     * the instruction document.
     */
    private Node replaceSubNode(Node root, Node oldNode, Node newNode) throws Exception
    {
        return manipulateNode(root, oldNode, newNode, "replace");
    }
    private Node insertSubNode(Node root, Node oldNode, Node newNode) throws Exception
    {
        return manipulateNode(root, oldNode, newNode, "insert");
    }
    
    /**
     * Parses fileName with a fresh factory on each call. setFeature throws
     * ParserConfigurationException when the parser lacks a feature, and updateChanges turns that
     * into a ConfUpgradeException.
     */
    private Document loadFile(String fileName) throws Exception
    {
        File file = new File(fileName);
        DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = fac.newDocumentBuilder();
        return docBuilder.parse(file);
    }
    
    private void saveFile(String fileName, Document doc) throws Exception
    {
        FileOutputStream fos = null;
        try 
        {
            // Write to file
            fos = new FileOutputStream(fileName);
            TransformerFactory tfac = TransformerFactory.newInstance();
            Transformer trans = tfac.newTransformer();

            DOMSource domSource = new DOMSource(doc);
            StreamResult streamResult = new StreamResult(fos);

            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.transform(domSource, streamResult);

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(fos != null)
                fos.close();
        }
    }
    
    /**
     * Collects the element children of an update_node in document order, skipping text and
     * comments, into the array that processNode and removeNode walk; an update_node without
     * element children gives an empty array.
     */
    private Element[] getElementArr(Element elmt)
    {
        Vector v = new Vector();
        NodeList nl = elmt.getChildNodes();       
        // To get actual length of no. of nodes
       int len = nl.getLength();	
        for(int i=0;i<len;i++){
	    Node n = nl.item(i);
	    if(n.getNodeType() == Node.ELEMENT_NODE){
	        v.addElement(n);
		}
	}
	int vLen = v.size();
	Element[] eArr = new Element[vLen];
	for(int i=0;i<vLen;i++){
		eArr[i] = (Element)v.elementAt(i);
	}
	return eArr;
    }    
    /**
     * Shared by every instance and written only by isUniqueNode; its value is meaningful only
     * right after that call, which is when handleSubElements reads it.
     */
    private static Element uniqueNode=null;
    /**
     * Counts element children of nodeList whose tag equals nodeName, ignoring case, and returns
     * true only for exactly one. uniqueNode keeps the last hit even when the count is two or more
     * and is null when there is none; with two <Host> children the result is false.
     */
    private boolean isUniqueNode(NodeList nodeList,String nodeName)
    {
        uniqueNode = null;
        int len = nodeList.getLength();
        int count=0;
        for(int i=0;i<len;i++)
        {
            Node n = nodeList.item(i);
            if(n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element elmt = (Element)n;
                // Element tags are never empty, so an instruction without a name attribute finds
                // no unique node here.
                if(elmt.getNodeName().equalsIgnoreCase(nodeName))
                {
                    uniqueNode = elmt;
                    count=count+1;
                    
                }

            }
        }
        if(count==1)
        return true;
        else 
        return false; 
            
       
    }  
    /**
     * Cuts the first occurrence of removeVal out of actualVal and recurses while any occurrence
     * remains, so every occurrence goes: "a,b,a" minus "a" gives ",b,". When removeVal is absent,
     * actualVal comes back unchanged.
     */
    private String findAndRemove(String actualVal, String removeVal)
    {
        
            int index = actualVal.indexOf(removeVal);
            int removeValLen = removeVal.length();
            if(index >= 0 )
            {
                String firstStr = actualVal.substring(0, index);
                String lastStr = actualVal.substring(index+removeValLen);
                String returnStr = firstStr+lastStr;
                // The joined string is checked again because the cut can bring two halves together
                // into a new occurrence: "xaabby" minus "ab" gives "xaby" and then "xy".
                if(returnStr.indexOf(removeVal)!=-1)
                 returnStr = findAndRemove(returnStr, removeVal);
                return returnStr;
                
            }
            else return actualVal;
        
        
    }
    
    /**
     * Replaces only the first occurrence of oldVal, and only when newVal is absent from actualVal.
     * For "a,b" with old b and new c the result is "a,c"; a second run finds c present and returns
     * the string unchanged.
     */
    private String findAndReplace(String actualVal, String oldVal, String newVal)
    {
        int index = actualVal.indexOf(oldVal);
        // index_new is what keeps a repeated run from applying the same replacement twice.
        int index_new = actualVal.indexOf(newVal);
        int oldValLen = oldVal.length();
        if(index >= 0 && index_new < 0 )
        {
            String firstStr = actualVal.substring(0, index);
            String lastStr = actualVal.substring(index+oldValLen);
            return firstStr+newVal+lastStr;
            
        }
        else return actualVal;
        
        
    }
    /**
     * Returns the direct children named update_node, compared case-sensitively, in document order;
     * update_node elements nested deeper and all other children are left out.
     */
    private Vector getAllUpdateElements(Element element)
    {
        NodeList childs = element.getChildNodes();
        int noOfUpdateNode = childs.getLength();
        Vector updateNodeVec = new Vector();
        for(int i=0;i<noOfUpdateNode;i++)
        {
            Node child = childs.item(i);
            int type = child.getNodeType();
            String node_name = child.getNodeName();
            if(type == Node.ELEMENT_NODE&&node_name.equals("update_node"))
            {
                updateNodeVec.addElement(child);
            }
        }
        return updateNodeVec;
    }
}
