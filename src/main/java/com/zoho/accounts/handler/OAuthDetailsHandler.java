/*
 * Revokes a user's OAuth tokens when that user's restricted-scope entry is narrowed or deleted.
 * For a change other than delete, it compares the old and new allowed-operation bitmasks. When
 * some previously allowed bit was removed, it searches every OAuth app group for the user's
 * refresh tokens (scope type 1) or API tokens (scope type 4, API-key groups only) that hold the
 * scope. It then deletes the tokens whose granted operations match the changed bits. On delete,
 * every such token is removed without a bit check. Errors are logged, never thrown, and the
 * handler row is always returned as given.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.OAuthToken;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.oauth2.OAuthScopeDetails;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.Criteria;
import com.zoho.resource.Transferer;
import com.zoho.resource.internal.HandlerInfo;

import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuthDetailsHandler
{
    private static final Logger LOGGER = Logger.getLogger(OAuthDetailsHandler.class.getName());
    public static Row removeRestrictedScopesTokenOfUser(HandlerInfo handlerInfo)
    {
        String scopeId = null;
        String userZuid = null;
        // The comparison with "false" ignores case and defaults to "false", so revocation runs
        // when the setting is absent and is switched off by any other value.
        if ("false".equalsIgnoreCase(AccountsConfiguration.getConfiguration("disable.delete.restricted.scope.token", "false")))
        {
            // Non-delete operations compare the old message with the new row; deletes read only
            // the current message.
            if (handlerInfo.getOperationType() != Transferer.Method.DELETE)
            {
                Row row = handlerInfo.getRow();
                OAuthResourceProto.OAuthZID.UserRestrictedScope restrictedScopesPast = (OAuthResourceProto.OAuthZID.UserRestrictedScope) handlerInfo.getOldMessage();
                DataObject dO = handlerInfo.getDataObject();
                AccountsDataObject.IAMUserRestrictedScope userRestrictedScope = new AccountsDataObject.IAMUserRestrictedScope(row);
                try
                {
                    Row parentRow = dO.getRow(OAuthResource.RESOURCE.OAUTHZID.sqlname(), row);
                    AccountsDataObject.IAMOAuthZID oauthZid = new AccountsDataObject.IAMOAuthZID(parentRow);
                    // Only entries owned by a USER-type zid are processed; other zid types return
                    // the row unchanged.
                    if (oauthZid.getZidType().intValue() == OAuthToken.ZIDType.USER.getZidTypeAsInt())
                    {
                        userZuid = oauthZid.getZid();
                        scopeId = userRestrictedScope.getScopeId();
                        // Identical masks mean no operation changed, so nothing is revoked.
                        if (restrictedScopesPast.getAllowedOperations() == userRestrictedScope.getAllowedOperations().intValue())
                        {
                            return handlerInfo.getRow();
                        }
                        // Example: old mask 7 (0111) and new mask 5 (0101) give old AND new =
                        // 0101, which differs from 0111, so a bit was removed. A new mask of 15
                        // gives 0111, equal to the old mask, meaning only additions, and nothing
                        // is revoked.
                        BitSet oldRestrictedOp = AccountsUtil.toBitSet(restrictedScopesPast.getAllowedOperations());
                        BitSet alteredRestrictedOp = AccountsUtil.toBitSet(userRestrictedScope.getAllowedOperations());
                        BitSet oldClone = (BitSet) oldRestrictedOp.clone();
                        oldClone.and(alteredRestrictedOp);
                        // Only act when some previously allowed operation has been taken away
                        if (!oldRestrictedOp.equals(oldClone))
                        {
                            // XOR leaves the bits that differ between the masks, whether removed
                            // or added; for 7 and 5 the result is 0010, which is 2.
                            oldRestrictedOp.xor(alteredRestrictedOp);
                            OAuthScope scope = OAuthScope.getOAuthScope(scopeId);
                            // All app groups are queried, because matching tokens are searched for
                            // in each group in turn.
                            for (OAuth2Util.OAuthAppGroup oauthSpace : OAuth2Util.OAuthAppGroup.values())
                            {
                                if (scope.getScopeType() == 1)
                                {

                                    Criteria scopeCriteria = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKENSCOPES.SCOPE_ID, scopeId);
                                    Criteria userCriteria = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, userZuid);
                                    // The search matches the user zid AND the scope id across all
                                    // clients in the group; a null result skips the group.
                                    OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] tokens = OAuthResource.getOAuthRefreshTokenURI(oauthSpace.getOAuthAppGroupID(),"_@DOUBLE_SLASH@").getQueryString().setCriteria(userCriteria.and(scopeCriteria)).build().GETS();
                                    if (tokens != null)
                                    {
                                        for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken token : tokens)
                                        {
                                            // Fetches this token's own scope row to learn which
                                            // operations the token was granted.
                                            OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken.OAuthRefreshTokenScopes tokenScope = OAuthResource.getOAuthRefreshTokenScopesURI(token.getParent().getOauthAppGroupId(), token.getParent().getClientId(), token.getRefreshToken(),
                                                    scopeId).GET();
                                            // Revokes the token through OAuth2Util with reason
                                            // restricted_scope_removal when isOperationAllowed
                                            // holds for its granted operations against the changed
                                            // bits.
                                            if (OAuthScopeDetails.isOperationAllowed(tokenScope.getAllowedOperations(), AccountsUtil.toInt(oldRestrictedOp)))
                                            {
                                                OAuth2Util.deleteRefreshToken(null, token, AccountsInternalConst.OAuthTokenRevokeReason.restricted_scope_removal);
                                            }
                                        }
                                    }
                                }
                                else if (oauthSpace.getIsApiKeySpace() && scope.getScopeType() == 4)
                                {
                                    Criteria scopeCriteria = new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKENSCOPES.SCOPE_ID, scopeId);
                                    Criteria userCriteria = new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.ZID, userZuid);
                                    OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken[] tokens = OAuthResource.getOAuthApiTokenURI(oauthSpace.getOAuthAppGroupID(),"_@DOUBLE_SLASH@").getQueryString().setCriteria(userCriteria.and(scopeCriteria)).build().GETS();
                                    if (tokens != null)
                                    {
                                        for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken token : tokens)
                                        {
                                            OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthApiToken.OAuthApiTokenScopes tokenScope = OAuthResource.getOAuthApiTokenScopesURI(token.getParent().getOauthAppGroupId(), token.getParent().getClientId(), token.getApiKey(),
                                                    scopeId).GET();
                                            if (OAuthScopeDetails.isOperationAllowed(tokenScope.getAllowedOperations(), AccountsUtil.toInt(oldRestrictedOp)))
                                            {
                                                // API tokens are removed with a direct resource
                                                // DELETE rather than through OAuth2Util.
                                                OAuthResource.getOAuthApiTokenURI(token.getParent().getOauthAppGroupId(), token.getParent().getClientId(), token.getApiKey()).DELETE();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Failures are logged and swallowed; tokens already deleted before the failure
                    // stay deleted.
                    LOGGER.log(Level.SEVERE, "Exception while getting parent row ", e);
                }
            }
            else
            {
                try
                {
                    // On delete, the scope id and user zid come from the deleted message, and no
                    // zid-type check is made.
                    OAuthResourceProto.OAuthZID.UserRestrictedScope restrictedScopesPresent = (OAuthResourceProto.OAuthZID.UserRestrictedScope) handlerInfo.getMessage();
                    scopeId = restrictedScopesPresent.getScopeId();
                    userZuid = restrictedScopesPresent.getParent().getZid();
                    OAuthScope scope = OAuthScope.getOAuthScope(scopeId);
                    for (OAuth2Util.OAuthAppGroup oauthSpace : OAuth2Util.OAuthAppGroup.values())
                    {
                        if (scope.getScopeType() == 1)
                        {
                            Criteria scopeCriteria = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKENSCOPES.SCOPE_ID, scopeId);
                            Criteria userCriteria = new Criteria(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.USER_ZID, userZuid);
                            OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken[] tokens = OAuthResource.getOAuthRefreshTokenURI(oauthSpace.getOAuthAppGroupID(),"_@DOUBLE_SLASH@").getQueryString().setCriteria(userCriteria.and(scopeCriteria)).build().GETS();
                            if (tokens != null)
                            {
                                for (OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken token : tokens)
                                {
                                    // Every matching refresh token is revoked, whatever operations
                                    // it was granted.
                                    OAuth2Util.deleteRefreshToken(null, token, AccountsInternalConst.OAuthTokenRevokeReason.restricted_scope_removal);
                                }
                            }
                        }
                        else if (oauthSpace.getIsApiKeySpace() && scope.getScopeType() == 4)
                        {
                            // API tokens are removed with one criteria-based DELETE per group
                            // instead of one request per token.
                            OAuthResource.getOAuthApiTokenURI(oauthSpace.getOAuthAppGroupID(),"_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKEN.ZID, userZuid).and(new Criteria(OAuthResource.RESOURCE.OAUTHAPITOKENSCOPES.SCOPE_ID, scopeId))).build().DELETE();
                        }
                    }
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception while getting parent row ", e);
                }
            }
        }
        // The row is returned unchanged on every path.
        return handlerInfo.getRow();
    }
}
