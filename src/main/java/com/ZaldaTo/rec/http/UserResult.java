/*
 * Result whose payload is an Authorizer.User, printed under the UserResult label.
 */
package com.ZaldaTo.rec.http;

import com.ZaldaTo.rec.Authorizer;

public class UserResult extends Result<Authorizer.User> {
	@Override
	public String toString() {
		return "UserResult [Result_code=" + getResult_code() + ", Result_data="
				+ getResult_data() + "]";
	}
}
