/*
 * Upload payload holding chunk strings, a qiniu token and a qiniu switch string, with the same
 * shape as the http package's UploadInfo.
 */
package com.ZaldaTo.rec.share;

import java.util.ArrayList;

public class UploadInfo {
    private ArrayList<String> chunks;
    private String qiniu_token;

    private String qiniu_switch;
    
    /**
     * Returns true only for the exact string "1". A null switch gives false because the call is
     * made on the literal.
     */
    public boolean checkQiniuSwitch(){
    	return "1".equals(qiniu_switch);
    }
    
	public ArrayList<String> getChunks() {
		return chunks;
	}
	public String getQiniu_switch() {
		return qiniu_switch;
	}
	public String getQiniu_token() {
		return qiniu_token;
	}
	public void setChunks(ArrayList<String> chunks) {
		this.chunks = chunks;
	}
	public void setQiniu_switch(String qiniu_switch) {
		this.qiniu_switch = qiniu_switch;
	}
	public void setQiniu_token(String qiniu_token) {
		this.qiniu_token = qiniu_token;
	}
}
