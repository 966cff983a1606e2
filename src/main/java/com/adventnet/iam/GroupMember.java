/*
 * Holds one member's record within a group: its identifiers, names, and integer-coded role and
 * status flags. The numeric fields start at -1, meaning unset, except type, which starts at 1. A
 * member is filled either from a map of upper-case column keys through initialize, or directly
 * through the positional constructors. The boolean accessors translate the integer codes, so any
 * code a setter writes must be one its reader accepts.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class GroupMember extends VO {

    private long ZGID = -1;
    private long ZUID = -1;
    private long ZOID = -1;
    private String userName = null;
    private String displayName = null;
    private String fullName = null;
    private int isOwner = -1;
    private int isModerator = -1;
    private int isActive = -1;
    private int isConfirmed = -1;
    private long createdTime = -1;
    private int type = 1;

    public GroupMember() {
    }

    public GroupMember(Map<String, Object> data) {
        super(data);
        initialize(data);
    }

    /**
     * Builds a member known only by an email address. ZUID and ZOID are -1, the email also serves
     * as display and full name, and confirmation is 0. The owner, moderator, active and type
     * entries copy the field initializers (-1, -1, -1, 1), because the fields have not been
     * assigned yet.
     */
    public GroupMember(long ZGID, String emailId, long createdTime) {
        Map<String, Object> data = new HashMap<>();
        data.put("ZGID", ZGID);
        data.put("ZUID", -1);
        data.put("ZOID", -1);
        data.put("EMAIL_ID", emailId);
        data.put("DISPLAY_NAME", emailId);
        data.put("FULL_NAME", emailId);
        data.put("IS_OWNER", isOwner);
        data.put("IS_MODERATOR", isModerator);
        data.put("IS_ACTIVE", isActive);
        data.put("IS_CONFIRMED", 0);
        data.put("CREATED_TIME", createdTime);
        data.put("TYPE", type);
        initialize(data);
    }

    /**
     * ZOID falls back to -1 and each integer flag falls back to the field's current value when its
     * key is missing. On a fresh object, an absent IS_OWNER therefore stays -1 and an absent TYPE
     * stays 1. ZGID, ZUID and CREATED_TIME are read without a default.
     */
    @Override
    public void initialize(Map<String, Object> data) {
        super.initialize(data);
        this.ZGID = getLong(data.get("ZGID"));
        this.ZUID = getLong(data.get("ZUID"));
        this.ZOID = getLong(data, "ZOID", -1L);
        this.userName = (String) data.get("EMAIL_ID");
        this.displayName = (String) data.get("DISPLAY_NAME");
        this.fullName = (String) data.get("FULL_NAME");
        this.isOwner = getInteger(data, "IS_OWNER", isOwner);
        this.isModerator = getInteger(data, "IS_MODERATOR", isModerator);
        this.isActive = getInteger(data, "IS_ACTIVE", isActive);
        this.isConfirmed = getInteger(data, "IS_CONFIRMED", isConfirmed);
        this.createdTime = getLong(data.get("CREATED_TIME"));
        this.type = getInteger(data, "TYPE", type);
    }

    /**
     * Takes ZUID before ZGID, the reverse of the email constructor. The user name is left null, so
     * getDisplayName returns null when the display name is blank.
     */
    public GroupMember(long ZUID, long ZGID, String displayName, String fullName, int isOwner, int isModerator, int isActive, int isConfirmed, int type) {
        this(ZUID, ZGID, null, displayName, fullName, isOwner, isModerator, isActive, isConfirmed, type);
    }

    /**
     * createdTime and ZOID are not assigned here and stay -1.
     */
    public GroupMember(long ZUID, long ZGID, String userName, String displayName, String fullName, int isOwner, int isModerator, int isActive, int isConfirmed, int type) {
        this.ZUID = ZUID;
        this.ZGID = ZGID;
        this.userName = userName;
        this.displayName = displayName;
        this.fullName = fullName;
        this.isOwner = isOwner;
        this.isModerator = isModerator;
        this.isActive = isActive;
        this.isConfirmed = isConfirmed;
        this.type = type;
    }

    @Override
    public boolean equals(Object memberObj) {
        // Equality compares only the ZUID, so two members with the same ZUID but different ZGID
        // are equal. hashCode likewise uses only the ZUID.
        return memberObj instanceof GroupMember && memberObj != null && memberObj instanceof GroupMember && ((GroupMember) memberObj).getZUID().equals(getZUID());
    }

    @Override
    public int hashCode() {
        return getZUID().hashCode();
    }

    public boolean isOwner() {
        return isOwner == 1;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner ? 1 : 0;
    }

    /**
     * Owners count as moderators, and both 1 and 2 are accepted as moderator codes even though
     * setModerator(true) writes 2. For example, IS_MODERATOR 1 with IS_OWNER 0 still reports true.
     */
    public boolean isModerator() {
        return isOwner() || isModerator == 2 || isModerator == 1;
    }

    public void setModerator(boolean isModerator) {
        this.isModerator = isModerator ? 2 : 0;
    }

    public boolean isActive() {
        return isActive == 1;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive ? 1 : 0;
    }

    public boolean isConfirmed() {
        return isConfirmed == 1;
    }
    
    public boolean isRejected(){
        return isConfirmed == 2;
    }

    public void setConfirmed(boolean isConfirmed) {
        this.isConfirmed = isConfirmed ? 1 : 0;
    }

    /**
     * Returns the raw confirmation code: 1 confirmed, 2 rejected, 0 after setConfirmed(false), or
     * -1 if never set.
     */
    public int getStatus() {
        return isConfirmed;
    }

    /**
     * Returned boxed so equals can compare it with equals(). It wraps a primitive, so it is never
     * null.
     */
    public Long getZUID() {
        return ZUID;
    }

    public void setZUID(long ZUID) {
        this.ZUID = ZUID;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Falls back to the user name when the display name is null or only whitespace; for example, "
     * " yields userName.
     */
    public String getDisplayName() {
        if (this.displayName == null || this.displayName.trim().isEmpty()) {
            return this.userName;
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public long getZGID() {
        return ZGID;
    }

    public void setZGID(long ZGID) {
        this.ZGID = ZGID;
    }

    public long getZOID() {
        return ZOID;
    }

    public void setZOID(long ZOID) {
        this.ZOID = ZOID;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

}
