package com.zoho.acs.api;

import com.zoho.acs.common.exception.ACSException;

import java.util.Hashtable;

/*
 *
 * This class is an ACS implementation for IM CommentActivity
 * For all implementations of this comment type (Postcomment, Pollcomment) et al.,
 * this class serves as a foundation.
 *
 * This class provides access to all the underlying properties - but
 * implementations would have to define a discipline and offer specific
 * methods in their base class for compile time checks.
 *
 * Implementations are EXPECTED to extend this class in order to provide
 * a strong api for seemless integration.
 */
public abstract class AbstractComment
{
	/* Internal holder for data */
	private Hashtable<String,Object> data = new Hashtable<String,Object>();

	/* default constructor */
	public AbstractComment() {}

	/* for use by implementations */
	public AbstractComment(FDK fdk,String type) {
		// Same layout as AbstractActivity; a null fdk throws.
		data.put("type",type);
		data.put("fdk",fdk.toString());
	}

	/* To get the activity type */
	public String getType() { return (String)this.data.get("type"); }

	/* To set the value for accessFrom */
	public void setAccessFrom(String accFrom) {this.data.put("accFrom",accFrom);}
	public String getAccessFrom() {return (String)this.data.get("accFrom"); }

	/* To return the fdk for comment */
	public FDK getFDK()throws ACSException { return FDK.parse((String)this.data.get("fdk")); }

	/* To set the title */
	public void setTitle(String title) { this.data.put("title",title); }
	/**
	 * Stored as its hash; getTitle turns it back into an I18NString.
	 */
	public void setTitle(I18NString title) { this.data.put("title",title.getHash()); }
	public Object getTitle() {
		Object t = data.get("title");
		if(t == null) return t;
		if(t instanceof String) return t;//NO I18N
		else if(t instanceof Hashtable) return new I18NString((Hashtable)t);//NO I18N
		else return null;
	}

	/* To set the content (optional) */
	public void setContent(String content) { this.data.put("contents",content); }
	public String getContent() { return (String)this.data.get("contents"); }

	/* To set the author (required) */
	public void setCommentedBy(String zuid) { this.data.put("by",zuid); }
	public String getCommentedBy() { return (String)this.data.get("by"); }

	/* To set the comment time (required) */
	public void setCommentedAt(long time) { this.data.put("at",time); }
	/**
	 * "at" is stored as a Long, not text, and is read back through its string form; missing gives
	 * NumberFormatException.
	 */
	public long getCommentedAt() { return Long.parseLong(""+this.data.get("at")); }

	/* To set the individual comment properties. this is used to represent inviduals setting in activity */
	public void putAdditionalProperty(String key,Object value) { this.data.put("ap." + key,value); }
	public void removeAdditionalProperty(String key) { this.data.remove("ap." + key); }
	public Object getAdditionalProperty(String key) { return this.data.get("ap." + key); }

	/* to set the poll questions of the activity*/
	public void addPoll(Poll poll) {
		Hashtable p = (Hashtable)this.data.get("poll");
		if(p == null) {
			p = new Hashtable();
			this.data.put("poll",p);
		}
		// Same-name polls overwrite earlier options.
		p.put(poll.getName(),poll.getOptions());
	}

	/* To sent additional notification configuration */
	public void setNotification(UnsNotification ntfn,UnsPush push) { this.data.put("unsNtfn",ntfn.getHash()); this.data.put("unsPush",push.getHash()); }

	/* internal api to validate for the comment */
	public final void validate()throws ACSException {
		// Title is required for comments. Values may be non-strings, such as the Long time or an
		// I18N hash, so the comparison uses Object equals.
		for(String key:new String[]{"type","fdk","by","at","title"}) { //NO I18N
			Object v = this.data.get(key);
			if(v == null || v.equals("")) //NO I18N
				throw new ACSException(key + " not defined"); //NO I18N
		}
		String fdk = (String)this.data.get("fdk"); //NO I18N
		if (!fdk.startsWith(ConfManager.getPrd() + "_")) //NO I18N
				throw new ACSException("Service violation - " + getType() + " : " + fdk); //NO I18N
	}

	/* ensures scope is properly set */
	public final void validate(AbstractActivity activity) throws ACSException {
		// A comment must sit in the same scope as its activity; either FDK failing to parse raises
		// ACSException.
		if(!getFDK().getScopeId().equals(activity.getFDK().getScopeId()))
				throw new ACSException("Scope violation - activity " + activity.getType() + " : " + activity.getFDK() + " : " + getFDK()); //NO I18N
	}

	/* internal api to access the properties */
	public final Hashtable getData() { return this.data; }
	public void setData(Hashtable data) { this.data = data; }
}
