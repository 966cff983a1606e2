package com.zoho.accounts.actions.fs;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.internal.fs.FSConsumerInterface;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class is an abstract class which is acting as a superclass for all implementations
 * such as Mobile Scope Enhancement, Federated Reauth Enhancment, Linked Accounts, Signin.
 * 
 *
 */
public abstract class FederatedActions {
	public static final Logger LOGGER = Logger.getLogger(FederatedActions.class.getName());
	
	/**
	 * This is the constant for FS
	 * 
	 *
	 */
	public static enum FSConstansts{
		FS_HandlerClass,FS_HandlerID;
	}
	
	/**
	 * This method is to initialize and set the below params.
	 * @param request
	 * @param response
	 * @param provider
	 */
	public void init(HttpServletRequest request,HttpServletResponse response,String provider) {
		this.request = request;
		this.response = response;
		this.provider = provider;
	}
	
	/** The user details. */
	private String userDetails;
	
	/** The request. */
	private HttpServletRequest request;
	
	/** The response. */
	private HttpServletResponse response;
	
	/** The provider. */
	private String provider;

	

	/**
	 * This method will return the userDetails.
	 * @return userDetails
	 */
	public String getUserDetails() {
		return userDetails;
	}

	/**
	 * This method will return the request.
	 * @return request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * This method will return the response.
	 * @return response
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * This method will return the provider.
	 * @return provider
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * This method is to get the implementation Class.
	 * @param fscation
	 * @param request
	 * @param response
	 * @param provider
	 * @return FederatedActions
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	public static FederatedActions getInstance(FederatedActionsImpls fscation,HttpServletRequest request,HttpServletResponse response,String provider) throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		// A null action yields null without creating anything, so callers must null-check the
		// result before use.
		if(fscation!=null)
		{
			// Each call reflectively builds a new instance, so request, response and provider
			// state is never shared between requests.
			FederatedActions fsc = fscation.getImplementationClass();
			// init must run before any other method, since initiateFSRequest and handleFSResponse
			// read request, response and provider directly.
			fsc.init(request, response, provider);
			return fsc;
		}
		return null;
	}
	
	/**
	 * This enum constant is to store the possible class and id for all the values.
	 * 
	 *
	 */
	public static enum FederatedActionsImpls
	{
		/**
		 * Class ids must stay unique, because getByClassID returns the first constant that
		 * matches.
		 */
		REAUTH_MOBILE_SCOPE_ENHANACEMENT(MobileScopeEnhancement.class.getName(),0),
		FEDERATED_REAUTH_ENHANCEMENT(FederatedReauthEnhancement.class.getName(),1),
		LINKED_ACCOUNT(LinkedAccounts.class.getName(),2),
		SIGNIN(FederatedSignIn.class.getName(),3);
		
		/** The implementation Class Name. */
		private String implementationClassName;
		
		/** The class ID. */
		private int classID;
			/**
			 * This is the constructor to initialize different values.
			 * @param className
			 * @param classID
			 */
			private FederatedActionsImpls(String className,int classID) {
				try {
					implementationClassName = className;
					this.classID = classID;
				}catch(Exception e) {
					LOGGER.log(Level.WARNING,"Exception while getting initializing class conf",e);
				}
			}
			
			/**
			 * This method is to get the particular classID.
			 * @return classID
			 */
			public int getClassId()
			{
				return classID;
			}
			
			/**
			 * This Method will return clazz
			 * @return FederatedActions
			 * @throws InstantiationException
			 * @throws IllegalAccessException
			 * @throws ClassNotFoundException
			 */
			public FederatedActions getImplementationClass() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
				// Each implementation needs a public no-argument constructor, otherwise
				// newInstance throws InstantiationException or IllegalAccessException.
				return (FederatedActions) Class.forName(implementationClassName).newInstance(); 
			}
			
			/**
			 * This enum constant is to get the ClassID
			 * @param classID
			 * @return FederatedActionsImpls
			 */
			public static FederatedActionsImpls getByClassID(int classID) {
				// Linear scan over the four constants; an unknown id returns null rather than
				// throwing.
				FederatedActionsImpls values[] = FederatedActionsImpls.values();
				for(FederatedActionsImpls type : values) {
					if(type.getClassId() == classID) {
						return type;
					}
				}
				return null;
			}

			/**
			 * This method is to get the name based on Enum.
			 * @param name
			 * @return FederatedActionsImpls
			 */
			public static FederatedActionsImpls getByname(String name) {
				try {
					// valueOf is case-sensitive and throws on null or unknown names; both cases
					// are turned into a null return.
					return FederatedActionsImpls.valueOf(name);
				}catch(Exception e) {
					return null;
				}
			}
		}
	
		/**
		 * This method is to initiate FS Request.
		 * @param fsDetails
		 * @return String
		 * @throws IAMException
		 */
		public String initiateFSRequest(JSONObject fsDetails) throws IAMException {
			// The provider is lowercased here but not in handleFSResponse, so the stored provider
			// must already match the OAuthProvider constant name as given for the response leg to
			// resolve.
			AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(provider.toLowerCase());
			FSConsumerInterface oAuthConsumerImpl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);
			// getFSActionImpl tells the consumer which flow started the request, so the callback
			// can be routed back to the same implementation.
			String destUrl = oAuthConsumerImpl.handleRequest(request, response, getFSActionImpl(), fsDetails);
			// Token details are stored only after handleRequest returns, so anything the consumer
			// adds to fsDetails is persisted; if handleRequest throws, nothing is saved.
			setTokenDetails(fsDetails);		
			return destUrl;
		}
	
		/**
		 * This method is to handle FS Response.
		 * @throws IAMException
		 */
		public final void handleFSResponse() throws IAMException {		
			JSONObject fsdetails = getTokenDetails();
			// Unlike initiateFSRequest, the provider is used as given; a value that is not an
			// exact OAuthProvider name throws IllegalArgumentException.
			AccountsInternalConst.OAuthProvider oauthProvider = AccountsInternalConst.OAuthProvider.valueOf(provider);
			FSConsumerInterface oAuthConsumerImpl = FSConsumerUtil.getFSConsumerImpl(oauthProvider);
			// The raw user details are kept on the instance so subclasses can read them through
			// getUserDetails during handleFSResponse(Map).
			userDetails = oAuthConsumerImpl.handleResponse(request, response, fsdetails);
			// A null response from the consumer is treated as a failed federated login and stops
			// the flow before any subclass handling.
			if(userDetails == null) {
				throw new IAMException(IAMException.IAMErrorCode.Z117);
			}
			Map<String,String> dataMap = oAuthConsumerImpl.getDataMap(this.userDetails);
			handleFSResponse(dataMap);
		}
		
		/**
		 * This method is to handle FS Response.
		 * @param userDetails
		 */
		public abstract void handleFSResponse(Map<String,String> userDetails);
		
		/**
		 * This method is to set the token details.
		 * @param fsDetails
		 */
		public abstract void setTokenDetails(JSONObject fsDetails);


		/**
		 * This abstract method is used to get the token details.
		 * @return JSONObject
		 */
		public abstract JSONObject getTokenDetails();
		
		/**
		 * This abstract method is used to get FS Action impl.
		 * @return FederatedActionsImpls
		 */
		public abstract FederatedActionsImpls getFSActionImpl();
}
