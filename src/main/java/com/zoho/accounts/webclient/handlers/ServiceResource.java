/*
 * Publishes the public services as a JSON resource. fetch reads every service from the service API
 * and keeps only those flagged public. It wraps a JSON object keyed by service name in a writable
 * resource bound to the request URI.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.Service;
import com.adventnet.iam.internal.Util;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.Collection;

import org.json.JSONObject;

public class ServiceResource {
	public ResourceObject fetch(ICRESTUri restURI) throws ICRESTException {
		WriteResourceObject wro = new WriteResourceObject(restURI);
		Collection<Service> allServices = Util.SERVICEAPI.getAllServices();
		JSONObject services = new JSONObject();
		// An empty service collection yields an empty JSON object, and a repeated service name
		// keeps only the last entry put.
		if(allServices.size() >0){
			for (Service service : allServices) {
				JSONObject temp = new JSONObject();
				if(service.isPublic()){
					temp.put("servicename", service.getServiceName());
					temp.put("displayname", service.getDisplayName());
					services.put(service.getServiceName(), temp);
				}
			}
		}
		wro.setResourceObject(new DefaultResourceObject(services));
		return wro;
	}
}
