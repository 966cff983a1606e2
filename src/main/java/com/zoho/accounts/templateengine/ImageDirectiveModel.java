/*
 * FreeMarker directive that, on each use in a template, prints cid:<cid> and records how that
 * image is to be fetched, keyed by the cid. An entry built from zid holds the zid plus a photo
 * type and size matched case-insensitively from the type and size attributes, defaulting to
 * APPACCOUNT and THUMBNAIL. Otherwise the entry holds the img_id model and, if given, the img_path
 * model. After rendering, the caller reads the collected entries through getImageAtributes.
 */
package com.zoho.accounts.templateengine;

import com.zoho.accounts.PhotoUtil;

import freemarker.core.Environment;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class ImageDirectiveModel implements TemplateDirectiveModel{
	public static final String CONTENT_ID = "cid";
	public static final String ZID = "zid";
	public static final String TYPE = "type";
	public static final String SIZE = "size";
	public static final String IMG_ID = "img_id";
	public static final String IMG_PATH = "img_path";

	/**
	 * Stays null until the first execute, so a template with no image directive leaves it null.
	 */
	private Map<String,Map<String,Object>> imageAttributes = null;
	public ImageDirectiveModel() {

	}
	public Map<String,Map<String,Object>> getImageAtributes(){
		return imageAttributes;
	}

	@SuppressWarnings({ "rawtypes"})
	public void execute(Environment env, Map variables, TemplateModel[] tplModel, TemplateDirectiveBody tplDirBody)
			throws TemplateException, IOException {
		if (!variables.containsKey(CONTENT_ID)) {
			throw new TemplateModelException("Missing '" + CONTENT_ID + "' attribute.");
		}
		// At least one of zid, img_id or img_path is required, though the message names only zid.
		if (!variables.containsKey(ZID) && !variables.containsKey(IMG_ID) && !variables.containsKey(IMG_PATH)) {
			throw new TemplateModelException("Missing '" + ZID + "' attribute.");
		}
		if (tplModel.length != 0) {
			throw new TemplateModelException("This directive doesn't allow loop variables.");
		}
		Writer out = env.getOut();
		// Attributes read with a SimpleScalar cast must be plain strings in the template; other
		// model types throw ClassCastException.
		String cid = ((SimpleScalar) variables.get(CONTENT_ID)).getAsString();
		// Example: cid="logo" writes cid:logo into the output.
		out.append(CONTENT_ID + ":" + cid);
		Map<String,Object> valueMap = new HashMap<String, Object>();
		if(variables.containsKey(ZID)){
			PhotoUtil.Type type = PhotoUtil.Type.APPACCOUNT; 
			if(variables.containsKey(TYPE)) {
				String typeStr = ((SimpleScalar) variables.get(TYPE)).getAsString();
				PhotoUtil.Type[] values = PhotoUtil.Type.values();
				for (PhotoUtil.Type value : values) {
					// An unmatched type string keeps the default rather than failing.
					if(value.name().equalsIgnoreCase(typeStr)) {
						type = value;
						break;
					}
				}
			}
			valueMap.put(TYPE, type);
			PhotoUtil.Size size = PhotoUtil.Size.THUMBNAIL;
			if(variables.containsKey(SIZE)) {
				String sizeStr = ((SimpleScalar) variables.get(SIZE)).getAsString();
				PhotoUtil.Size[] values = PhotoUtil.Size.values();
				for (PhotoUtil.Size value : values) {
					if(value.name().equalsIgnoreCase(sizeStr)) {
						size = value;
						break;
					}
				}
			}
			valueMap.put(SIZE, size);
			valueMap.put(ZID, ((SimpleScalar) variables.get(ZID)).getAsString());
			if(imageAttributes == null) {
				imageAttributes = new HashMap<String, Map<String,Object>>();
			}
		}else{
			// When only img_path is given, img_id is stored as null.
			TemplateModel value = (TemplateModel) variables.get(IMG_ID);
			TemplateModel img_path = (TemplateModel) variables.get(IMG_PATH);
			valueMap.put(IMG_ID, value);
			if(img_path !=null)
			{
				valueMap.put(IMG_PATH, img_path);
			}
			if(imageAttributes == null) {
				imageAttributes = new HashMap<String, Map<String,Object>>();
			}
		}
		// A repeated cid overwrites the earlier entry.
		imageAttributes.put(cid, valueMap);
	}

}
