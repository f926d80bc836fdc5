/*
 * Implements the "ASIM-E" SASL mechanism for Smack: evaluateChallenge passes each server challenge
 * to parseServerResponse, which fills errorInfo and result and returns a code. A code of 0 means
 * the challenge is answered, 925 means a cache clear is requested, and any other code becomes an
 * AKLoginException. A challenge that contains "username" is JSON whose account fields are stored
 * in AccountManager. Any other challenge goes to a lazily created AuthSaslClient, and its reply is
 * extended with comma-separated key=value fields from the static LoginConfig, AccountManager and
 * the discovery instance. initContext must run before such a challenge arrives, because context
 * and config are read there, and checkIfSuccessfulOrThrow later relies on the state set at the
 * end.
 */
package ak.smack;

import ak.application.AKApplication;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.ServerNetInfo;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import e.LanguageManager;

import g.LoginErrorEvent;

import constant.ActionConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLMechanism;

import y0.AuthCallback;
import y0.AuthCallbackHandler;
import y0.AuthSaslClient;
import y0.SaslClientFactory;

public class AKSASLMechanism extends SASLMechanism implements AuthCallbackHandler {
	/**
	 * Static, so it is shared by every instance; when false, checkIfSuccessfulOrThrow accepts any
	 * state.
	 */
	private static boolean verifyServerResponse = true;
	/**
	 * Set only through initContext and read while building a response; all instances share it.
	 */
	private static LoginConfig config;
	private static Context context;
	byte[] challenge;
	String response;
	/**
	 * Created on first use in getResponseFromClient and reused for later challenges until the
	 * global reset flag clears it.
	 */
	AuthSaslClient saslClient;
	/**
	 * Value of the last result= item parsed from a challenge, with quotes removed; it picks the
	 * error code when errorInfo has no errorcode.
	 */
	String result;
	/**
	 * JSON taken from the errorinfo= part of the last challenge, or null when the challenge has
	 * none.
	 */
	JSONObject errorInfo;
	/**
	 * Last code returned by parseServerResponse: 0 means answer, 925 means clear cache, and any
	 * other value is an error.
	 */
	int whatTodo;
	private State state = State.INITIAL;

	public static void setVerifyServerResponse(boolean verifyServerResponse) {
		AKSASLMechanism.verifyServerResponse = verifyServerResponse;
	}

	public static void initContext(Context ctx, LoginConfig loginConfig ) {
		context = ctx;
		config = loginConfig;
	}

	@Override
	public String getName() {

		return "ASIM-E";
	}

	@Override
	public int getPriority() {

		// Smack orders the registered mechanisms by this value when it chooses one.
		return 37;
	}

	@Override
	public AKSASLMechanism newInstance() {
		// Each new instance starts with empty per-attempt fields and no SASL client, while the
		// static config and verify flag carry over.
		return new AKSASLMechanism();
	}

	@Override
	public boolean authzidSupported() {
		return true;
	}

	@Override
	protected void authenticateInternal(CallbackHandler cbh) throws SmackException {
		throw new UnsupportedOperationException("CallbackHandler not (yet) supported");
	}

	@Override
	protected byte[] getAuthenticationText() throws SmackException {
		// Returning null means no initial response, so nothing is sent until the server issues a
		// challenge.
		return null;
	}

	@Override
	protected byte[] evaluateChallenge(byte[] challenge) throws SmackException {
		String strResponse;
		if (challenge.length == 0) {
			throw new SmackException("Initial challenge has zero length");
		}

		this.challenge = challenge;

		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// reached in practice.
			strResponse = new String(challenge, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}


		Log.d("AKSASLMechanism","received challenge, length "+challenge.length);


		whatTodo = parseServerResponse(strResponse);

		Log.i("AKSASLMechanism", "whatTodo:" + whatTodo);

		if (0 == whatTodo) {

			// This JSON form stores the account fields and sends back no newly built response.
			if(strResponse.contains("username")){
              try {
				  JSONObject jo = JSON.parseObject(strResponse);
				  String userName = jo.getString("username");
				  // A register key stores the phone and request id, then aborts with code 1005 and
				  // the raw challenge as the description.
				  if(jo.containsKey("register")){
                    if(jo.containsKey("phone")){
					    AccountManager.getInstance().tempPhone = "";
					    AccountManager.getInstance().setCountryCode("86");
					    AccountManager.getInstance().setPhone(jo.getString("phone"));
                    }
					if(jo.containsKey("reqid")){
						AccountManager.getInstance().setTemp_token(jo.getString("reqid"));
						Log.debug("reqid","set:"+AccountManager.getInstance().getTemp_token());
                    }
					throw new AKLoginException(1005,strResponse);
				  }
				  if(jo.containsKey("phone")){
					  AccountManager.getInstance().tempPhone = "";
					  String phone = jo.getString("phone");
					  AccountManager.getInstance().setCountryCode("86");
					  AccountManager.getInstance().setPhone(phone);
					  AccountManager.getInstance().setLoginKey(phone);
				  }

                  AccountManager.getInstance().setUsername(userName);
				  // Runs after the phone, if present, has become the login key, so that key is
				  // what gets saved.
				  AccountManager.getInstance().saveLoginKeyAndCategory();
				  String auth_token = jo.getString("auth_token");
				   // An empty auth_token means a code-based login; otherwise the token becomes the
				   // stored password and token mode is switched on.
				   if(TextUtils.isEmpty(auth_token)){
					   Log.i("AKSASLMechanism","current login by code ,auth token is null");
				   }else {
					   AccountManager.getInstance().setToken(true);
					   AccountManager.getInstance().setPassword(auth_token);
					   AccountManager.getInstance().putMD5Password(auth_token);
				   }
			  }catch (Exception e){
				  // Only login exceptions propagate; other parse or account errors are dropped and
				  // the method goes on to set the valid state.
				  if(e instanceof  AKLoginException){
				      throw (AKLoginException)e;
				  }
			  }
			}else{
			   // A non-empty global reset flag drops the cached SASL client so a new one is built,
			   // and the flag is cleared so the reset happens once.
			   if(!TextUtils.isEmpty(ActionConstants.saslResetFlag)){
				   saslClient = null;
				   ActionConstants.saslResetFlag = null;
				   Log.i("AKSASLMechanism","clear sc ");
			   }



			// Token mode starts off here and is switched on further down only when the stored
			// password is appended as auth_token.
			AccountManager.getInstance().setToken(false);
			byte[] response = getResponseFromClient(challenge);
			if (response == null) {
				throw new SmackException("SASL client could not evaluate the challenge");
			}
			this.response = new String(response);
			Log.i("AKSASLMechanism", "lwx response length " + this.response.length());
			int respCode = LoginCheck.getCheckLabel_(context, this.response);
			// Reads config fields directly, so initContext must already have set config.
			this.response = this.response +
					",asim-response=" + respCode +
					",resource=" + config.getResource() +
					",app_plt=Android" + ",version_code=" + config.getVersion()+",language="+ LanguageManager.getLanguage()
					+",area="+config.getArea()+",login_type="+config.getLoginType()+",access_token="+config.getAccessToken()+",verify_code="+config.getVerifyCode()+",product_type=enterprise"+",app_device_name="+android.os.Build.BRAND;


			String loginKey = AccountManager.getInstance().getLoginKey();
			// Categories 1 and 3 send the login key as phonenumber; every other category sends it
			// as akeyid.
			switch (AccountManager.getInstance().getLoginCategory()){
				case 1:
				case 3:
					this.response = this.response + ",phonenumber=" + loginKey;
				break;
				default:this.response = this.response + ",akeyid="+loginKey;
				break;
			}

			this.response = this.response+ ",platform_version= "+"Android "+android.os.Build.VERSION.RELEASE;
			if(config.supportLDAP){
				this.response = this.response+ ",alias=" + config.pwdAfterPublicKeyEncrypted;
			}


			Log.i("AKSASLMechanism","isManualLogin:"+ config.isManualLogin);

			// Fewer than 0 code requests gives check, more than 1 gives reset, and 0 or 1 gives
			// send; for example, 2 yields ",send_code=reset". It is appended only for manual code
			// logins in categories 3 and 4.
			String send_code_type;
			if(AccountManager.getInstance().getGetLoginCodeTimes()<0){
				send_code_type = ",send_code=check";
			}else if(AccountManager.getInstance().getGetLoginCodeTimes()>1){
				send_code_type = ",send_code=reset";
			}else{
				send_code_type = ",send_code=send";
			}
			/**
			 * 处理是 使用密码登录，还是 短信登录
			 */
			boolean isUsePassword = false;
			switch (AccountManager.getInstance().getLoginCategory()){
				case 2:{
					this.response = this.response + ",auth_type=user_pwd";
				}break;
				case 1:{
					this.response = this.response + ",auth_type=phone_pwd";
				}break;
				case 3:{
					// A one-key login sends its auto-auth token only in the "one_key_login_name"
					// mode; in any other mode it falls back to the stored password below.
					if (AccountManager.getInstance().isOneKeyLogin()){
						this.response = this.response+",auth_type=phone_autoauth";
						if ("one_key_login_name".equals(AccountManager.getInstance().oneKeyLoginMode)){
							this.response = this.response + ",phone_autoauth_token=" +AccountManager.getInstance().phoneAutoAuthToken;
						}else{
							isUsePassword = true;
						}
					}else{
						this.response = this.response+",auth_type=phone_code";
						isUsePassword = true;
						if (config.isManualLogin)
							this.response = this.response+send_code_type;
					}
				}break;
				case 4:{
					this.response = this.response + ",auth_type=user_code";
					isUsePassword = true;
					if (config.isManualLogin)
						this.response = this.response+send_code_type;
				}break;
				default:isUsePassword = false;
				break;
			}


			// In an automatic login, categories 3 and 4 send the stored password as auth_token;
			// categories 1 and 2 never reach this line because isUsePassword stays false.
			if (isUsePassword && !config.isManualLogin){
				AccountManager.getInstance().setToken(true);
				this.response = this.response  + ",auth_token=" + AccountManager.getInstance().getPassword();
			}


			// An automatic login whose loginType is empty or "default" adds auto_login=1. Its
			// scene is reconnect if the app had logged in or an account was chosen, and
			// no_need_login_again otherwise. A manual login, or any other loginType, uses the
			// scene login.
			if (!config.isManualLogin && ("".equals(config.getLoginType())||"default".equals(config.getLoginType()))){
				this.response = this.response  + ",auto_login=1";
				if (AKApplication.isAppHadLogin()||AccountManager.getInstance().isChosenLogin()) {
					this.response = this.response + ",loginScene=reconnect";
				} else {
					this.response = this.response + ",loginScene=no_need_login_again";
				}
			} else {
				this.response = this.response + ",loginScene=login";
			}

			this.response = this.response + ",account_restore_support=1";
			// The restore request is sent once and then reset, so a later attempt does not repeat
			// it.
			if(AccountManager.getInstance().loginForRestoreAccount){
			  this.response = this.response + ",account_restore=restore";
			  AccountManager.getInstance().loginForRestoreAccount = false;
            }


			String checkPoint = AKCCheckPoint.isChecking("CHECKPOINT_LOGIN");
			if (!TextUtils.isEmpty(checkPoint)){
				this.response = this.response  + ",login_id=" + checkPoint;
			}
			// Uses the discovery result for the last server search key; the best access key must
			// map to an entry in server_net_info, because its node fields are read without a
			// check.
			AKCDiscoverInstance discoverInstance = AKCDiscoverInstance.Companion.queryDiscoverInstanceBy(AKCDiscoverManager.Companion.getInstance().getLastServerSearchKey());
			String bestAccessKey = discoverInstance.getBestAccessServerNetInfo();
			Map<String,ServerNetInfo> map = discoverInstance.getServer_net_info();

			ServerNetInfo serverNetInfo = map.get(bestAccessKey);
			String access_node = serverNetInfo.getNode_id();
			String access_node_type = serverNetInfo.getNode_type();
			String parse_ID_node = discoverInstance.getNodeId();
			String loc = discoverInstance.getLocation();
			String geo = discoverInstance.getGeo();
			String device_ip = discoverInstance.getDeviceIp();
			this.response = this.response + ",AccessNode=" + access_node;
			this.response = this.response + ",AccessNodeType=" + access_node_type;
			this.response = this.response + ",IDParseNode=" + parse_ID_node;
			this.response = this.response + ",X-AK-Loc=" + loc;
			this.response = this.response + ",X-AK-Geo=" + geo;
			this.response = this.response + ",client_ip="+device_ip;
			// An IP change is reported and stored only if the app had logged in before, so the
			// next login from the same IP leaves the flag out.
			if (!AccountManager.getInstance().getCurrentDeviceIp().equals(device_ip)){
				if(AKApplication.isAppHadLogin()) {
					AccountManager.getInstance().setCurrentDeviceIp(device_ip);
					this.response = this.response +",ip_changed=true";
				}
			}

			// Feedback login is offered when the server supports it and either feedback mode is on
			// or an automatic login was already using feedback; the stored flag is updated to
			// match either way.
			if (AccountManager.getInstance().supportFeedback()&&(AccountManager.getInstance().isFeedbackModel()
				||(!config.isManualLogin && AccountManager.getInstance().isLoginByFeedBack()))) {
				this.response = this.response +",login_support=feedback";
				AccountManager.getInstance().setLoginByFeedBack(true,false);
			}else{
				AccountManager.getInstance().setLoginByFeedBack(false,false);
			}

			Log.i("AKSASLMechanism","strResponse built,is support ldap:"+config.supportLDAP);
		   }
		} else if (925 == whatTodo) {
			throw new AKLoginException(925, "");
		} else {
			// Any code here other than 0 and 925 can only come from a non-null errorInfo, so it is
			// read without a null check.
			String description = errorInfo.getString("description");
			int origErrorCode;
			int errorCode;
			if (!errorInfo.containsKey("errorcode")) {
				Log.i("AKSASLMechanism", "OLD BRANCH");
				// With no errorcode, the result string decides: accountlocked gives 403, notauth
				// 401, app-illegal 900, conflict 901, serverexpires 902, and anything else 905,
				// with origErrorCode at 0.
				if ("failed-accountlocked".equals(result)) {
					errorCode = 403;
					origErrorCode = 0;
				} else if ("failed-notauth".equals(result)) {
					if (errorInfo.containsKey("errorcode")) {
						Integer code = errorInfo.getInteger("errorcode");
						origErrorCode = code;
						if (code.intValue() == 5) {
							errorCode = code;
						} else {
							errorCode = 401;
						}
					} else {
						origErrorCode = 0;
						errorCode = 401;
					}
				} else if ("failed-app-illegal".equals(result)) {
					origErrorCode = 0;
					errorCode = 900;
				} else if ("failed-conflict".equals(result)) {
					origErrorCode = 0;
					errorCode = 901;
				} else if ("failed-serverexpires".equals(result)) {
					int code;
					if (errorInfo.containsKey("errorcode")) {
						code = errorInfo.getInteger("errorcode");
						origErrorCode = code;
					} else {
						code = 0;
						origErrorCode = 0;
					}
					if (code == 12) {
						errorCode = 12;
					} else {
						errorCode = 902;
					}
				} else {
					errorCode = 905;
					origErrorCode = 0;
				}
			} else {
				Log.i("AKSASLMechanism", "NEW BRANCH");
				Integer code = errorInfo.getInteger("errorcode");
				origErrorCode = code;
				// Server codes 64 to 67 switch on feedback support and record the code before any
				// exception is thrown below.
				if (origErrorCode >= 64 && origErrorCode <= 67) {
					AccountManager.getInstance().getServer().setSupport_feedback(true);
					AccountManager.getInstance().setCurrentFeedbackCode(origErrorCode);
				}
				errorCode = code;
				// account locked: report lock period and remark
				if (4 == code.intValue() || code.intValue() >= 35 && code.intValue() <= 37
						|| code.intValue() <= 65 && code.intValue() >= 64) {
					// Missing lock times default to 0 and a missing remark to an empty string; for
					// example, server code 36 is thrown as errorCode 4 with origErrorCode 36.
					long lockStartTime = errorInfo.containsKey("lockstarttime") ? errorInfo.getLong("lockstarttime") : 0L;
					long lockEndTime = errorInfo.containsKey("lockendtime") ? errorInfo.getLong("lockendtime") : 0L;
					String remark = errorInfo.containsKey("remark") ? errorInfo.getString("remark") : "";
					AKLoginException lockException = new AKLoginException(4, description, lockStartTime, lockEndTime, remark);
					lockException.setOrigErrorCode(origErrorCode);
					throw lockException;
				}
				if (31 == code.intValue() || 32 == code.intValue() || code.intValue() == 66) {
					// Code 66 is reported as 32 with its remark, while 31 and 32 keep their value.
					int remarkErrorCode = code.intValue() == 66 ? 32 : errorCode;
					AKLoginException remarkException = new AKLoginException(remarkErrorCode, description, errorInfo.getString("remark"));
					remarkException.setOrigErrorCode(origErrorCode);
					throw remarkException;
				}
				// Remaps 1 to 902, 2 to 900, 3 to 901, and 6 or 9 to 401; any other code, 12
				// included, is kept as it is.
				if (code.intValue() == 1) {
					errorCode = 902;
				} else if (code.intValue() == 2) {
					errorCode = 900;
				} else if (code.intValue() == 3) {
					errorCode = 901;
				} else if (code.intValue() != 6 && code.intValue() != 9) {
					if (code.intValue() == 12) {
						errorCode = 12;
					}
				} else {
					errorCode = 401;
				}
			}
			// A server code 67 is reported as 19 and then follows the 19 handling below.
			if (errorCode == 67) {
				errorCode = 19;
			}
			// Clearing the logged-in flag first means the LoginErrorEvent is posted only once,
			// even across repeated failures.
			if (errorCode == 19 && AKApplication.isAppHadLogin()) {
				AKApplication.setAppHadLogin(false);
				EventBusHelper.sendEvent(new LoginErrorEvent(description == null ? "" : description));
			}
			// The temporary phone is kept only for codes 18 and 62; every other error clears it.
			if (errorCode != 18 && errorCode != 62) {
				AccountManager.getInstance().tempPhone = "";
			}
			Log.i("AKSASLMechanism", "ErrorCode:" + errorCode + ",DES:" + description);
			AKLoginException exception = new AKLoginException(errorCode, description != null ? description : "");
			exception.setOrigErrorCode(origErrorCode);
			throw exception;
		}
	    // Reached only by not throwing, so checkIfSuccessfulOrThrow passes only after a challenge
	    // was answered.
	    state = State.VALID_SERVER_RESPONSE;
		try {
			// Refers to the String field response, because the local byte array is out of scope
			// here, and encodes it as UTF-8.
			return (response.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
	}

	@Override
	public void checkIfSuccessfulOrThrow() throws SmackException {
		if (verifyServerResponse && state != State.VALID_SERVER_RESPONSE) {
			throw new SmackException("ASIM-E is missing valid server response");
		}
	}

	@Override
	public void handle(AuthCallback[] callbacks) throws IOException, UnsupportedCallbackException {
		// Answers the SASL client's callbacks with the mechanism's authenticationId, the password,
		// and the service name as the realm.
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				((NameCallback) callbacks[i]).setName(authenticationId);
			} else if (callbacks[i] instanceof PasswordCallback) {
				String tempPassword = password;
				// An empty mechanism password falls back to the one in the connection
				// configuration.
				if (TextUtils.isEmpty(tempPassword)) {
					tempPassword = connectionConfiguration.getPassword();
				}
				((PasswordCallback) callbacks[i]).setPassword(tempPassword.toCharArray());
			} else if (callbacks[i] instanceof RealmCallback) {
				((RealmCallback) callbacks[i]).setText(serviceName.toString());
			} else if (callbacks[i] instanceof RealmChoiceCallback) {
				// a realm choice needs no answer
			} else {
				// Any callback type not listed above stops the whole handling pass.
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}

	/**
	 * Sets the errorInfo and result fields as side effects, and returns 925, the errorinfo's
	 * errorcode, -1 for an errorinfo without a code, or 0 when there is no errorinfo.
	 */
	private int parseServerResponse(String result) {
		if (null == result) return -1;
		try {
			JSONObject jo = JSON.parseObject(result);
			// A clear-cache request wins before errorinfo is looked at; a challenge that is not
			// JSON falls through to the key=value parsing.
			if (jo.containsKey("clearcache") && jo.getBooleanValue("clearcache")) {
				return 925;
			}
		} catch (Exception e) {
			//it is not clear cache !
		}
		if(result.contains("errorinfo=")){
			// Skips "errorinfo=" and one more character, drops the challenge's last character, and
			// parses what remains as JSON.
			errorInfo =  JSON.parseObject(result.substring(result.indexOf("errorinfo=")+10+1, result.length()-1));
		}else{
			errorInfo = null;
		}

		if(!result.contains(",")){
			result = result +",";
		}

		String[] ss = result.split(",");
		int errorCode =  -1;

		if(ss.length > 0){
			// A challenge without errorinfo is answered normally; errorinfo without a code gives -1,
			// so the result string decides the error.
			errorCode = errorInfo!=null?(errorInfo.containsKey("errorcode")?errorInfo.getIntValue("errorcode"):-1):0;
			for(int i = 0 ;i<ss.length;i++){
				String[] sss = ss[i].split("=");
				if(sss.length > 0){
					if("reslut".equals(sss[0]) || "result".equals(sss[0])){
						String value = sss[1];

						// Only a value wrapped in quotes has its quotes removed, and then every
						// quote in it is removed.
						if(value.startsWith("\"") && value.endsWith("\"") ){
							value = value.replaceAll("\"", "");
							Log.i("AKSASLMechanism", "value :" + value);
						}
						this.result = value;
					}
				}
			}
		}
		return errorCode;
	}

	/**
	 * Starts as INITIAL and is moved to VALID_SERVER_RESPONSE by evaluateChallenge; RESPONSE_SENT
	 * is never assigned in this class.
	 */
	private enum State {
		INITIAL, RESPONSE_SENT, VALID_SERVER_RESPONSE,
	}

	/**
	 * Builds the client on first call with this object as its callback handler, so handle()
	 * supplies the credentials; a SaslException becomes null, which evaluateChallenge turns into a
	 * SmackException.
	 */
	byte[] getResponseFromClient(byte[] s) {
		if (null == saslClient) {
			HashMap<String, String> prop = new HashMap<String, String>();
			saslClient = SaslClientFactory.getClient(authenticationId, "xmpp", serviceName.toString(), prop, this);
		}

		try {
			return saslClient.evaluateChallenge(s);
		} catch (SaslException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Chained settings built with newBuilder, where each setter returns this; initContext shares
	 * one instance with all mechanisms. evaluateChallenge reads isManualLogin, supportLDAP and
	 * pwdAfterPublicKeyEncrypted directly as fields.
	 */
	public static class LoginConfig {
		 String version;
		 String resource;
		 boolean isManualLogin;
		 boolean supportLDAP;
		 String accessToken;
		 /**
		  * Starts empty, which evaluateChallenge treats the same as "default" when deciding
		  * whether a login is automatic.
		  */
		 String loginType = "";
		String pwdAfterPublicKeyEncrypted;
		String verifyCode;
		String area;

		public LoginConfig setResource(String resource) {
			this.resource = resource;
			return this;
		}

		public LoginConfig setIsManualLogin(boolean isManualLogin) {
			this.isManualLogin = isManualLogin;
			return this;
		}

		public LoginConfig setAccessToken(String accessToken) {
			this.accessToken = accessToken;
			return this;
		}

		public LoginConfig setLoginType(String loginType){
			this.loginType = loginType;
			return this;
		}

		public String getLoginType(){
			return loginType;
		}
		public String getResource() {
			return resource;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public LoginConfig setVersion(String version) {
			this.version = version;
			return this;
		}

		public LoginConfig supportLDAP(boolean supportLDAP) {
			this.supportLDAP = supportLDAP;
			return this;
		}
		public boolean isSupportLDAP(){
			return supportLDAP;
		}

		public String getVersion() {
			return version;
		}
		public String getVerifyCode(){
			return verifyCode;
		}
		public LoginConfig setVerifyCode(String verifyCode){
			this.verifyCode = verifyCode;
			return this;
		}
        public LoginConfig setArea(String area){
			this.area = area;
			return this;
		}
		public String getArea(){
			return area;
		}

		private LoginConfig() {}

		public static LoginConfig newBuilder() {
			return new LoginConfig();
		}

		public String getPwdAfterPublicKeyEncrypted() {
			return pwdAfterPublicKeyEncrypted;
		}

		public LoginConfig setPwdAfterPublicKeyEncrypted(String pwdAfterPublicKeyEncrypted) {
			this.pwdAfterPublicKeyEncrypted = pwdAfterPublicKeyEncrypted;
			return this;
		}
	}
}
