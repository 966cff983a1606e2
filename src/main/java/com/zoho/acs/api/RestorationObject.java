/*
 * Collects restoration data in one table under fixed keys, and getData hands back that same table.
 * Each setter overwrites its key, so a second call keeps only the last value.
 */
package com.zoho.acs.api;

import com.zoho.acs.common.exception.ACSException;

import java.util.ArrayList;
import java.util.Hashtable;

public class RestorationObject
{
	private Hashtable data = new Hashtable();
	
	public void setActivity(AbstractActivity activity)
	{
		data.put("activity",activity); //No i18n
	}
	
	public void setComments(ArrayList<AbstractComment> commentList)
	{
		data.put("comments",commentList); //No i18n
	}
	
	public void setFollowers(ArrayList<String> users)
	{
		data.put("followers",users); //No i18n
	}
	
	public void setFollowersLRK(ArrayList<String> lrks)
	{
		data.put("followersSR",lrks); //No i18n
	}
	
	public void setUnFollowers(ArrayList<String> users)
	{
		data.put("unfollowers",users); //No i18n
	}
	
	public void setAutoFollowers(ArrayList<String> users)
	{
		data.put("autofollowers",users); //No i18n
	}
	
	public void setAutoFollowersLRK(ArrayList<String> lrks)
	{
		data.put("autofollowersSR",lrks); //No i18n
	}
	
	/**
	 * Only a non-null title and non-empty lists are stored, and sharedInfo is written only if at
	 * least one entry survived, so all-empty input leaves any earlier sharedInfo unchanged.
	 */
	public void setSharedInfo(I18NString title, ArrayList<String> autofollowers, ArrayList<String> autoFollowLRKs,ArrayList<String> followers,ArrayList<String> followLRKs)
	{
		Hashtable shared = new Hashtable();
		if(title != null)
		{
			shared.put("title",title); //No i18n
		}
		if(autofollowers!=null && autofollowers.size()>0)
		{
			shared.put("autofollowers",autofollowers); //No i18n
		}
		if(autoFollowLRKs!=null && autoFollowLRKs.size()>0)
		{
			shared.put("autofollowersSR",autoFollowLRKs); //No i18n
		}
		if(followers!=null && followers.size()>0)
		{
			shared.put("followers",followers); //No i18n
		}
		if(followLRKs!=null && followLRKs.size()>0)
		{
			shared.put("followersSR",followLRKs); //No i18n
		}
		if(shared.size()>0)
		{
			data.put("sharedInfo",shared); //No i18n
		}
	}
	
	/**
	 * If getFDK throws ACSException, it reaches the caller before anything is written.
	 */
	public void propagate(AbstractActivity activity) throws ACSException
	{
		data.put("propagateAFDK",activity.getFDK().toString()); //No i18n
	}
	
	/**
	 * Stores the same activity FDK as propagate, and also "propagateShared" as the string "true".
	 */
	public void propagateShared(AbstractActivity activity) throws ACSException
	{
		data.put("propagateAFDK",activity.getFDK().toString()); //No i18n
		data.put("propagateShared",true+""); //No i18n
	}
	
	/**
	 * The activity overload runs first, so if the comment's getFDK throws, the activity FDK is
	 * already stored but neither comment key is.
	 */
	public void propagate(AbstractActivity activity, AbstractComment comment) throws ACSException
	{
		propagate(activity);
		data.put("propagateCFDK",comment.getFDK().toString()); //No i18n
		data.put("propagateComment",comment.getData()); //No i18n
	}
	
	public final Hashtable getData()
	{
		return data;
	}
}
