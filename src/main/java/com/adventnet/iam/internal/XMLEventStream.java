/*
 * Streams the results of a reflected method call as XML into an HTTP response, in batches. The
 * constructor gets a VO iterator, and next groups up to VOIterator.getLimit() items per batch.
 * Calls must go startStreaming, then streamXMLData while hasNext, then stopStreaming; the last two
 * throw IAMException Z101 if startStreaming has not created the writer. writeDataInXMLEventStream
 * runs that sequence and returns whether it wrote the response.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.Arg;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.VO;
import com.adventnet.iam.XMLData;
import com.adventnet.iam.iterators.VOIterator;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;

import org.apache.catalina.connector.ClientAbortException;

public class XMLEventStream implements Iterator<Collection<VO>>
{
	private static final Logger LOGGER = Logger.getLogger(XMLEventStream.class.getName());
	private static final XMLOutputFactory XML_OUTPUT_FACTORY = XMLOutputFactory.newInstance();
	private static final XMLEventFactory XML_EVENT_FACTORY = XMLEventFactory.newInstance();
	
	private XMLEventWriter writer = null;
	private Iterator<VO> iterator = null;
	
	/**
	 * Reuses an iterator VOIterator already holds for this method and arguments if there is one,
	 * else creates a new one.
	 */
	public XMLEventStream(Object proxy, Method method, Object[] args) throws Exception {
		iterator = VOIterator.getIterator(method, args);
		if(iterator == null) {
			iterator = new VOIterator(proxy, method, args);
		}
	}
	
	/**
	 * Writes the XML declaration and opens an element named after Arg's class with order="0" and
	 * type set to Collection's class name; the element stays open until stopStreaming.
	 */
	public void startStreaming(OutputStream os) throws XMLStreamException {
		writer = XML_OUTPUT_FACTORY.createXMLEventWriter(os);
		//start Document
		StartDocument startDocument = XML_EVENT_FACTORY.createStartDocument("UTF-8", "1.0");
		writer.add(startDocument);
		//start Arg
		StartElement startElement = XML_EVENT_FACTORY.createStartElement("", "", Arg.class.getName());
		writer.add(startElement);
		//Add Attributes
		Attribute orderAttribute = XML_EVENT_FACTORY.createAttribute("order", "0");
		writer.add(orderAttribute);
		
		String type = Collection.class.getName();
		Attribute typeAttribute = XML_EVENT_FACTORY.createAttribute("type", type);
		writer.add(typeAttribute);
	}

	@Override
	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	@Override
	public Collection<VO>  next()
	{
		Collection<VO> l = null;
		int i = 0;
		
		// Fills one batch up to the limit; with a limit of 100 and 250 items left, successive
		// calls return 100, 100 and 50. Returns null, not an empty list, when nothing is left.
		while(iterator.hasNext()){
			if(l == null){
				l = new ArrayList<VO>(VOIterator.getLimit());
			}
			l.add(iterator.next());
			i++;
			if(i == VOIterator.getLimit()){
				break;
			}
		}

		return l;
	}
	@Override
	public void remove() {
		throw new UnsupportedOperationException("XMLEventStream Iterator : remove method is not supported");
	}
	
	public void streamXMLData() throws XMLStreamException, IAMException
	{
		checkStream();
		// Each item is cast to XMLData, so the iterator must yield XMLData objects; flushing after
		// every batch sends it out before the next is fetched.
		Collection<VO> list = next();
		if(list != null){
			for(Object vo : list)
			{
				((XMLData)vo).writeEventData(writer, XML_EVENT_FACTORY);
			}
			writer.flush();
		}
	}
	
	public void stopStreaming() throws XMLStreamException, IAMException
	{
		checkStream();
		
        // Closes the Arg element opened by startStreaming before ending the document.
        EndElement endElement = XML_EVENT_FACTORY.createEndElement("", "", Arg.class.getName());
        writer.add(endElement);
              
        writer.add(XML_EVENT_FACTORY.createEndDocument());
        writer.close();
	}
	
	private void checkStream() throws IAMException {
		if(writer == null) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, "Streaming not yet started");
		}
	}
	
	public static boolean writeDataInXMLEventStream(Object proxy,HttpServletResponse response,Method method, Object[] args) throws IAMException
	{
		try
		{
			XMLEventStream eventStream = new XMLEventStream(proxy, method, args);
			// With no data nothing is written and false is returned, leaving the response to the
			// caller.
			if(!eventStream.hasNext()) { 
				return false;
			}
			eventStream.startStreaming(response.getOutputStream());
			while(eventStream.hasNext())
			{
				eventStream.streamXMLData();
			}
			eventStream.stopStreaming();
			return true;
		}
		catch(Exception ex)
		{
			 // IAMExceptions propagate except AGENT_CACHE_MISS_404, which falls through to the
			 // last branch; a ClientAbortException cause counts as handled and returns true, and
			 // other failures are logged and return false.
			 if((ex instanceof IAMException) && !IAMException.IAMErrorCode.AGENT_CACHE_MISS_404.getErrorCode().equalsIgnoreCase(((IAMException)ex).getErrorCodeObj().getErrorCode())){
				 throw (IAMException)ex;
			 } else if((Object)ex.getCause() instanceof ClientAbortException) {
				 LOGGER.log(Level.WARNING, "@@@@XMLEVENTSTREAM: Client aborted while streaming the xml data. ClassName : {0}, MethodName : {1}, Ex : {2}", 
						new Object[]{method.getDeclaringClass().getName(), method.getName(), ex.getCause()});
				 return true;
			 } else{
				 LOGGER.log(Level.WARNING, "@@@@XMLEVENTSTREAM: Exception while streaming the xml data. ClassName : {0}, MethodName : {1}, Ex : {2}", 
						 new Object[]{method.getDeclaringClass().getName(), method.getName(), ex});
				 return false;
			 }
		}
	}

}
