package com.zoho.acs.api;

import com.adventnet.iam.security.UploadedFileItem;
import com.zoho.acs.common.AcsUtil;
import com.zoho.acs.common.FailedEvent;
import com.zoho.acs.common.exception.ACSException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * All state lives in one Hashtable keyed by fixed names, so getData/setData carry the whole
 * activity across restore. Hashtable rejects null values, so most setters throw on a null
 * argument.
 */
public abstract class AbstractActivity  {

	/* internal data holder for effective map */
	private Hashtable<String,Object> data = new Hashtable<String,Object>();

	/* default constructor*/
	public AbstractActivity() {}

	/* to be used by the implementers */
	public AbstractActivity(FDK fdk,String type) {
		data.put("type",type);
		// Stored as text and reparsed by getFDK; a null fdk throws here.
		data.put("fdk",fdk.toString());
	}

	/* To be overriden by implementations. this will be the core handler for message
		generation. applications are expected to put relevant information into the activity
		via ACSActivity API.

		Implementations SHOULD throw back the exception for any validation failure for incoming parms.
	*/
	public abstract Object handleAction(String by,String action,Hashtable data,ArrayList<UploadedFileItem> filesList,String accFrom)throws ACSException,ACSActivityException;

	/* To be overriden by implementations. this will be the core handler for message
		restore. implementations can load the requested fdk and apply staples using
		ACSActivity API.

		ACS expects *internal* exception be thrown out as and when identified
	*/
	public abstract void handleRestore(FDK fdk,FailedEvent fe)throws ACSException;

	/* To set activity type */
	public void setType(String type) { this.data.put("type",type); }
	public String getType() { return (String)this.data.get("type"); }

	/* To set the value for accessFrom */
	public void setAccessFrom(String accFrom) {this.data.put("accFrom",accFrom);}
	public String getAccessFrom() {return (String)this.data.get("accFrom"); }

	/* To set the fdk for message */
	public void setFDK(FDK fdk) { this.data.put("fdk",fdk.toString()); }
	/**
	 * Parses on every call, so a malformed stored fdk surfaces here as ACSException.
	 */
	public FDK getFDK()throws ACSException { return FDK.parse((String)this.data.get("fdk")); }

	/* To set private for message */
	public void setPrivate(boolean status) { this.data.put("private",""+status); }
	/**
	 * Missing "private" gives a null cast and NullPointerException, caught to mean false.
	 */
	public boolean isPrivate() { try { return ((String)this.data.get("private")).equals("true"); } catch(Exception npe) { return false; } }

	/* to set parent fdk for message */
	public void setParentFDK(FDK fdk) { if (fdk != null) { this.data.put("parentfdk",fdk.toString()); } }
	/**
	 * Absent parent yields null instead of a parse failure.
	 */
	public FDK getParentFDK()throws ACSException { if (this.data.get("parentfdk") != null) { return FDK.parse((String)this.data.get("parentfdk")); } else { return null; } }

	/* to set the lrk for message */
	public void setLRK(LRK lrk) { this.data.put("lrk",lrk.toString()); }
	/**
	 * Until validate runs, "lrk" may be absent unless set explicitly; validate copies the fdk into
	 * it.
	 */
	public LRK getLRK()throws ACSException { return (LRK)LRK.parse((String)this.data.get("lrk")); }

	/* To set the title for message */
	public void setTitle(String title) { this.data.put("title", title); }
	/**
	 * I18N titles are kept as their hash so the data map stays plain; getTitle rebuilds the
	 * I18NString.
	 */
	public void setTitle(I18NString title) { this.data.put("title",title.getHash()); }
	public Object getTitle() {
		Object t = data.get("title");
		// A missing title returns null; any type other than String or Hashtable also returns null.
		if(t == null) return t;
		if(t instanceof String) return t;//NO I18N
		else if(t instanceof Hashtable) return new I18NString((Hashtable)t);
		else return null;
	}

	/* To set the contents for message (optional) */
	public void setContent(String content) { this.data.put("contents", content); }
	public String getContent() { return (String)this.data.get("contents"); }

	/* To set the time for message - default is filled by ACS (optional) */
	public void setTime(long time) { this.data.put("time",""+time); }
	/**
	 * Time is stored as text; missing or unparsable gives 0.
	 */
	public long getTime() { long time = 0; try { time = Long.parseLong((String)this.data.get("time")); } catch(Exception e) {} return time; } //NO I18N

	/* To set the property filter for activity level */
	public void applyPropertyFilter() { this.data.put("applyAPTFilter","true"); } //NO I18N

	/* To set propagation of message by scope */
	public void propagateByServiceRule() { this.data.put("prule","lrk"); } //NO I18N
	/**
	 * The lenient flag is set to "true" only when the argument is true.
	 */
	public void propagateByServiceRule(boolean lenient) { propagateByServiceRule(); if (lenient) this.data.put("plenient","true"); } // NO I18N

	/* To set propagation of message by users */
	public void propagateByActivityRule() { this.data.put("prule","user"); } //NO I18N
	public void propagateByActivityRule(boolean lenient) { propagateByActivityRule(); if (lenient) this.data.put("plenient","true"); } // NO I18N

	/* To set propagation filter */
	public void setPropagationFilter(String userType) { this.data.put("pfilter",userType); } //NO I18N

	/* To set user who performed the activity */
	public void setActionOwner(String user) { this.data.put("aowner",user); }
	public String getActionOwner() { return (String)this.data.get("aowner"); }

	/* To set owner of the activity */
	public void setOwner(String user) { this.data.put("owner",user); }
	public String getOwner() { return (String)this.data.get("owner"); }

	/* To skip action owner from propagation */
	public void skipActionOwner() { this.data.put("skipaowner","true"); } //NO I18N

	/* To set list of associated users to user/object in activity */
	public void setAssociatedUsers(String userCsv) { this.data.put("asusers",userCsv); }
	public String getAssociatedUsers() { return (String)this.data.get("asusers"); }

	/* To set list of followers created due to status of user/object in activity */
	public void setConditionalFollowers(String userCsv) { this.data.put("cfusers",userCsv); }

	/* To set the list of followers for the activity */
	public void setFollowers(String userCsv) { this.data.put("followers",userCsv); }
	/**
	 * Service rules go to "followersSR", separate from the user CSV in "followers", so both can be
	 * set.
	 */
	public void setFollowers(LRK... serviceRules) { this.data.put("followersSR", AcsUtil.getCSV(Arrays.asList(serviceRules))); }

	public String getFollowers() { return (String)this.data.get("followers"); }
	public String getFollowersLRK() { return (String)this.data.get("followersSR"); }

	/* To set auto followers for the activity */
	public void setAutoFollowers(String userCsv) { this.data.put("afusers",userCsv); }

	/* To set auto followers for the activity by service rules */
	public void setAutoFollowers(LRK... serviceRules) { this.data.put("autofollowersSR",AcsUtil.getCSV(Arrays.asList(serviceRules))); }

	/* To set auto followers for the activity, with mention user notification status */
	public void setAutoFollowers(String userCsv,UnsNotification ntfn,UnsPush push) { this.data.put("afusers",userCsv); this.data.put("unsNtfnMention",ntfn.getHash()); this.data.put("unsPushMention",push.getHash()); }

	/* To set auto followers for the activity, with mention user notification as well as group notification status */
	public void setAutoFollowers(String userCsv,UnsNotification ntfn,UnsPush push,LRK... serviceRules) {
		// An empty or null user list keeps any earlier "afusers" value rather than clearing it.
		if (userCsv != null && !userCsv.isEmpty()) this.data.put("afusers",userCsv);
		this.data.put("autofollowersSR",AcsUtil.getCSV(Arrays.asList(serviceRules)));
		// Group-mention settings use their own keys, so they sit beside the plain mention settings
		// instead of replacing them.
		this.data.put("unsNtfnGroupMention",ntfn.getHash());
		this.data.put("unsPushGroupMention",push.getHash());
	}

	/* To set unfollower for the activity */
	public void setUnFollowers(List<String> unfollow) { if (unfollow != null && unfollow.size() > 0) { this.data.put("unfollowers",AcsUtil.getCSV(unfollow)); } }
	public String getUnfollowers() { return (String)this.data.get("unfollowers"); }

	/**
	 * Returns only the user CSV; rule-based auto followers come from getAutoFollowersLRK.
	 */
	public String getAutoFollowers() { return (String)this.data.get("afusers"); }
	public String getAutoFollowersLRK() { return (String)this.data.get("autofollowersSR"); }

	/* To get the list of conditional followers for the activity */
	public String getConditionalFollowers() { return (String)this.data.get("cfusers"); }

	/* To set additional properties for the activity */
	public void putAdditionalProperty(String key, Object value) { this.data.put("ap_" + key, value); }
	public Object getAdditionalProperty(String key) { return this.data.get("ap_" + key); }
	/**
	 * Uses the same "ap_" prefix as put/get; plain keys are untouched.
	 */
	public void removeAdditionalProperty(String key) { this.data.remove("ap_" + key); }

	/* to set the poll questions of the activity*/
	public void addPoll(Poll poll) {
		// The poll map is created lazily; a second poll with the same name replaces the first
		// one's options.
		Hashtable p = (Hashtable)this.data.get("poll");
		if(p == null) {
			p = new Hashtable();
			this.data.put("poll",p);
		}
		p.put(poll.getName(),poll.getOptions());
	}

	/* to set the staticPoll questions of the activity*/
	public void addStaticPoll(Poll poll) {
		Hashtable p = (Hashtable)this.data.get("staticpoll");
		if(p == null) {
			p = new Hashtable();
			this.data.put("staticpoll",p);
		}
		p.put(poll.getName(),poll.getOptions());
	}
	/* To sent additional notification configuration */
	public void setNotification(UnsNotification ntfn,UnsPush push) {
		this.data.put("unsNtfn",ntfn.getHash());
		// Push is optional here; ntfn is not, and a null ntfn throws.
		if (push != null) this.data.put("unsPush",push.getHash());
	}

	/* To set the role filter for notification */
	public void setRoleFilter(String roleLRK) { if (roleLRK != null && !roleLRK.isEmpty()) { this.data.put("rfilter",roleLRK); } }

	/* internal api - used to validate the data for basic sanity on all
		incoming messages
	*/
	public final void validate()throws ACSException {
		// Each required key must be present and non-empty; the first one missing names itself in
		// the exception.
		for(String key:new String[]{"type","fdk","prule","aowner"}) { //NO I18N
			String v = (String)this.data.get(key);
			if(v == null || v.equals("")) //NO I18N
				throw new ACSException(key + " not defined"); //NO I18N
		}
		String fdk = (String)this.data.get("fdk"); //NO I18N
		// The fdk must belong to this product: it starts with the configured prefix and "_".
		if(!fdk.startsWith(ConfManager.getPrd() + "_")) //NO I18N
				throw new ACSException("Service violation - " + getType() + " : " + fdk); //NO I18N

		String lrk = (String)this.data.get("lrk"); //NO I18N
		// With no explicit lrk the activity is scoped to its own fdk, so the scope check below
		// then compares the fdk with itself.
		if (lrk == null) {
			lrk = (String)this.data.get("fdk"); //NO I18N
			this.data.put("lrk",lrk);
		}
		// FDK and LRK must share a scope id; this needs the lrk default above to be in place
		// first.
		if(!getFDK().getScopeId().equals(getLRK().getScopeId()))
				throw new ACSException("Scope violation - " + getType() + " : " + fdk + " <> " + lrk); //NO I18N
		String time = (String)this.data.get("time"); //NO I18N
		// Time is filled only if unset, so a caller's setTime is kept.
		if(time == null)
			setTime(System.currentTimeMillis());
	}

	/* internal methods to retrieve backing values of activity */
	public final Hashtable getData() { return this.data; }

	/* internal method to set the backing activity data while
		restoring ACS Activity
	*/
	public void setData(Hashtable data) { this.data = data; }
}
