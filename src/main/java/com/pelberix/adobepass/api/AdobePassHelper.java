/*
 * Drives the AccessEnabler library through one shared instance. Public calls start requests, and
 * the library's answers arrive as Handler messages, which are dispatched by opcode to handler
 * methods that turn them into PropertyChangeEvents for the registered listeners. The requestor ID
 * must be set before anything else; until then, requestAuthorizationToken, initialize and logout
 * only set it. The caller sets the task type beforehand, and it decides how authentication and
 * token answers are handled. Static flags keep whether the requestor is set, whether login was
 * dismissed and whether a provider is being cleared.
 */
package com.pelberix.adobepass.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.api.AccessEnablerException;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.utils.SerializableNameValuePair;
import com.pelberix.adobepass.Constants;
import com.pelberix.adobepass.api.signing.SignatureGenerator;
import com.pelberix.adobepass.api.signing.SigningCredential;
import com.pelberix.mdk.cordova.adobepass.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AdobePassHelper 
{
	/**
	 * getTaskTypeFromString maps every name except LogoutBeforeLogin. With LogoutBeforeLogin,
	 * status reports lead to no further library call.
	 */
	public enum TaskType
	{
		RequestAuthorizationTokenForLogin,
		RequestAuthorizationTokenForPlayback,
	    RequestAuthorizationTokenForDownload,
		Logout,
		LogoutBeforeLogin
	}
	
	/**
	 * These fields are static, so the library instance and the flags persist when initialize
	 * replaces the helper with a new one.
	 */
	private static AccessEnabler _accessEnabler;
    private static boolean _hasSetRequestorId = false;
    private static boolean _loginIsDismissed = false;
    /**
     * True between deselecting the provider on a first not-authenticated report and calling
     * getAuthentication on the next one.
     */
    private static boolean _clearingProviderBeforeGettingAuthentication = false;
    
    private SignatureGenerator signatureGenerator;
    
    private TaskType _taskType;
    private Context _context;
    
    // Singleton instance
    private static AdobePassHelper adobePass;
    
    /**
     * A Handler created this way is bound to the Looper of the thread that constructs the helper,
     * so the handler methods run on that thread. The op_code indexes _messageHandlers directly, so
     * a code outside 0 to 9 throws ArrayIndexOutOfBoundsException.
     */
    private final Handler _accessEnablerHandler = new Handler() {
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            int opcode = data.getInt("op_code");
            
            AdobePassHelper.this._messageHandlers[opcode].handle(data);
        }
    };
    
    /**
     * The delegate is built around the handler, and initializeAccessEnabler registers it with the
     * library.
     */
    private AccessEnablerDelegate _accessEnablerDelegate = new AccessEnablerDelegate(_accessEnablerHandler);
    
    public static AdobePassHelper getInstance()
    {
    	// Throws until a helper has been built, either by initialize(Context) or by the public
    	// constructor, which also sets the instance.
    	if ( adobePass == null )
    		throw new RuntimeException("AdobePass is not initialized yet");
    	
    	return adobePass;
    }
    
    public static void initialize(Context context) throws Exception 
    {
    	adobePass = new AdobePassHelper(context);
    }
    
    public AdobePassHelper(Context context) throws Exception
    {
    	adobePass = this;

    	this._context = context;
        initializeAccessEnabler();        
    }
	
    public void setTaskType(TaskType taskType) {
		this._taskType = taskType; 
	}
    
    private void initializeAccessEnabler() throws Exception
    {
    	// The factory can return null, and then construction fails with an exception.
    	_accessEnabler = AccessEnabler.Factory.getInstance(this._context);
    	
    	if (_accessEnabler == null)
            throw new Exception("Failed to configure the AccessEnabler library.");
    	
    	_accessEnabler.setDelegate(this._accessEnablerDelegate);
        _accessEnabler.useHttps(true);
    }
    
    public void requestAuthorizationToken() throws NetworkException
    {
        // Starting a new request forgets an earlier dismissal, so a not-authenticated report is
        // acted on again.
        _loginIsDismissed = false;
        // Without a requestor ID this call only sets it and does not check authentication.
        // Otherwise the answer to checkAuthentication arrives as opcode 1 in
        // handleSetAuthenticationStatus.
        if (!_hasSetRequestorId)
        {
            setRequestorId();
        }
        else
        {
        	_accessEnabler.checkAuthentication();
        }
    }
    
    /**
     * Gives listeners the same success event whether the requestor ID is already set, in which
     * case it fires now, or is set here and the library confirms it later.
     */
    public void initialize() throws NetworkException
    {
    	if (!_hasSetRequestorId)
        {
            setRequestorId();
        }
        else
        {
            /*
             * Notify listeners that we're ready to proceed by manually firing an Authorizer.
             * PROPERTY_SUCCESS_SET_REQUESTOR_ID event.
             */
            notifyListeners(new PropertyChangeEvent(this, "Authorizer.PROPERTY_SUCCESS_SET_REQUESTOR_ID", null, null));
        }
    }
    
    /**
     * Follows the same flow as requestAuthorizationToken but keeps _loginIsDismissed. With the
     * task type Logout, status 1 calls the library's logout and status 0 fires
     * Authorize.PROPERTY_LOGGED_OUT.
     */
    public void logout() throws NetworkException
    {
    	if (!_hasSetRequestorId)
        {
            setRequestorId();
        }
        else
        {
            _accessEnabler.checkAuthentication();
        }
    }
    
    private void initializeSignatureGenerator()
    {
        // The signing key is read from a raw resource and opened with the password constant, and a
        // new generator is built on each call.
        InputStream credentialStoreStream = this._context.getResources().openRawResource(R.raw.adobepass_key);
        SigningCredential signingCredential = new SigningCredential(credentialStoreStream, Constants.CREDENTIAL_STORE_PASSWORD);
        this.signatureGenerator = new SignatureGenerator(signingCredential);
    }
    
    /**
     * Signs the requestor ID, picks the staging or production endpoint, and passes both to the
     * library; the outcome returns later as opcode 0. An AccessEnablerException from signing or
     * from setRequestor fires the error event and is rethrown as NetworkException.
     */
    private void setRequestorId() throws NetworkException
    {
    	String requestorId = Constants.requestorId;
    	
        try 
        {
        	this.initializeSignatureGenerator();
        	String signature = this.signatureGenerator.generateSignature(requestorId);
        	ArrayList<String> endpoints = new ArrayList<String>();
			if (Constants.isStaging)
			{
				endpoints.add("sp.auth-staging.adobe.com/adobe-services");
			}
			else
			{
				endpoints.add("sp.auth.adobe.com/adobe-services");
			}
             
            _accessEnabler.setRequestor(requestorId, signature, endpoints);
        }
        catch (AccessEnablerException e)
        {
            initializeFailed();
            throw new NetworkException("Failed to digitally sign the requestor id.");
        }
    }
    
    private void initializeFailed()
    {
        /*
         * Notify listeners that something went wrong setting the requestor
         * ID by manually firing an Authorizer.PROPERTY_ERROR_SET_REQUESTOR_ID
         * event.
         */
        notifyListeners(new PropertyChangeEvent(this, "Authorizer.PROPERTY_ERROR_SET_REQUESTOR_ID", null, null));
    }
    
    private void handleSetRequestorId(Bundle data)
    {
        int status = data.getInt("status");
        
        switch (status)
        {
            // Status 0 fires the same error event as a signing failure.
            case 0:
                initializeFailed();
                break;
            case 1:
                // Set before the listeners are notified, so a listener that calls back here sees
                // the requestor as set.
                _hasSetRequestorId = true;
                
                /*
                 * Notify listeners that we're ready to proceed by firing this
                 * event.
                 */
                notifyListeners(new PropertyChangeEvent(this, "Authorizer.PROPERTY_SUCCESS_SET_REQUESTOR_ID", null, null));
                break;
            default:
                throw new RuntimeException("Authorizer.setRequestor(): Unknown status code.");
        }
    }
    
    public void getAuthenticationToken()
    {
    	_accessEnabler.getAuthenticationToken();
    }
    
    private void handleSetAuthenticationStatus(Bundle data)
    {
        int status = data.getInt("status");
        
        switch (status)
        {
            // For a login task, the first status 0 sets the clearing flag and deselects the
            // provider. When status 0 arrives again with the flag set, the flag is cleared and
            // getAuthentication starts the login. A dismissed login or a LogoutBeforeLogin task
            // stops here.
            case 0:
                /*
                 * Get the authentication immediately if we have just deselected a provider before getting
                 * it. Otherwise, deselect the provider first.
                 */
                if (_taskType.equals(TaskType.Logout))
                {
                	notifyListeners(new PropertyChangeEvent(this, "Authorize.PROPERTY_LOGGED_OUT", null, null));
                }
                else if (_taskType.equals(TaskType.LogoutBeforeLogin) || _loginIsDismissed)
                {
                	// Do nothing.
                }
                else if (_clearingProviderBeforeGettingAuthentication)
                {
                    _clearingProviderBeforeGettingAuthentication = false;
                    _accessEnabler.getAuthentication();
                }
                else
                {
                    _clearingProviderBeforeGettingAuthentication = true;
                    setSelectedProvider(null, false);
                }
                
                break;
            case 1:
                /*
                 * The user is authenticated: check their authorization, or log
                 * them out for a logout task.
                 */
                switch (_taskType)
                {
                    // All three token tasks check the same resource. The task type matters again
                    // only when the token arrives in handleSetToken.
                    case RequestAuthorizationTokenForLogin:
                    	_accessEnabler.checkAuthorization(Constants.resourceId);
                        break;
                    case RequestAuthorizationTokenForPlayback:
                        _accessEnabler.checkAuthorization(Constants.resourceId);
                        break;
                    case RequestAuthorizationTokenForDownload:
                        _accessEnabler.checkAuthorization(Constants.resourceId);
                        break;
                    case Logout:
                    	_accessEnabler.logout();
                        break;
                    // LogoutBeforeLogin ends up here and does nothing.
                    default:
                        break;
                }
                
                break;
            default:
                throw new RuntimeException("setAuthnStatus(): Unknown status code.");
        }
    }
    
    public void getSelectedProvider()
    {
    	_accessEnabler.getSelectedProvider();
    }
    
    /**
     * Passing null deselects the provider. The dismissal flag is only recorded for a caller's
     * deselect and not for the one handleSetAuthenticationStatus makes while its clearing flag is
     * true, so that internal call cannot mark the login as dismissed.
     */
    public void setSelectedProvider(String mvpdId, boolean isDismissed)
    {
    	_accessEnabler.setSelectedProvider(mvpdId);
    	
        // Update _loginIsDismissed if deselecting a provider and we're not clearing the provider before getting an authentication token
        if (mvpdId == null && !_clearingProviderBeforeGettingAuthentication)
        	_loginIsDismissed = isDismissed;
    }
    
    public void getMetaData()
    {
    	MetadataKey metadataKey = new MetadataKey(3);
    	metadataKey.addArgument(new SerializableNameValuePair("METADATA_KEY_USER_META", "userID"));
    	_accessEnabler.getMetadata(metadataKey);
    }
    
    /**
     * Fires the token as the event's new value, under a name chosen by the task type. For Logout
     * or LogoutBeforeLogin the name stays null.
     */
    private void handleSetToken(Bundle data)
    {
        String token = data.getString("token");
        Log.i("AdobePass", "Authorization token received");
        
        String propertyName = null;
        
        if (_taskType.equals(TaskType.RequestAuthorizationTokenForLogin))
        	propertyName = "Authorizer.PROPERTY_AUTHORIZATION_TOKEN_FOR_LOGIN";
        else if (_taskType.equals(TaskType.RequestAuthorizationTokenForPlayback))
        	propertyName = "Authorizer.PROPERTY_AUTHORIZATION_TOKEN_FOR_PLAYBACK";
        else if (_taskType.equals(TaskType.RequestAuthorizationTokenForDownload))
        	propertyName = "Authorizer.PROPERTY_AUTHORIZATION_TOKEN_FOR_DOWNLOAD";
        
        // Notify listeners with the appopriate property name
        notifyListeners(new PropertyChangeEvent(this, propertyName, null, token));        
    }
    
    private void handleSetTokenRequestFailed(Bundle data)
    {
        String errorDescription = data.getString("err_description");
        String errorCode = data.getString("err_code");
        
        // The new value joins the code and the description with two colons, so code E1 with
        // description Denied gives E1::Denied.
        notifyListeners(new PropertyChangeEvent(this, "Authorizer.PROPERTY_ERROR_NOT_AUTHORIZED", null, errorCode + "::" + errorDescription));
    }
    
    private void handleSelectedProvider(Bundle data)
    {
    	// The whole Bundle goes to the listeners unchanged as the new value, as in
    	// handleDisplayProviderDialog.
    	notifyListeners(new PropertyChangeEvent(this, "Authorizer.SELECTED_PROVIDER_INFOS", null, data));
    }
    
    private void handleDisplayProviderDialog(Bundle data)
    {
    	notifyListeners(new PropertyChangeEvent(this, "Authorizer.PROPERTY_DISPLAY_PROVIDERS", null, data));
    }
    
    /**
     * Sorts the library's redirect URLs by path, and /authenticate/saml is checked first. indexOf
     * must be above 0, so a URL that begins with /logout fires nothing. A URL that matches neither
     * path is ignored.
     */
    private void handleNavigateToUrl(Bundle data)
    {
    	String url = data.getString("url");
        
        if (url.indexOf("/authenticate/saml") > 0)
        {
            // Set the MVPD.
        	notifyListeners(new PropertyChangeEvent(this, "Authorizer.PROPERTY_PROVIDER_SET", null, url));
        }
        else if (url.indexOf("/logout") > 0)
        {
            // Logout from the MVPD.
        	notifyListeners(new PropertyChangeEvent(this, "Authorize.PROPERTY_LOGOUT", null, url));
        }
    }
    
    /**
     * Opcodes 7 to 9 are received but produce no event.
     */
    private void handleSendTrackingData(Bundle data)
    {
    }
    
    private void handleSetMetadataStatus(Bundle data)
    {
    }
    
    private void handlePreauthorizedResources(Bundle data)
    {
    }
    
    private List<PropertyChangeListener> _propertyChangeListeners = new LinkedList<PropertyChangeListener>();
    
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
    	_propertyChangeListeners.add(listener);
    }

    /**
     * Takes an Object and removes the first listener equal to it. An object that is not registered
     * changes nothing.
     */
    public void removePropertyChangeListener(Object listener)
    {
    	_propertyChangeListeners.remove(listener);
    }

    /**
     * Listeners are called in registration order, on whichever thread fired the event: the
     * handler's thread for library answers, or the caller's thread for initialize and
     * setRequestorId.
     */
    private void notifyListeners(PropertyChangeEvent event)
    {
    	for (PropertyChangeListener l : _propertyChangeListeners)
    	{
    		l.propertyChange(event);
    	}
    }
    
    /**
     * Each handler's index must equal its opcode, because the Handler indexes this array with
     * op_code.
     */
    private MessageHandler[] _messageHandlers = new MessageHandler[]
    {
    	// AE_OPCODE_SET_REQUESTOR_ID = 0
        new MessageHandler()
        {
        	public void handle(Bundle data)
            {
                handleSetRequestorId(data);
            }
        },
        // AE_OPCODE_SET_AUTHN_STATUS = 1
        new MessageHandler()
        {
            public void handle(Bundle data)
            {
            	handleSetAuthenticationStatus(data);
            }
        },
        // AE_OPCODE_SET_TOKEN = 2
        new MessageHandler()
        {
            public void handle(Bundle data)
            {
            	handleSetToken(data);
            }
        },
        // AE_OPCODE_SET_TOKEN_REQUEST_FAILED = 3
        new MessageHandler()
        {
            public void handle(Bundle data)
            {
            	handleSetTokenRequestFailed(data);
            }
        },
        // AE_OPCODE_SELECTED_PROVIDER = 4
        new MessageHandler()
        {
            public void handle(Bundle data)
            {
            	handleSelectedProvider(data);
            }
        },
        // AE_OPCODE_DISPLAY_PROVIDER_DIALOG = 5
        new MessageHandler()
        {
            public void handle(Bundle data)
            {
            	handleDisplayProviderDialog(data);
            }
        },
        // AE_OPCODE_NAVIGATE_TO_URL = 6
        new MessageHandler()
        {
            public void handle(Bundle data)
            {
            	handleNavigateToUrl(data);
            }
        },
        // AE_OPCODE_SEND_TRACKING_DATA = 7
        new MessageHandler()
        {
            public void handle(Bundle data)
            {
            	handleSendTrackingData(data);
            }
        },
        // AE_OPCODE_SET_METADATA_STATUS = 8
        new MessageHandler()
        {
            public void handle(Bundle data)
            {
            	handleSetMetadataStatus(data);
            }
        },
        // AE_OPCODE_SET_PREAUTHORIZED_RESOURCES = 9
        new MessageHandler()
        {
            public void handle(Bundle data)
            {
            	handlePreauthorizedResources(data);
            }
        }
    };
    
    /*
     * Handles one AccessEnabler callback, selected by its opcode.
     */
    public interface MessageHandler { void handle(Bundle data); }
    
    /**
     * Maps a name as returned by the enum's toString to its constant. LogoutBeforeLogin, unknown
     * names and null all give null.
     */
    public static TaskType getTaskTypeFromString(String taskType)
	{
		if (AdobePassHelper.TaskType.RequestAuthorizationTokenForLogin.toString().equals(taskType))
		{
			return AdobePassHelper.TaskType.RequestAuthorizationTokenForLogin;
		}
		else if (AdobePassHelper.TaskType.RequestAuthorizationTokenForPlayback.toString().equals(taskType))
		{
			return AdobePassHelper.TaskType.RequestAuthorizationTokenForPlayback;
		}
		else if (AdobePassHelper.TaskType.RequestAuthorizationTokenForDownload.toString().equals(taskType))
		{
			return AdobePassHelper.TaskType.RequestAuthorizationTokenForDownload;
		}
		else if (AdobePassHelper.TaskType.Logout.toString().equals(taskType))
		{
			return AdobePassHelper.TaskType.Logout;
		}
		return null;
	}
	
}
