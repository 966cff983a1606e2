package com.zoho.acs.api;

/** 
 * This class represents the text comment activity type.<br><br>
 */
public class TextComment extends AbstractComment
{	
	/** 
	 * Default constructor of TextComment.<br><br>
	 * 
	 * @see FDK#performComment(AbstractComment)
	 */
	public TextComment()
	{
		
	}
	
	/**
	 * Binds the comment to the given FDK with the activity type "text".
	 */
	public TextComment(FDK releventFdk)
	{
		super(releventFdk, "text");
	}

}
