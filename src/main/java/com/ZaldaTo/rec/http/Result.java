/*
 * Generic reply wrapper that pairs an int result_code with a payload of type T, and subclasses fix
 * T for a particular payload.
 */
package com.ZaldaTo.rec.http;

public class Result<T> {
	private int result_code;
	private T result_data;

	/**
	 * The no-argument constructor leaves result_code at 0, which isSuccess treats as failure, as
	 * it does any code other than 1.
	 */
	public Result() {
	}
	
	public Result(int code) {
		result_code = code;
	}

	public int getResult_code() {
		return result_code;
	}

	public T getResult_data() {
		return result_data;
	}

	/**
	 * 是否调用接口成功,这里判断的是result_code = 1;
	 * 
	 * @return 是否成功
	 */
	public boolean isSuccess() {
		return this.getResult_code() == 1;
	}

	public void setResult_code(int result_code) {
		this.result_code = result_code;
	}

	public void setResult_data(T result_data) {
		this.result_data = result_data;
	}

	@Override
	public String toString() {
		return "Result [result_code=" + result_code + ", result_data="
				+ result_data +"]";
	}
}
