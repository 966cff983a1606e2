/*
 * Holds a postal and contact address as nineteen string fields, which can be filled in three ways.
 * The first is a keyed map passed through initialize. The second is positional constructor
 * arguments packed into such a map. The third is a single pipe-separated string. toString passes
 * the fields to concat with a "|" argument, and getData rebuilds a keyed map from the current
 * fields, so values changed by setters show up in both.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class Address extends VO {
    
    private String streetAddr = null;
    private String city = null;
    private String postalCode = null;
    private String language = null;
    private String state = null;
    private String country = null;
    private String phone = null;
    private String timezone = null;
    private String mobile = null;
    private String fax = null;
    private String websiteUrl = null;
    private String blogUrl = null;
    private String poBox = null;
    private String companyname = null;
    private String linkedinUrl = null;
    private String amazonUrl = null;
    private String flickrUrl = null;
    private String deliciousUrl = null;
    // jobTitle is stored under the lowercase key "jobtitle" in every map this class reads or
    // writes.
    private String jobTitle = null;

    // Leaves every field null and runs no initialization.
    public Address() {
    
    }

    
    public Address(Map<String, Object> data) {
        super(data);
        this.initialize(data);
    }
    
    // Only keys present in the map overwrite a field. A missing key keeps the current value, while
    // a key mapped to null clears it. Each value is cast to String, so a non-String value fails
    // with ClassCastException. The base initialize runs last, after the fields are set.
    @Override
    public void initialize(Map<String, Object> data) {
        if (data.containsKey("streetAddr")) this.streetAddr = (String) data.get("streetAddr");
        if (data.containsKey("state")) this.state = (String) data.get("state");
        if (data.containsKey("postalCode")) this.postalCode = (String) data.get("postalCode");
        if (data.containsKey("phone")) this.phone = (String) data.get("phone");
        if (data.containsKey("fax")) this.fax = (String) data.get("fax");
        if (data.containsKey("mobile")) this.mobile = (String) data.get("mobile");
        if (data.containsKey("language")) this.language = (String) data.get("language");
        if (data.containsKey("timezone")) this.timezone = (String) data.get("timezone");
        if (data.containsKey("city")) this.city = (String) data.get("city");
        if (data.containsKey("country")) this.country = (String) data.get("country");
        if (data.containsKey("websiteUrl")) this.websiteUrl = (String) data.get("websiteUrl");
        if (data.containsKey("blogUrl")) this.blogUrl = (String) data.get("blogUrl");
        if (data.containsKey("poBox")) this.poBox = (String) data.get("poBox");
        if (data.containsKey("companyname")) this.companyname = (String) data.get("companyname");
        if (data.containsKey("linkedinUrl")) this.linkedinUrl = (String) data.get("linkedinUrl");
        if (data.containsKey("amazonUrl")) this.amazonUrl = (String) data.get("amazonUrl");
        if (data.containsKey("flickrUrl")) this.flickrUrl = (String) data.get("flickrUrl");
        if (data.containsKey("deliciousUrl")) this.deliciousUrl = (String) data.get("deliciousUrl");
        if (data.containsKey("jobtitle")) this.jobTitle = (String) data.get("jobtitle");
        super.initialize(data);
    }
    
    // Delegates with an empty string as the company name.
    public Address(String streetAddr, String city, String state, String postalCode, String country,
                   String timezone, String phone, String fax, String websiteUrl, String blogUrl) {
        this(streetAddr, city, state, postalCode, country, timezone, phone, fax, websiteUrl, blogUrl, "");
    }

    // Builds a map from the arguments and runs it through initialize, without calling the
    // map-taking base constructor. poBox takes the field's current value, which is still null at
    // this point. language, mobile, jobtitle and the LinkedIn, Amazon, Flickr and Delicious URLs
    // get no key, so they stay null.
    public Address(String streetAddr, String city, String state, String postalCode, String country, String timezone, String phone, String fax, String websiteUrl, String blogUrl, String companyname) {
        Map data = new HashMap();
        data.put("streetAddr", streetAddr);
        data.put("state", state);
        data.put("postalCode", postalCode);
        data.put("phone", phone);
        data.put("fax", fax);
        data.put("timezone", timezone);
        data.put("city", city);
        data.put("country", country);
        data.put("websiteUrl", websiteUrl);
        data.put("blogUrl", blogUrl);
        data.put("poBox", this.poBox);
        data.put("companyname", companyname);
        this.initialize(data);
    }
    
    public Address(String streetAddress) {
        // Null or empty input returns before any map is created, leaving every field null.
        if (streetAddress == null || streetAddress.equals("")) return;
        // Reuses a data map the base class already holds, or creates a new one.
        this.data = this.data == null ? new HashMap() : this.data;
        // The pipe is escaped because split takes a regex, in which a bare | means alternation.
        // split also drops trailing empty strings, so "Main St|Springfield||" yields two parts and
        // only streetAddr and city are set.
        String[] addrAttrs = streetAddress.split("\\|");
        // Each index is guarded by the array length, so a short string fills the leading fields
        // and leaves the rest unset. For example, "1 Main St|Springfield|12345" sets streetAddr,
        // city and postalCode. A value that itself contains | pushes every later value one index
        // along.
        if (addrAttrs.length >  0) this.data.put("streetAddr", addrAttrs[0]);
        if (addrAttrs.length > 1) this.data.put("city", addrAttrs[1]);
        if (addrAttrs.length > 2) this.data.put("postalCode", addrAttrs[2]);
        if (addrAttrs.length > 3) this.data.put("state", addrAttrs[3]);
        if (addrAttrs.length > 4) this.data.put("country", addrAttrs[4]);
        if (addrAttrs.length > 5) this.data.put("phone", addrAttrs[5]);
        if (addrAttrs.length > 6) this.data.put("mobile", addrAttrs[6]);
        if (addrAttrs.length > 7) this.data.put("fax", addrAttrs[7]);
        if (addrAttrs.length > 8) this.data.put("timezone", addrAttrs[8]);
        if (addrAttrs.length > 9) this.data.put("language", addrAttrs[9]);
        if (addrAttrs.length > 10) this.data.put("websiteUrl", addrAttrs[10]);
        if (addrAttrs.length > 11) this.data.put("blogUrl", addrAttrs[11]);
        if (addrAttrs.length > 12) this.data.put("poBox", addrAttrs[12]);
        if (addrAttrs.length > 13) this.data.put("companyname", addrAttrs[13]);
        if (addrAttrs.length > 14) this.data.put("linkedinUrl", addrAttrs[14]);
        if (addrAttrs.length > 15) this.data.put("amazonUrl", addrAttrs[15]);
        if (addrAttrs.length > 16) this.data.put("flickrUrl", addrAttrs[16]);
        if (addrAttrs.length > 17) this.data.put("deliciousUrl", addrAttrs[17]);
        if (addrAttrs.length > 18) this.data.put("jobtitle", addrAttrs[18]);
        // Feeds the collected keys through the same initialize the map constructor uses, so fields
        // are assigned the same way on both paths.
        this.initialize(this.data);
    }
    
    // The argument order matches the indexes the string constructor reads, from streetAddr at
    // index 0 through jobTitle at index 18.
    public String toString() {
        return concat("|", this.streetAddr, this.city, this.postalCode, this.state, this.country,
                      this.phone, this.mobile, this.fax, this.timezone, this.language, this.websiteUrl,
                      this.blogUrl, this.poBox, this.companyname, this.linkedinUrl, this.amazonUrl,
                      this.flickrUrl, this.deliciousUrl, this.jobTitle);
    }

    public String getCity() {
        return city;
    }

    // Setters change only the field, not the base class map. getData and toString read the fields,
    // so they still reflect the change.
    public void setCity(String city) {
        this.city = city;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public void setBlogUrl(String blogUrl) {
        this.blogUrl = blogUrl;
    }


    public String getStreetAddr() {
        return streetAddr;
    }

    public void setStreetAddr(String streetAddr) {
        this.streetAddr = streetAddr;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getPoBox() {
        return poBox;
    }

    public void setPoBox(String poBox) {
        this.poBox = poBox;
    }

    public String getCompanyName() {
        return companyname;
    }

    public void setCompanyName(String companyname) {
        this.companyname = companyname;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public void setLinkedinUrl(String linkedinUrl) {
        this.linkedinUrl = linkedinUrl;
    }

    public String getAmazonUrl() {
        return amazonUrl;
    }

    public void setAmazonUrl(String amazonUrl) {
        this.amazonUrl = amazonUrl;
    }

    public String getFlickrUrl() {
        return flickrUrl;
    }

    public void setFlickrUrl(String flickrUrl) {
        this.flickrUrl = flickrUrl;
    }

    public void setDeliciousUrl(String deliciousUrl) {
        this.deliciousUrl = deliciousUrl;
    }

    public String getDeliciousUrl() {
        return deliciousUrl;
    }


    @Override
    public Map<String, Object> getData() {
        // Builds a new map from the fields on each call rather than extending the base class map.
        // Only these nineteen address keys appear, and null fields are stored as null values.
        // Changing the returned map does not affect this object.
        Map data = new HashMap();
        data.put("streetAddr", streetAddr);
        data.put("state", state);
        data.put("postalCode", postalCode);
        data.put("language", language);
        data.put("phone", phone);
        data.put("fax", fax);
        data.put("mobile", mobile);
        data.put("timezone", timezone);
        data.put("city", city);
        data.put("country", country);
        data.put("websiteUrl", websiteUrl);
        data.put("blogUrl", blogUrl);
        data.put("poBox", poBox);
        data.put("companyname", companyname);
        data.put("linkedinUrl", linkedinUrl);
        data.put("amazonUrl", amazonUrl);
        data.put("flickrUrl", flickrUrl);
        data.put("deliciousUrl", deliciousUrl);
        data.put("jobtitle", jobTitle);
        return data;
    }


	public String getJobTitle() {
		return jobTitle;
	}


	// Like the other setters, this updates only the field that getData and toString read.
	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

    
}
