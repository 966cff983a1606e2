/*
 * Handles domain rows for an account. Before save, it demotes other primary domains, requires an
 * alias's parent domain to exist, lowercases new domains and gives them a verification code, and
 * stamps a verification date once a domain is verified. After delete, it removes the domain's
 * agent account-name entry and, when no domains remain, turns off the invite-users
 * domain-restriction policy. The save-time checks return the row unchanged during migration mode
 * or DC migration.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

public class DomainNameHandler {
    /**
     * When the incoming row has IS_PRIMARY 1, every other domain of the account currently flagged
     * primary is updated to 0, comparing names while ignoring case, so the incoming one is left as
     * the primary.
     */
    public static Row checkPrimaryDomains(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();

		if((URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode()) || HandlerUtil.isDCMigration(handlerInfo.getURI())){
			return row;
		}
    
        AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
        Integer isPrimary = (Integer) row.get(Accounts.RESOURCE.DOMAIN.IS_PRIMARY.column());
        if (isPrimary != null && isPrimary == 1) {
            row.set(Accounts.RESOURCE.DOMAIN.IS_PRIMARY.column(), isPrimary);
            AccountsProto.Account.Domain[] domains = Accounts.getDomainURI(ado.getIAMAccount().getZaid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DOMAIN.IS_PRIMARY, 1)).build().GETS();
        
            if (domains != null) {
                for (AccountsProto.Account.Domain domain : domains) {

                    if (!domain.getDomain().equalsIgnoreCase((String) row.get(Accounts.RESOURCE.DOMAIN.DOMAIN.column()))) {
                        Accounts.getDomainURI(ado.getIAMAccount().getZaid(), domain.getDomain()).PUT(AccountsProto.Account.Domain.newBuilder().setIsPrimary(0).build());
                    }
                }
            }
        }
        return row;
    }

	public static Row handleNewDomain(HandlerInfo handlerInfo) throws Exception {
		AccountsDataObject.IAMAccountDomain ad = new AccountsDataObject.IAMAccountDomain(handlerInfo.getRow());
		if((URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode()) || HandlerUtil.isDCMigration(handlerInfo.getURI())){
			Boolean isVerified = ad.getIsVerified();
			if(isVerified != null && isVerified){
				return handlerInfo.getRow();
			}
		}
		String domainName = ad.getDomain();
		if(domainName != null && domainName.indexOf('.') > 0) {  //domain name contains a dot after its first character
			// "example.com" gets an 8-character code and is lowercased, while ".com" or
			// "localhost" is left as given, without a code.
			ad.setVerificationCode(MailUtil.Generator.VerificationCode.generate(8));
			ad.setDomain(domainName.toLowerCase());
		}
		// A null verified flag is treated as not verified.
		if(Boolean.TRUE.equals(ad.getIsVerified()) && ad.getVerificationDate() == null){
			// The date is set only once; an existing verification date is kept.
			ad.setVerificationDate(System.currentTimeMillis());
		}
		return ad.getRow();
	}
	
	public static void handleDeleteDomain(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.Domain ad = (AccountsProto.Account.Domain) handlerInfo.getMessage();
		String domainName = ad.getDomain();
		if(domainName != null) {
			//Delete the domain's account name entry in the agent resource
			AgentResource.getAccountNameURI(ad.getParent().getZaid(), domainName).DELETE();
		}
	}

	public static void handlePostDeleteDomain(HandlerInfo handlerInfo) throws Exception {
		AccountsProto.Account.Domain ad = (AccountsProto.Account.Domain) handlerInfo.getMessage();
		if(ad != null) {
			// This runs after deletion, so a count of 0 means the removed domain was the last one.
			long count = Accounts.getDomainURI(ad.getParent().getZaid()).COUNT();
			if(count == 0) { // No domain is there, so disable the domain restriction policy for inviting users
				Accounts.PolicyURI policyURI = Accounts.getPolicyURI(ad.getParent().getZaid(), OrgPolicy.Policy.ENABLE_DOMAIN_RESTRICTION_FOR_INVITE_USERS);
				AccountsProto.Account.Policy policy = policyURI.GET();
				// Only a stored value of exactly "true" is switched to "false"; an absent policy
				// is left alone.
				if(policy != null && "true".equals(policy.getPolicyValue())) {
					RestProtoUtil.PUT(policyURI, AccountsProto.Account.Policy.newBuilder().setPolicyKey(OrgPolicy.Policy.ENABLE_DOMAIN_RESTRICTION_FOR_INVITE_USERS.getName()).setPolicyValue("false").build());
				}
			}
		}
	}
	
	/**
	 * Column-value handler that returns the incoming value unchanged. When the value is true and
	 * the row has no verification date, it also sets the row's date to now as a side effect.
	 */
	public static Object setVerificationDate(HandlerInfo handlerInfo) {
		
		Object columnValue = handlerInfo.getColumnValue();
		
		if(columnValue!=null && (Boolean)columnValue) {
			Long verficationDate = (Long)handlerInfo.getRow().get(Accounts.RESOURCE.DOMAIN.VERIFICATION_DATE.column());
			if(verficationDate == null){
				handlerInfo.getRow().set(Accounts.RESOURCE.DOMAIN.VERIFICATION_DATE.column(), System.currentTimeMillis());
			}
		}
		return columnValue;
	}

	public static Row checkParentDomainForAlias(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		if((URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode()) || HandlerUtil.isDCMigration(handlerInfo.getURI())){
			return row;
		}
		AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
		String parentDomain = (String) row.get(Accounts.RESOURCE.DOMAIN.PARENT_DOMAIN.column());
		// A null or empty parent domain means the row is not an alias and passes; otherwise the
		// parent must already exist for the account, or OP102 is thrown.
		if (parentDomain != null && !"".equals(parentDomain)) {
				AccountsProto.Account.Domain domain = Accounts.getDomainURI(ado.getIAMAccount().getZaid(), parentDomain).GET();
				if (domain == null) {
					throw new IAMException(IAMException.IAMErrorCode.OP102);
				}
        }
		return row;
    }
}
