/*
 * Result carrying an UploadInfo, with shortcut readers that give a fallback value when the payload
 * is null.
 */
package com.ZaldaTo.rec.http;

import java.util.ArrayList;

public class UploadInfoResult extends Result<UploadInfo>{
    
	public ArrayList<String> getChunks(){
		UploadInfo data = getResult_data();
		return data == null ? null : data.getChunks();
	}

	public String getQiniuToken(){
		UploadInfo data = getResult_data();
        return data == null ? "":data.getQiniu_token();
	}

	public int useQiniu(){
		UploadInfo data = getResult_data();
		// A null payload gives 0; otherwise the switch text is parsed as an integer, so "1" gives
		// 1.
		return data==null?0:Integer.valueOf(data.getQiniu_switch());
	}
}
