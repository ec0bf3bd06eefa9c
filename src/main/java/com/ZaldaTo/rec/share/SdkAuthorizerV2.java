/*
 * Authorizer that talks to the API host through form posts. initAuthorizer either logs in the
 * stored user or creates an anonymous account, and login sends either username/password
 * credentials or an openid binding with profile fields. updateUserInfo posts an edit as a
 * multipart form. Each request adds the common params through HttpUtils, parses the reply into a
 * UserResult, and turns a missing or non-success result into an AuthorizerException carrying code
 * 100, code 101 or the server's own code. The mUser field holds the profile that the openid branch
 * of login reads, so sync and initAuthorizer set it before they call login.
 */
package com.ZaldaTo.rec.share;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.rec.Authorizer;
import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.http.UserResult;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.ZaldaTo.rec.utils.StatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class SdkAuthorizerV2 extends Authorizer{
	private Context context;
	private User mUser;
	
	public SdkAuthorizerV2(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public boolean changePassword(String username, String oldPwd, String newPwd)
			throws AuthorizerException {
		// Accepts any change without sending a request and reports success.
		return true;
	}
	
    @Override
    public void initAuthorizer() throws AuthorizerException {
        // Reads the stored user through the shared Authorizer instance, and a null result sends
        // control to anonymous registration below.
        User user = Authorizer.getInstance(context).getUser();
        User syncUser = null;
        if (user != null) {
            mUser = user; // a kept bound user is its own profile for the openid login
            syncUser = login(user);
        } else {
        	// With no stored user, a fresh anonymous account is created and the new-user event is
        	// logged.
        	syncUser = autoRegisterV2();
            StatUtils.onEvent(context, "RecPlay_Num_of_New_User",
                    "Num_of_New_User");
        }
        // Saves the user that came back and logs the anonymous-register event, which also fires
        // after a stored user logs in.
        if(syncUser != null) {
            save(syncUser);
            StatUtils.onEvent(context, "youshixiu_anonymous_register",
                    "anonymous_register");
        }
    }

	@Override
	public User login(User user) throws AuthorizerException {
		String url = Constants.API_HOST + "/user/login";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpUtils.addCommonParams(context, params);
		
		// An empty openid selects a username/password login; otherwise the user is logged in by
		// openid and bound to a uid.
		if (TextUtils.isEmpty(user.getOpenId())) {
			String username = user.getUsername();
			// 11 位且以 1 开头的用户名按手机号登录
			Matcher matcher = Pattern.compile("^1\\d{10}$").matcher(username);
			// For example, 13812345678 matches and is sent as mobile, while 23812345678 or a
			// ten-digit name is sent as username.
			if (matcher.matches())
				params.add(new BasicNameValuePair("mobile", username));
			else
				params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("userpwd", user.getPassword()));
		}else {
			// The openid login needs a uid. It reuses the stored user's uid, or registers an
			// anonymous account first to get one, and returns null if registration gives no user.
			User oldUser = getUser();
			if (oldUser == null) {
				User autoUser = autoRegisterV2();
				if (autoUser != null) {
					user.setUid(autoUser.getUid());
				} else {
					return null;
				}
			} else {
				user.setUid(oldUser.getUid());
			}
	
			// The uid is sent as its decimal text, so 42 becomes "42".
			params.add(new BasicNameValuePair("uid",""+user.getUid()));
			params.add(new BasicNameValuePair("openid", user.getOpenId()));
			params.add(new BasicNameValuePair("type", user.getType()));
			params.add(new BasicNameValuePair("appid", PreferencesUtils.getAppId(context)));
	
			// Profile fields are read from mUser, which sync and initAuthorizer set before calling
			// login. Each one is sent only when non-empty.
			String nick = mUser.getNick();
			if(!TextUtils.isEmpty(nick)){
				params.add(new BasicNameValuePair("nickname", nick));
			}
			String avatars = mUser.getAvatars();
			if(!TextUtils.isEmpty(avatars)){
				params.add(new BasicNameValuePair("user_avatars", avatars));
			}
			
			String desc = mUser.getDesc();
			if(!TextUtils.isEmpty(desc)){
				params.add(new BasicNameValuePair("user_sign", desc));
			}
		}


	
		// Extra properties are appended as form fields named by their keys, and a key without a
		// string value is sent as an empty string.
		Properties extProp = user.getExtProp();
		if (extProp != null) {
			Set<Object> keys = extProp.keySet();
			for (Object o : keys) {
				String key = o.toString();
				params.add(new BasicNameValuePair(key, extProp.getProperty(key,
						"")));
			}
		}
	
		HttpPost post = new HttpPost(url);
		UserResult result = null;
		HttpResponse response = null;
		try {
			// Any failure while encoding, sending or parsing becomes code 100, and the original
			// exception is not attached.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			response = HttpUtils.getHttpClient().execute(post);
			result = HttpUtils.fromResponse(response, UserResult.class);
		} catch (Exception e) {
			throw new AuthorizerException(100, "登陆失败");
		}
	
		// A null parse result and a result code other than 1 both raise an exception; the second
		// case carries the server's code and no message.
		if (result == null) {
			throw new AuthorizerException(100, "服务器内部错误");
		} else if (!result.isSuccess()) {
			throw new AuthorizerException(result.getResult_code());
		}
	
		// The caller's password is copied onto the returned user before saving, so the saved
		// record keeps it.
		User authedUser = result.getResult_data();
		authedUser.setPassword(user.getPassword());
		save(authedUser);
		return authedUser;
	}

	/**
	 * Creates an account from the common params alone, after setting request headers. Only
	 * IOException is caught here, and a failure result's toString goes into the message.
	 */
	public User autoRegisterV2() throws AuthorizerException {
		String url = Constants.API_HOST + "/user/create_user";
		HttpPost post = new HttpPost(url);
		UserResult result = null;
		HttpResponse response = null;
		try {
			HttpUtils.setHeaders(post, null);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			HttpUtils.addCommonParams(context, nvps);
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			response = HttpUtils.getHttpClient().execute(post);
			result = HttpUtils.fromResponse(response, UserResult.class);
		} catch (IOException e) {
			throw new AuthorizerException(100, "自动注册失败");
		}
	
		if (result == null) {
			LogUtils.e("result is null");
			throw new AuthorizerException(100, "服务器内部错误");
		} else if (!result.isSuccess()) {
			throw new AuthorizerException(result.getResult_code(), "result = "
					+ result.toString());
		}
		// A success reply without data makes this return null.
		return result.getResult_data();
	}
	
	@Override
	public void release() {
		
	}
	
	@Override
	public boolean sync(Context context,User user){
		mUser = user;
		User syncUser;
		try {
			syncUser = login(user);
			if(syncUser != null){
				save(syncUser);
				return true;
			}
		} catch (AuthorizerException e) {
			LogUtils.w("AuthorizerException:"+e.getMessage());
			return false;
		}
		return false;
	}

	@Override
	public boolean updateUserInfo(User user, String oldPwd) throws AuthorizerException {
		MultipartEntity multipart = new MultipartEntity();
		HttpPost post = new HttpPost(Constants.API_HOST+"/user/edit_user_info");
		UserResult result = null;
		HttpResponse response = null;
		try {
			String nick = user.getNick();
			if(TextUtils.isEmpty(nick)){
				nick = "";
			}
			
			HttpUtils.addCommonParams(context, multipart);
			multipart.addPart("uid",new StringBody(String.valueOf(user.getUid()),Constants.UTF_8));
			multipart.addPart("username", new StringBody(user.getUsername(),Constants.UTF_8));
			multipart.addPart("nick", new StringBody(nick,Constants.UTF_8));
			multipart.addPart("old_password", new StringBody(oldPwd,Constants.UTF_8));
			multipart.addPart("password", new StringBody(user.getPassword(),Constants.UTF_8));
	
			Properties extProp = user.getExtProp();
			if (extProp != null) {
				Set<Object> keys = extProp.keySet();
				for (Object o : keys) {
					String key = o.toString();
					multipart.addPart(key, new StringBody(extProp.getProperty(key,
							""), Constants.UTF_8));
				}
			}
			
			
			
			post.setEntity(multipart);
			response = HttpUtils.getHttpClient().execute(post);
			result = HttpUtils.fromResponse(response, UserResult.class);
		} catch (Exception e) {
			// Any failure while building or sending becomes code 101 with the cause attached and
			// its message reused.
			throw new AuthorizerException(101, e);
		}
	
		if (result == null) {
			throw new AuthorizerException(101, "服务器内部错误");
		} else if (!result.isSuccess()) {
			throw new AuthorizerException(result.getResult_code());
		}
	
		// The returned user is saved and true is returned, because failures throw instead of
		// returning false.
		save(result.getResult_data());
		
		return true;
	}

}
