/*
 * Result whose payload is a plain string, printed with capitalized field labels.
 */
package com.ZaldaTo.rec.http;

public class SimpleResult extends Result<String> {

	@Override
	public String toString() {
		return "[Result_code=" + getResult_code() + ", Result_data=" + getResult_data()
				+ "]";
	}
}
