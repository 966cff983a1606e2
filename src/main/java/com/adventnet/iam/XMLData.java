/*
 * Converts maps of named values to and from XML, with the map's keys as attribute or child-element
 * names. toXMLString builds a DOM tree through writeData and serializes it, writeEventData emits
 * the same shape as StAX events, and the initialize overloads parse XML back into a map. Nested
 * XMLData values become child elements named by their runtime class name, and parsing loads
 * classes by those names. DocumentBuilder and Transformer instances are cached per thread, and a
 * lazily loaded list of ignored keys is shared by the equals(XMLData) comparison.
 */
package com.adventnet.iam;

import com.adventnet.iam.security.SecurityUtil;
import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLData
{
	public static final java.util.logging.Logger logger = Logger.getLogger(XMLData.class.getName());

	/**
	 * Key-to-value content that serialization reads and initialize(Map) replaces; null means
	 * nothing is written.
	 */
	public Map<String, Object> data = null;
	/**
	 * One parser per thread, created on first use by toXMLString or initialize(String) and reused
	 * afterwards, because a DocumentBuilder must not be shared between threads.
	 */
	static ThreadLocal<DocumentBuilder> currentDocBuilder = new ThreadLocal<DocumentBuilder>();
	/**
	 * Stays null if creation fails in the static block; each later transform then fails inside
	 * toXMLString's catch.
	 */
	static TransformerFactory transformerFactory = null;
	static ThreadLocal<Transformer> currentTransformer = new ThreadLocal<Transformer>();
	static
	{
		try {
			transformerFactory = TransformerFactory.newInstance();
		} catch (Exception e) {
			logger.log(Level.WARNING, null, e);
		}
	}

	public XMLData()
	{
	}

	public XMLData(Map<String, Object> data)
	{
		this.data = data;
	}

	public String getEntityName()
	{
		return getClass().getName();
	}

	/**
	 * Returns null when data is null. If an exception occurs after the StringWriter exists, it is
	 * logged and whatever text was written so far, possibly empty, is returned instead of null.
	 */
	public String toXMLString()
	{
		Writer writer = null;
		if(data == null)
		{
			return null;
		}
		try
		{
			DocumentBuilder docBuilder = currentDocBuilder.get();
			if(docBuilder == null)
			{
				docBuilder = SecurityUtil.getDocumentBuilder();
				currentDocBuilder.set(docBuilder);
			}
			Document document = docBuilder.newDocument();
			writeData(document, null);
			writer = new StringWriter();
			// Only the root element is transformed, so the result holds the element tree without a
			// document node of its own.
			DOMSource domSource = new DOMSource(document.getDocumentElement());
			StreamResult streamResult = new StreamResult(writer);
			Transformer trans = currentTransformer.get();
			if(trans == null)
			{
				trans = transformerFactory.newTransformer();
				currentTransformer.set(trans);
			}
			trans.transform(domSource, streamResult);
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "@@@XMLData Exception while creating XML file",ex);
		}
		finally
		{
			if(writer != null)
			{
				try
				{
					writer.flush();
					writer.close();
				}
				catch(IOException ex)
				{
					logger.log(Level.WARNING, "@@@XMLData Exception while closing file",ex);
				}
			}
		}
		return writer != null ? writer.toString() : null;
	}

	/**
	 * With a null parent, the element becomes the document root; otherwise it is appended under
	 * the parent. Either way, each non-null entry becomes an attribute or a nested element of the
	 * new element.
	 */
	public void writeData(Document document, Element parentElement) throws Exception
	{
		Element currentElement = null;
		if(parentElement == null)
		{
			parentElement = document.createElement(getEntityName());
			document.appendChild(parentElement);
			currentElement = parentElement;
		}
		else
		{
			currentElement = document.createElement(getEntityName());
			parentElement.appendChild(currentElement);
		}
		// Refreshes the field through getData, so a subclass that overrides getData has its result
		// stored here before writing.
		data = getData();
		if(data == null)
		{
			return;
		}
		Set<String> keys = data.keySet();
		for(String key : keys)
		{
			Object value = data.get(key);
			if(value == null)
			{
				continue;
			}
			if(value instanceof Collection)
			{
				// The index counts only written elements: an XMLData with null data is skipped
				// before i++, so in [a, emptyData, "x"] the string "x" is written by Arg with
				// index 1.
				int i = 0;
				for(Object obj : (Collection<Object>) value)
				{
					if(obj instanceof XMLData )
					{
						XMLData subXMLData = (XMLData) obj;
						if(subXMLData==null || subXMLData.getData()==null)
						{
							continue;
						}
						subXMLData.writeData(document, currentElement);
					}
					else
					{
						Arg arg=new Arg(i,obj);
						arg.writeData(document, currentElement);
					}
					i++;
				}
			}
			else if(value instanceof Object[])
			{
				// Any Object[] value must actually be an XMLData[], or this cast throws
				// ClassCastException, which propagates to the caller.
				for(XMLData subXMLData : (XMLData[]) value)
				{
					if(subXMLData==null || subXMLData.data==null)
					{
						continue;
					}
					subXMLData.writeData(document, currentElement);
				}
			}
			else if(value instanceof Message)
			{
				currentElement.setAttribute(key, IAMUtil.BASE16_ENCODE(((Message) value).toByteArray()));
			}
			else if(value instanceof XMLData)
			{
				((XMLData) value).writeData(document, currentElement);
			}
			else if(value instanceof byte[])
			{
				currentElement.setAttribute(key, B2S((byte[]) value));
			}
			else
			{
				currentElement.setAttribute(key, VAL(value));
			}
		}
	}


	/**
	 * Checks the data field directly rather than getData. Two passes over the keys are needed
	 * because a StAX writer accepts attributes only before the element's first child, so plain
	 * values are written first and nested XMLData second.
	 */
	public void writeEventData(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException
	{
		if(data == null)
		{
			return;
		}
		StartElement startElement;
		startElement = eventFactory.createStartElement("", "", getEntityName());
		writer.add(startElement);
		Set<String> keys = data.keySet();
		for(String key : keys)
		{
			Object value = data.get(key);
			if(value==null || (value instanceof Collection) || (value instanceof Object[]) || (value instanceof XMLData))
			{
				continue;
			}
			if(value instanceof Message)
			{
				Attribute attribute=eventFactory.createAttribute(key,IAMUtil.BASE16_ENCODE(((Message) value).toByteArray()));
				writer.add(attribute);
			}
			else if(value instanceof byte[])
			{
				Attribute attribute=eventFactory.createAttribute(key,B2S((byte[]) value));
				writer.add(attribute);
			}
			else
			{
				Attribute attribute=eventFactory.createAttribute(key,VAL(value));
				writer.add(attribute);
			}
		}
		for(String key : keys)
		{
			Object value = data.get(key);
			if(value == null)
			{
				continue;
			}
			if(value instanceof Collection)
			{
				int i = 0;
				for(Object obj : (Collection<Object>) value)
				{
					if(obj instanceof XMLData )
					{
						XMLData subXMLData = (XMLData) obj;
						if(subXMLData==null || subXMLData.getData()==null)
						{
							continue;
						}
						subXMLData.writeEventData(writer,eventFactory);
					}
					else
					{
						Arg arg=new Arg(i,obj);
						arg.writeEventData(writer, eventFactory);
					}
					i++;
				}
			}
			else if(value instanceof Object[])
			{
				for(XMLData subXMLData : (XMLData[]) value)
				{
					if(subXMLData==null || subXMLData.data==null)
					{
						continue;
					}
					subXMLData.writeEventData(writer,eventFactory);
				}
			}
			else if(value instanceof XMLData)
			{
				((XMLData) value).writeEventData(writer,eventFactory);
			}
		}
		EndElement endElement;
		endElement = eventFactory.createEndElement("", "", getEntityName());
		writer.add(endElement);
	}

	/**
	 * Attributes are stored as String values. Child elements are grouped by name into lists, so a
	 * single nested object comes back as a one-element list, and byte[] or Message values come
	 * back as their encoded strings.
	 */
	public void initialize(Node node) throws IAMException
	{
		Map<String, Object> map = new HashMap<String, Object>();
		try
		{
			NamedNodeMap nmap = ((Element) node).getAttributes();
			for(int i=0; i < nmap.getLength();i++)
			{
				String key = nmap.item(i).getNodeName();
				String value = nmap.item(i).getNodeValue();
				map.put(key, value);
			}
			NodeList nodeList = node.getChildNodes();
			if(nodeList.getLength() > 0)
			{
				for(int i=0; i < nodeList.getLength(); i++)
				{
					Node chNode = nodeList.item(i);
					if(chNode.getNodeType() ==Node.ELEMENT_NODE)
					{
						// child element names are class names of XMLData subclasses
						String entityName = chNode.getNodeName();
						// Loading without initializing the class; newInstance then needs an
						// accessible no-argument constructor.
						Class<? extends XMLData> entityClass = Class.forName(entityName, false, XMLData.class.getClassLoader()).asSubclass(XMLData.class);
						XMLData subXMLData = entityClass.newInstance();
						subXMLData.initialize(chNode);
						// Repeated child names append to one shared list, keeping document order.
						List<XMLData> children = map.containsKey(entityName) ? (List<XMLData>) map.get(entityName) : new ArrayList<XMLData>();
						children.add(subXMLData);
						map.put(entityName, children);
					}
				}
			}
			// Called last so that a subclass override receives the complete map, including nested
			// lists.
			initialize(map);
		}
		catch(Exception ex)
		{
			// Any failure, including an unknown class name or a non-element root, is wrapped under
			// one error code.
			throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
		}
	}

	public void initialize(String xmlStr) throws IAMException
	{
		if(xmlStr == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101,"Null Xml String");
		}
		// getBytes uses the platform default charset, so parsing depends on it matching the text's
		// encoding.
		InputStream in = new ByteArrayInputStream(xmlStr.getBytes());
		try
		{
			DocumentBuilder docBuilder = currentDocBuilder.get();
			if(docBuilder == null)
			{
				docBuilder = SecurityUtil.getDocumentBuilder();
				currentDocBuilder.set(docBuilder);
			}
			Document doc = docBuilder.parse(in);
			Node rootNode = doc.getDocumentElement();
			initialize(rootNode);
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING,"Problemetic  XMLString being parsed :: ",ex);
			logger.log(Level.FINE,"xml string :",xmlStr);
			throw new IAMException(IAMException.IAMErrorCode.Z101,ex);
		}
	}

	/**
	 * Subclasses override this to populate their own fields; the base version only stores the map.
	 */
	public void initialize(Map<String, Object> map)
	{
		//Subclass can initialize to object
		this.data = map;
	}

	/**
	 * Null is written as an empty string, never as the word null.
	 */
	public static String VAL(Object value)
	{
		return value != null ? value.toString() : "";
	}

	/**
	 * Builds a user with two references to the same email object, prints its XML, parses that XML
	 * into a new object and prints the result again. The threadtest argument also starts five
	 * parsing threads.
	 */
	public static void main(String[] args) throws Throwable
	{
		HashMap<String, Object> emap = new HashMap<String, Object>();
		emap.put("EMAIL_ID", "user@mail.example");
		emap.put("STATUS", 1);
		XMLData eVo = new XMLData(emap);

		List<XMLData> eVos = new ArrayList<XMLData>();
		eVos.add(eVo);
		eVos.add(eVo);

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("FULL_NAME","Sample User");
		map.put("DISPLAY_NAME","sampleuser");
		map.put("EMAILS",eVos);

		XMLData userVo = new XMLData(map);
		String xmlStr = userVo.toXMLString();
		logger.log(Level.INFO, "ORIG XML : \n{0}", xmlStr);

		userVo = new XMLData(null);
		userVo.initialize(xmlStr);

		logger.log(Level.INFO, "LOADED XML : \n{0}", userVo.toXMLString());
		if(args.length>0 && args[0].equals("threadtest"))
		{
			for(int i=0; i < 5; i++)
			{
				Test t = new Test(xmlStr);
				t.start();
			}
		}
	}

	/**
	 * Reparses the same XML every 100 ms without end, exercising the per-thread parser cache under
	 * concurrent use.
	 */
	public static class Test extends Thread
	{
		public Test(String xml)
		{
			xmlStr = xml;
		}
		public String xmlStr=null;
		public void run()
		{
			logger.log(Level.INFO, "Starting test thread :{0}", this);
			XMLData userVo = new XMLData(null);
			while(true)
			{
				try
				{
					sleep(100);
					userVo.initialize(xmlStr);
				}
				catch(Exception e)
				{
					logger.log(Level.WARNING, null, e);
				}
			}
		}
	}

	public Map<String, Object> getData()
	{
		return data;
	}

	// each byte is widened to a char before Base64 encoding
	public static String B2S(byte[] bytes)
	{
		StringBuilder stringBuffer = new StringBuilder();
		for(byte c: bytes)
		{
			stringBuffer.append((char) c);
		}
		String chars = stringBuffer.toString();
		// The widened chars are re-encoded with the platform default charset before Base64
		// encoding.
		return IAMUtil.BASE64_ENCODE(chars.getBytes(), true);
	}

	/**
	 * Reverses B2S by decoding Base64, building a string with the default charset and keeping only
	 * the low 8 bits of each char. It returns null and logs the error if decoding fails.
	 */
	public static byte[] S2B(String str)
	{
		byte[] cleartext = null;
		try
		{
			cleartext = IAMUtil.BASE64_DECODE(str);
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
			return null;
		}
		str = new String(cleartext);
		char[] strc = str.toCharArray();
		byte[] bytes = new byte[str.length()];
		int i = 0;
		for(char c: strc)
		{
			bytes[i] = (byte) c;
			i++;
		}
		return bytes;
	}
	/**
	 * Loaded once from the comparision.keys.ignore property on the first ignore call. clearKeys
	 * resets it so that the next call rereads the property.
	 */
	private static List<String> keysToIgnore=null;
	public static void clearKeys()
	{
		keysToIgnore=null;
	}
	public static boolean ignore(String key)
	{
		if(keysToIgnore==null)
		{
			String keys=IAMProxy.getProperty("comparision.keys.ignore","");
			String[] keyArr=keys.split(",");
			keysToIgnore=new ArrayList<>();
			keysToIgnore.addAll(Arrays.asList(keyArr));
		}
		return keysToIgnore.contains(key);
	}
	/**
	 * This overloads rather than overrides Object.equals. Only keys present in this object's map
	 * are checked, so extra keys in the argument never cause a mismatch. Every mismatch is logged
	 * before the overall result is returned.
	 */
	public boolean equals(XMLData xmlData)
	{
		if(xmlData==null)
		{
			return false;
		}
		logger.log(Level.FINE,"Checking for {0}",xmlData.getClass().getName());
		Map<String, Object> currentMap=getData();
		Map<String, Object> incomingMap=xmlData.getData();
		if(currentMap==null && incomingMap==null){
			return true;
		}else if(currentMap==null || incomingMap==null){
			logger.log(Level.INFO,"Either of one of the map is null.");
			return false;
		}
		boolean isEqual=true;
		for(String key:currentMap.keySet())
		{
			if(ignore(key))
			{
				logger.log(Level.INFO,"Key Ignored : \"{0}\"",key);
				continue;
			}
			if(!incomingMap.containsKey(key))
			{
				isEqual=false;
				logger.log(Level.INFO,"key not found : \"{0}\"",key);
				continue;
			}
			Object currentValue=currentMap.get(key);
			Object incomingValue=incomingMap.get(key);
			// Each current element only needs some equal element in the incoming list, so
			// duplicates and order are not compared: [a, a] matches [a].
			if(currentValue instanceof ArrayList)
			{
				ArrayList<XMLData> currentValues=(ArrayList) currentValue;
				ArrayList<XMLData> incomingValues=(ArrayList) incomingValue;
				if(incomingValues==null)
				{
					logger.log(Level.INFO,"Incoming value is null. So returning");
					isEqual=false;
					continue;
				}
				for(int i=0;i<currentValues.size();i++)
				{
					boolean matched=false;
					for(int j=0;j<incomingValues.size();j++)
					{
						// The list elements are typed XMLData, so this call resolves to
						// equals(XMLData) and compares nested objects recursively.
						if(incomingValues.get(j).equals(currentValues.get(i)))
						{
							matched=true;
							break;
						}
					}
					if(!matched)
					{
						logger.log(Level.INFO,"No matching content with : {0}",currentValues.get(i));
						isEqual=false;
						break;
					}
				}
			}
			else
			{
				// Values are compared by toString, so an Integer 1 matches the String "1" that
				// initialize produces when parsing attributes.
				if(currentValue==null && incomingValue==null || currentValue!=null && incomingValue!=null && currentValue.toString().equals(incomingValue.toString()))
				{
					continue;
				}
				logger.log(Level.INFO,"Comparision failed for key \"{0}\": \"{1}\" \"{2}\"",new Object[]{key,currentValue,incomingValue});
				isEqual=false;
			}
		}
		if(isEqual){
			logger.log(Level.FINE,"Success in comparing... {0}, {1}",new Object[]{getClass().getName(),xmlData.getClass().getName()});
		}
		return isEqual;
	}
}
