package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents number of a {@link Contact}.
 * Contact can have any number of Phone numbers.
 * */
public class  Phone extends VO{

    /**
     * Mobile number.
     */
    public static final int TYPE_MOBILE=1;
    /**
     * Home phone.
     */
    public static final int TYPE_HOME=2;
    /**
     * Work phone
     */
    public static final int TYPE_WORK=3;
    /**
     * Fax number.
     */
    public static final int TYPE_FAX=4;
    /**
     * Other number
     */
    public static final int TYPE_OTHERS=5;    
   
    /**
     * Number of phone.
     */
    private String number=null;
    /**
     * <code>int</code> - denoting the type of number
     */
    private int type=TYPE_OTHERS;
    /**
     * -1 means the phone is not linked to a contact.
     */
    private long contactId=-1;
    
    public void setContactId(long contactId)
    {
	this.contactId=contactId;	
    }
    
    public long getContactId()
    {
    	return contactId;	
    }


    /**
     * Default constructor.
     */
    public Phone()
    {
    }
    
    public Phone(Map<String,Object> m)
    {
	super(m);
        initialize(m);
    }
    
    /**
     * Parses the format made by toString: "<type><mob><number>", for example "1<mob>98765" or
     * "MOBILE_ph<mob>98765".
     */
    public Phone(String mobLine)
    {   
	  mobLine=IAMUtil.removeNullChar(mobLine);
      if(mobLine!=null)
      {
          String number=null;
          Map<String,Object> m = new HashMap<String,Object>();
          String[] mob=mobLine.split("<mob>");
          if(mob.length > 0)
          {
                int type = TYPE_OTHERS;
                if ( "MOBILE_ph".equalsIgnoreCase(mob[0])) 
                {
                  type = TYPE_MOBILE;
                } 
                else if ("HOME_ph".equalsIgnoreCase(mob[0])) 
                {
                  type = TYPE_HOME;
                } 
                else if ("WORK_ph".equalsIgnoreCase(mob[0])) 
                {
                  type = TYPE_WORK;
                } 
                else if ("FAX_ph".equalsIgnoreCase(mob[0])) 
                {
                  type = TYPE_FAX;
                } 
                else if ("OTHERS_ph".equalsIgnoreCase(mob[0])) 
                {
                  type = TYPE_OTHERS;
                } 
                else 
                {
                    try
                    {
                    	// A type that is not numeric is ignored, so the type stays TYPE_OTHERS.
                    	type = Integer.parseInt(mob[0]);
                    } 
                    catch (NumberFormatException e2) {
                    // ignored
                    }
                } 
                this.setType(type);
          }
          // With no "<mob>" separator the number stays null.
          if(mob.length>1)
          {
              number=mob[1];
          }
          m.put("NUMBER",number);
          m.put("TYPE",this.type);
          // initialize reads TYPE back from the map, so setType above must run before the map is
          // filled.
          initialize(m);
    	}    	
    }

    /**
     * Creates Phone number object with the <code>type</code> and
     * number will be as <code>num</code>
     */ 
    public Phone(int type,String num)
    {
	Map<String,Object> m = new HashMap<String,Object>();
        m.put("NUMBER",num);
        m.put("TYPE",type);
        initialize(m);
    }
    /**
     * Creates Phone number object with the <code>type</code> and
     * number will be as <code>num</code>
     */ 
    public Phone(int type,String num,long contactId)
    {
	Map<String,Object> m = new HashMap<String,Object>();
        m.put("NUMBER",num);
        m.put("TYPE",type);
        m.put("CONTACT_ID",contactId);
        initialize(m);
    }

    public void initialize(Map<String,Object> m) 
    {
	this.number=(String)m.get("NUMBER");
	this.type=getInteger(m, "TYPE", TYPE_OTHERS); 
	this.contactId=getLongValue(m, "CONTACT_ID", -1);
	// Subclass fields are set before the VO initialisation runs, the opposite order to Role.
	super.initialize(m);	
    }
    
    /**
     * Retrieve the phone number of the type for the {#link User}.
     * @return {@link String} number in string.
     */
    public String getNumber() 
    {
    	return number;
    }
    
    /**
     * Retrieve the type the {@link User}'s phone number set.
     * @return <code>int</code> - Type of Phone number
     */
    public int getType() 
    {
    	return type;
    }
   /**
    * Sets the phone number for the type of the {@link User}.
    * @param number - phone number
    */

   public void setNumber(String number) 
   {
    	// Only this setter strips null characters; the constructors taking a type and number store
    	// num as given.
    	this.number = IAMUtil.removeNullChar(number);
   }
   
   /**
    * Sets the type of the Phone number.  
    * @param type {@link Integer}
     */

   public void setType(int type) 
   {
    	this.type = type;
   }

    public Map<String,Object> getData()
    {
	Map<String,Object> m = new HashMap<String,Object>();
        m.put("NUMBER",this.number);
        m.put("TYPE",this.type);
        m.put("CONTACT_ID",this.contactId);
	return m;
    }
	
    public String toString()
    {
        // Produces the string the String constructor parses.
        return VO.concat("<mob>",this.type,this.number);
    }

}
