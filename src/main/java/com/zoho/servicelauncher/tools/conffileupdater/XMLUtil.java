package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Class which has DOM utility methods for adding, removing and modifying
 * nodes and attributes of XML configuration files.
 * 
 */
public class XMLUtil{
	public static Logger logger = Logger.getLogger(XMLUtil.class.getName());
	private static Node  actualChild=null;
	public static Element[] eArr=null;

	
	/**
	 * This method is used to add the Node(used for adding new Node) or Text to the
	 * Parent.
	 * 
	 * @param root - parent
	 * @param child - child
	 * @param addFirst - insert the child before the first element child of the parent
	 * @return Node - the parent node
	 * @exception Exception
	 */
	public static Node addChild(Node root, Node child, boolean addFirst )throws Exception{
		try{
			boolean isExist = isNodeExist(root,child);
			if(addFirst){
				// A duplicate is skipped only when at most one equal node exists. If two or more
				// already exist, the child is inserted again.
				if(isExist && numberOfOccurences<=1){
					logger.log(Level.ALL,"This node already exists in the parent node");
					return root;
				}
			    NodeList nodes = root.getChildNodes();
				int len = nodes.getLength();
				Node firstNode = root.getFirstChild();
				// The loop stops at the first element child. If the parent has no element child,
				// firstNode ends as the last child. For an empty parent it stays null, and
				// insertBefore then appends.
				for(int i=0;i<len;i++){
					firstNode = nodes.item(i);
					if(firstNode.getNodeType() == Node.ELEMENT_NODE){
						break;
					}
				}
			    root.insertBefore(child, firstNode);
				return root;
			}

			else{
			    return addChild(root, child);
			}
		}
		catch(DOMException de){
			if(de.code == DOMException.HIERARCHY_REQUEST_ERR){
				logger.log(Level.ALL,"This node can not be added in the Parent node. The child node to be added can either be the parent node's ancestor or the child node is not allowed to be part of the parent at this hirarchical level ");
			}
			if(de.code == DOMException.WRONG_DOCUMENT_ERR){
				logger.log(Level.ALL," The child node to be added belongs to some other Document. So Import the child node from that document and add it "); 
			}
			if(de.code == DOMException.NO_MODIFICATION_ALLOWED_ERR){
				logger.log(Level.ALL,"Modification in this context is not allowed ");
		    }
		    throw de;
		}
	}
	
	/**
	 * This method is used to add the Node(used for adding new Node) or Text to the
	 * Parent.
	 * 
	 * @param root - parent
	 * @param child - child
	 * @return Node - the parent node
	 * @exception Exception
	 */

	

	public static Node addChild(Node root, Node child ) throws Exception{
		try{
			boolean isExist = isNodeExist(root,child);
			// Same rule as the three-argument form: with two or more equal nodes present, the
			// child is still appended.
			if(isExist && numberOfOccurences<=1){
				logger.log(Level.ALL,"This node already exists in the parent node");
			}
			else{
				root.appendChild(child);
			}
			return root;
		}
		catch(DOMException de){
			if(de.code == DOMException.HIERARCHY_REQUEST_ERR){
				logger.log(Level.ALL,"This node can not be added in the Parent node. The child node to be added can either be the parent node's ancestor or the child node is not allowed to be part of the parent at this hirarchical level ");
			}
			if(de.code == DOMException.WRONG_DOCUMENT_ERR){
				logger.log(Level.ALL," The child node to be added belongs to some other Document. So Import the child node from that document and add it "); 
			}
			if(de.code == DOMException.NO_MODIFICATION_ALLOWED_ERR){
				logger.log(Level.ALL,"Modification in this context is not allowed ");
		    }
		    throw de;
		}
	}
	
	/**
	 * This method is used to remove the child node present in the parent node.
	 * 
	 * @param root - parent
	 * @param child - child
	 * @return Node - the parent node
	 * @exception Exception
	 */
	public static Node removeChild(Node root, Node child) throws Exception{
		try{
			if(isNodeExist(root, child)){
				// A "nodeindex" attribute selects one of several equal siblings by position, in
				// document order, with 0 for the first.
				if(checkForNodeId(child)){
					if(numberOfOccurences<=1){
						// The DOM node actually removed is the matched sibling recorded by
						// isNodeExist, not the passed-in child, which may belong to another
						// document.
						child=getActualChild();
						root.removeChild(child);
					}
					else{
						// For example, with three equal siblings and nodeindex="1", the second of
						// them is removed.
						Element[] arr = getSimilarNodes();
						removeExactNode(root,arr,child);
					}
				}
				else{
					child=getActualChild();
					root.removeChild(child);
				}
			}
			else{
				logger.log(Level.ALL,"The node to be deleted is not the child node of the given parent node"+child);
			}
			return root;
		}
		catch(DOMException de){
			if(de.code == DOMException.NOT_FOUND_ERR){
				logger.log(Level.ALL,"The Node to be deleted does not exists in the Context ");
			}
			if(de.code == DOMException.NO_MODIFICATION_ALLOWED_ERR){
				logger.log(Level.ALL,"Modification in this context is not allowed ");
		    }
		    throw de;
		}
	}
	private static int numberOfOccurences=0;
	/**
	 * The match count and the matched node are left in static fields that removeChild, insertNode
	 * and replaceNode read right after this call, so the class is not safe for concurrent use and
	 * nothing may run between the check and the read.
	 */
	public static boolean isNodeExist(Node root, Node child) {
		//counts the child nodes whose name and attributes (or text) match the given child; the last match is kept as the actual child
		NodeList nl = root.getChildNodes();
		int len =nl.getLength();
		// The counter is reset on every call, so it only ever describes the most recent
		// isNodeExist call.
		numberOfOccurences=0;
		boolean valueTobeReturned = false;
		Vector v = new Vector();
		int childCount = 0;
		NamedNodeMap childMap = child.getAttributes();
		// Attributes named "nodeindex" are skipped, but childCount is never read again, so a
		// "nodeindex" attribute on the child still takes part in no comparison.
		for(int k=0;k<childMap.getLength();k++){
			Node childNode = childMap.item(k);
			if(!childNode.getNodeName().equals("nodeindex")){
				childCount++;
			}
		}
		
		for(int i=0;i<len;i++){
			Node n=nl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE){
				NamedNodeMap nnm = n.getAttributes();
				int attLen = nnm.getLength();
				int count = 0;
				for(int j=0;j<attLen;j++){
					Node attNode=nnm.item(j);
					String name = attNode.getNodeName();
					String val = attNode.getNodeValue();
					// Each attribute of the existing node must equal the attribute of the same
					// name on the given child. The child may carry extra attributes, such as
					// "nodeindex", and still match.
					if(!((Element)child).getAttribute(name).equals(val)){
						break;
					}
					count++;
				}
				// A node with no attributes has count 0 and attLen 0, so it falls through to the
				// text comparison, never to this branch.
				if(count != 0 && count == attLen){
					if(n.getNodeName().equals(child.getNodeName())){
						actualChild=n;
						valueTobeReturned = true;
						// Only attribute matches are collected for removeExactNode. Text matches
						// update actualChild and the counter but are not added to this list.
						v.addElement(actualChild);
						numberOfOccurences+=1;
					}
				}
				else if(attLen==0 && n.getNodeName().equals(child.getNodeName())){
					NodeList nList = n.getChildNodes();
					int size = nList.getLength();
					for(int j=0;j<size;j++){
						Node tNode = nList.item(j);
						if(tNode.getNodeType() == Node.TEXT_NODE){
							NodeList list = child.getChildNodes();
							int length = list.getLength();
							for(int k=0;k<length;k++){
								Node ctNode = list.item(k);
								if(ctNode.getNodeType() == Node.TEXT_NODE){
									String cname = ctNode.getNodeValue();
									String pname = tNode.getNodeValue();
									// Whitespace-only text on either side is ignored. The
									// comparison is case-insensitive and not trimmed, so " a" does
									// not match "a".
									if(!cname.trim().equals("") && !pname.trim().equals("")){
										logger.log(Level.ALL,"");
										if(cname.equalsIgnoreCase(pname)){
											actualChild=n;
											numberOfOccurences+=1;
											valueTobeReturned = true;
										}	
									}
									
								}
						    }
					    }
					}	
				}
			}
		}
		// The array is rebuilt on every call, even when nothing matches, which leaves it empty.
		setSimilarNodes(v);
		return valueTobeReturned;
	}
	

	
	/**
	 * The new Node will be inserted before the Previous Node
	 * 
	 * @param parent - parent Node
	 * @param prevNode - Previous Node
	 * @param newNode - the new Node
	 * @return Node - the parent node
	 * @exception Exception
	 */
	
	public static Node insertNode(Node parent, Node prevNode, Node newNode) throws Exception{
		try{
			// The first check must come before the second, because each call overwrites the static
			// match state and only the second result is used.
			if(isNodeExist(parent, newNode)){
				logger.log(Level.ALL,"The node to be inserted, already exists in the parent node ");
				return parent;
			}
			if(isNodeExist(parent, prevNode)){
				// Insertion uses the last matching sibling in document order when several match.
				prevNode=getActualChild();
				parent.insertBefore(newNode,prevNode);
			}
			else{
			    logger.log(Level.ALL,"The reference node, before which the new node to be inserted does not exist in the given parent node");
			}
			return parent;
		}
		
		catch(DOMException de){
			if(de.code == DOMException.HIERARCHY_REQUEST_ERR){
				logger.log(Level.ALL,"This node can not be inserted in the Parent node. The child node to be inserted can either be the parent node's ancestor or the child node is not allowed to be part of the parent at this hirarchical level ");
			}
			if(de.code == DOMException.WRONG_DOCUMENT_ERR){
				logger.log(Level.ALL," The child node to be inserted belongs to some other Document. So Import the child node from that document and insert it "); 
			}
			if(de.code == DOMException.NO_MODIFICATION_ALLOWED_ERR){
				logger.log(Level.ALL,"Modification in this context is not allowed, i.e the parent Node is readonly ");
		    }
			if(de.code == DOMException.NOT_FOUND_ERR){
				logger.log(Level.ALL,"The reference(previous) Node before which the the new node to be inserted does not exists in the Context(parent Node) ");
		    }

		    throw de;
		}
	}
	
	/**
	 * Replace the existing child node. The replacing node will be in the same position where the original node is present.
	 * 
	 * @param parent - parent Node
	 * @param oldChild - into which the new Node is replaced
	 * @param newChild - The Node which replaces the old Node
	 * @return Node - the parent node
	 * @exception Exception
	 */
	public static Node replaceNode(Node parent, Node oldChild, Node newChild) throws Exception{
		try{
			if(isNodeExist(parent, newChild)){
				logger.log(Level.ALL,"The replacing node already exists in the parent node ");
				return parent;
			}
			if(isNodeExist(parent, oldChild)){
				// The replaced node is the last match found, and it is swapped in place.
				oldChild = getActualChild();
				parent.replaceChild(newChild, oldChild);
			}
			else{
			    logger.log(Level.ALL,"The node to be replaced does not exist in the given parent node");
			}
			return parent;
		}
		catch(DOMException de){
			if(de.code == DOMException.HIERARCHY_REQUEST_ERR){
				logger.log(Level.ALL,"This node can not be replaced in the Parent node. The child node replacing the existing child node can either be the parent node's ancestor or it is not allowed to be part of the parent at this hirarchical level ");
			}
			if(de.code == DOMException.WRONG_DOCUMENT_ERR){
				logger.log(Level.ALL," The new child node replacing the old child node belongs to some other Document. So Import the new child node from that document and replace the old child node "); 
			}
			if(de.code == DOMException.NO_MODIFICATION_ALLOWED_ERR){
				logger.log(Level.ALL,"Modification in this context is not allowed, i.e the parent Node is readonly ");
		    }
			if(de.code == DOMException.NOT_FOUND_ERR){
				logger.log(Level.ALL,"The old child Node which has to replaced does not exists in the Context(parent Node) ");
		    }
		    throw de;
		}
	}

	
	
	/**
	 * The attribute will be added to the node
	 * 
	 * @param parent - parent Node
	 * @param name - name of the attribute
	 * @param value - value of the attribute
	 * @return Node - the parent node
	 * @exception Exception
	 */	
	
	public static Node addAttribute(Node parent, String name, String value)throws Exception{
		try{
			Attr atr=((Element)parent).getAttributeNode(name);
			// Adding never overwrites: an existing attribute of that name is left unchanged.
			if(atr!=null){
				logger.log(Level.ALL,"Attribute mentioned for addition already exists in this node ");
				return parent;
			}
			((Element)parent).setAttribute(name, value);
			return parent;
		}
		catch(DOMException de){
			if(de.code == DOMException.INVALID_CHARACTER_ERR){
				logger.log(Level.ALL,"The attribute name contains illegal charecters ");
			}
			if(de.code == DOMException.NO_MODIFICATION_ALLOWED_ERR){
				logger.log(Level.ALL,"Modification in this context is not allowed, i.e the parent Node is readonly ");
		    }
		    throw de;
		}
	}

	
	
	/**
	 * The attributes will be added to the node
	 * 
	 * @param parent - parent Node
	 * @param names - names of the attributes
	 * @param values - values of the attribute
	 * @return Node - the parent node
	 * @exception Exception
	 */		
	public static Node addAttributes(Node parent, String[] names, String[] values)throws Exception{
		int nameLen =names.length;
		int valLen = values.length;
		// If the array lengths differ, nothing is applied. Otherwise attributes are applied one by
		// one, and an exception part-way leaves the earlier ones set.
		if(nameLen == valLen){
			for(int i=0;i<nameLen;i++){
				parent =addAttribute(parent, names[i], values[i]);
			}
			return parent;
		}
		else{
			logger.log(Level.ALL,"The name array and the values array of the attribute are not equal in size ");
			return parent;
		}
	}

	
	/**
	 * The value of the attribute will be modified.
	 * 
	 * @param parent - parent Node
	 * @param name - name of the attribute
	 * @param value - value of the attribute
	 * @return Node - the parent node
	 * @exception Exception
	 */	
	public static Node modifyAttribute(Node parent, String name, String value)throws Exception{
		try{
			Attr atr=((Element)parent).getAttributeNode(name);
			// Modifying never creates: an absent attribute stays absent.
			if(atr==null){
				logger.log(Level.ALL,"No such attribute exists for modification ");
				return parent;
			}
			((Element)parent).setAttribute(name, value);
			return parent;
		}
		catch(DOMException de){
			if(de.code == DOMException.INVALID_CHARACTER_ERR){
				logger.log(Level.ALL,"The attribute name contains illegal charecters ");
			}
			if(de.code == DOMException.NO_MODIFICATION_ALLOWED_ERR){
				logger.log(Level.ALL,"Modification in this context is not allowed, i.e the parent Node is readonly ");
		    }
		    throw de;
		}
	}

	
	/**
	 * The values of the attributes will be modified.
	 * 
	 * @param parent - parent Node
	 * @param names - names of the attributes
	 * @param values - values of the attribute
	 * @return Node - the parent node
	 * @exception Exception
	 */	
	public static Node modifyAttributes(Node parent, String[] names, String[] values)throws Exception{
		int nameLen =names.length;
		int valLen = values.length;
		if(nameLen == valLen){
			for(int i=0;i<nameLen;i++){
				parent =modifyAttribute(parent, names[i], values[i]);
			}
			return parent;
		}
		else{
			logger.log(Level.ALL,"The name array and the values array of the attribute are not equal in size ");
			return parent;
		}
	}
	
	
	/**
	 * The attribute will be removed from the parent node.
	 * 
	 * @param parent - parent Node
	 * @param name - name of the attribute
	 * @return Node - the parent node
	 * @exception Exception
	 */	
	public static Node removeAttribute(Node parent, String name)throws Exception{
		try{
			Attr atr=((Element)parent).getAttributeNode(name);
			if(atr==null){
				logger.log(Level.ALL,"No such attribute exists for deletion ");
				return parent;
			}
			((Element)parent).removeAttribute(name);
			return parent;
		}
		catch(DOMException de){
			if(de.code == DOMException.NO_MODIFICATION_ALLOWED_ERR){
				logger.log(Level.ALL,"Modification in this context is not allowed, i.e the parent Node is readonly ");
		    }
		    throw de;
		}
	}

	/**
	 * The attributes will be removed from the parent node.
	 * 
	 * @param parent - parent Node
	 * @param names - names of the attribute
	 * @return Node - the parent node
	 * @exception Exception
	 */	

	public static Node removeAttributes(Node parent, String[] names)throws Exception{
		int len = names.length;
		for(int i=0;i<len;i++){
			parent =removeAttribute(parent, names[i]);
		}
		return parent;
	}


	private static Node getActualChild() {
		return actualChild;
	}
	
	
	/**
	 * Get the child nodes of the parent node.
	 * 
	 * @param parent - parent Node
	 * @return Enumeration - enumeration of child nodes
	 */	

	public static Enumeration getChildren(Node parent){
		NodeList childList = parent.getChildNodes();
		Vector childsVec = new Vector();
		for(int i=0;i<childList.getLength();i++){
			Node child = childList.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE){
				childsVec.addElement(child);
			}
		}
		return childsVec.elements();
	}

	
	
	/**
	 * Parse the given xml file and return the document object.
	 * 
	 * @param xmlfile - xml file 
	 * @return Document - the parsed document
	 */	
	public static Document parse(File xmlfile) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document xmlDocArg = null;
		try {
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			xmlDocArg = docBuilder.parse(xmlfile);
		}

		catch (SAXParseException err) {
		// Parse failures are only logged, and the method returns null. Callers must check for
		// null.
		StringBuffer errBuff=new StringBuffer();
			errBuff.append("Error occurred while parsing the uri ");
			errBuff.append(err.getSystemId());
			errBuff.append(", at line "+ err.getLineNumber());
			errBuff.append("\n   " + err.getMessage());
			
			throwParseException(errBuff.toString());
		} 
		catch (SAXException e) {
			Exception x = e.getException();
			if(x == null){
				x = e;
			}
			throwParseException(x.getMessage());
		} 
		catch (ParserConfigurationException pcEx) {
			logger.log(Level.ALL," Exception occured while parsing the "+xmlfile+" file");
		}
		catch (IOException ie){
			logger.log(Level.ALL,"IO Exception ");

		}
		catch (Throwable t) {
			throwParseException(t.getMessage());
		}

		return xmlDocArg;
	}

	/**
	 * show logger the log message when the parsing is failed
	 * 
	 * @param message
	 */	
	private static void throwParseException(String message) {
		logger.log(Level.ALL,message);
	}
	
	/**
	 * get the attribute list of the given node
	 * 
	 * @param node
	 * @return Hashtable - list of attributes in the node
	 */	
	public static Hashtable getAttributeList(Node node){
	Hashtable attrList=new Hashtable();
	NamedNodeMap nodemap=node.getAttributes();
	int length=nodemap.getLength();
	int index=0;
	while(index<length){
		Node n=nodemap.item(index++);
		String attrName=n.getNodeName();
		String attrValue=n.getNodeValue();
		attrList.put(attrName,attrValue);
	}
	return attrList;

}

	public static void saveFile(String fileName,Document xmlDoc) throws Exception{
		TransformerFactory fac=TransformerFactory.newInstance();
		Transformer trans=fac.newTransformer();
	
		// The original encoding and DOCTYPE are carried over so the rewritten file keeps its
		// declaration. UTF-8 is used when the first non-blank line has no encoding.
		DocumentType dtdElement = xmlDoc.getDoctype();
		String dtdSystemId=null;
		String encoding=getEncoding(new File(fileName));
		int fileSepIndex=-1;
		String dtdFile=null;
		if(dtdElement!=null){
			dtdSystemId=dtdElement.getSystemId();
			if(dtdSystemId!=null){
				dtdFile=determineRelativePath(fileName,dtdSystemId);
			}
		}
		
		if(encoding==null){
			encoding="UTF-8";
		}
		trans.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
		if(dtdFile!=null){
			trans.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_SYSTEM, dtdFile);
		}
		trans.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, encoding);
			
		// The same encoding name drives both the writer and the XML declaration, so the bytes on
		// disk agree with the declared encoding.
		Writer writer=new OutputStreamWriter(new FileOutputStream(fileName),encoding);	
		// Only the document element is serialized, so top-level comments and processing
		// instructions outside the root are not written.
		DOMSource domSource=new DOMSource(xmlDoc.getDocumentElement());
		StreamResult streamResult=new StreamResult(writer);
		trans.transform(domSource,streamResult);
		try {
			if(writer!=null) {
				writer.flush();
				writer.close();
			}
		} catch(IOException ex) {
			logger.log(Level.ALL,"Exception while writing file " + ex);
			ex.printStackTrace();
		}
	}

	public static String determineRelativePath(String fileName,String dtdSystemId){
		File xmlFile = new File(fileName);
		String xmlPath=xmlFile.getAbsolutePath();
		String fileSeparator = "/";
		// Text up to the first colon, such as a "file" scheme, is dropped. If there is no colon,
		// index is -1 and the whole id is kept.
		int index=dtdSystemId.indexOf(":");
		String dtdFile=dtdSystemId.substring(index+1);
		// Backslashes are normalized so Windows paths tokenize the same way as the DTD path.
		xmlPath=xmlPath.replace('\\', '/');
		Vector xmlTokens=getTokens(xmlPath,fileSeparator);
		Vector dtdTokens=getTokens(dtdFile,fileSeparator);
		int xmlTokenCount=xmlTokens.size();
		int dtdTokenCount=dtdTokens.size();
		String temp=null;
		String str="";
		String dString="";
		int count = 0;
		// For example, xml "/a/b/c.xml" and DTD "/a/b/d.dtd" share "/a/b". The result is "d.dtd",
		// relative to the XML file's directory.
		count= xmlTokenCount < dtdTokenCount ? xmlTokenCount : dtdTokenCount;
		for(int k=0;k < count ;k++){
			if(xmlTokens.elementAt(k).equals(dtdTokens.elementAt(k))){
				str=(String)dtdTokens.elementAt(k);
				dString=dString+fileSeparator+str;
			}else{
				break;
			}
		}
		if(dString.trim().equals("") || dString.equals(fileSeparator)){
			// Without a shared leading directory, the DTD path after its first ":" is returned
			// whole as the DOCTYPE system id.
			return dtdFile;
		}else {
			dString=dString+fileSeparator;

			int dLength=dString.trim().length();
			// This relies on the shared prefix occurring in dtdFile. A DTD path without a leading
			// "/" shifts the cut.
			int indexStr=dtdFile.indexOf(dString);
			temp=dtdFile.substring(indexStr+dLength);
			return temp;

		}
	}

	public static Vector getTokens(String fileName,String separator){
		Vector vec=new Vector();
		StringTokenizer strTokens=new StringTokenizer(fileName,separator);
		int count=strTokens.countTokens();
		for(int i=0;i<count;i++){
			String str= strTokens.nextToken();
			vec.add(str);
		}
		return vec;
	}

	public static String getEncoding(File f){
		BufferedReader br = null;
		String line = null;
		String encodingString = null;
		try {
			br = new BufferedReader(new FileReader(f));
			while ((line = br.readLine()) != null){
				if(!line.trim().equals("")){
					break;
				}
			}
			// A file with no non-blank line leaves line null. The resulting exception is caught
			// below, and null is returned.
			int i=line.lastIndexOf("encoding");
			if(i==-1){
				return null;
			}
			// Only double-quoted values are found. A single-quoted encoding makes start -1, and
			// the substring reads from the line start.
			int start=line.indexOf('\"',i);
			int end=line.indexOf('\"',(start+1));
			encodingString = line.substring(start+1, end);
		}
		catch(IOException ioe) {
			logger.log(Level.ALL,"Error when reading from file " + ioe);
		}
		catch(Exception e) {
			logger.log(Level.ALL,"Error while setting the Encoding " + e);
		}
		finally {
			try {
				if(br!=null)br.close();
			} 
			catch(IOException ioee) {
				logger.log(Level.ALL,"Error while closing the stream "+ioee);
			}
		}
		return encodingString;
	}




	public static void removeExactNode(Node root,Element[] eArr, Node child){
		Element e =(Element)child;
		String indexValue = e.getAttribute("nodeindex");
		// The value must be a decimal integer, otherwise NumberFormatException propagates to
		// removeChild. The array comes from the preceding isNodeExist call.
		int intValue = Integer.parseInt(indexValue);
		int len = eArr.length;
		try{
			if(intValue<len && intValue>=0){
				root.removeChild(eArr[intValue]);
			}
			else{
				logger.log(Level.ALL,"Such a Node "+child+"with a nodeindex "+intValue+" does not exist");
			}
		}
		catch(DOMException de){
			if(de.code == DOMException.NOT_FOUND_ERR){
				logger.log(Level.ALL,"The Node to be deleted does not exists in the Context ");
			}
			if(de.code == DOMException.NO_MODIFICATION_ALLOWED_ERR){
				logger.log(Level.ALL,"Modification in this context is not allowed ");
		    }
		    throw de;
		}
	}
	public static void setSimilarNodes(Vector v){
		int vLen = v.size();
		eArr =new Element[vLen];
		for(int i=0;i<vLen;i++){
			eArr[i]=(Element)v.elementAt(i);
		}
	}

	public static Element[] getSimilarNodes(){
		return eArr;
	}

	public static boolean checkForNodeId(Node child){
		Element e =(Element)child;
		String nodeIdVal = e.getAttribute("nodeindex");
		// The literal "null" in any case is treated the same as an absent "nodeindex".
		if(nodeIdVal!=null && !nodeIdVal.equalsIgnoreCase("null") && !nodeIdVal.equals("")){
			return true;
		}
		else{
			return false;
		}
	}
	public static void main(String[] args) {

	}
}
