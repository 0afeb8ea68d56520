/*
 * Holds a reply with a result flag, a gdid and a connection type, all strings. Success means
 * result is exactly "1", and getData picks one value to report.
 */
package com.sina.push.response;

import android.text.TextUtils;

public class Result{

	private String result;
	private String gdid;
	private String conn_type;
	
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getGdid() {
		return gdid;
	}
	public void setGdid(String gdid) {
		this.gdid = gdid;
	}
	
	public String getConn_type() {
		return conn_type;
	}
	public void setConn_type(String conn_type) {
		this.conn_type = conn_type;
	}
	
	public boolean isSuccessed(){
		if("1".equals(result)){
			return true;
		}else{
			return false;
		}
	}
	
	public String getData(){
		// gdid wins when both are non-empty, and empty strings count as absent. So gdid "" with
		// conn_type "2" gives "2", and two empty values give null.
		if(!TextUtils.isEmpty(gdid)){
			return gdid;
		}else if(!TextUtils.isEmpty(conn_type)){
			return conn_type;
		}else{
			return null;
		}
	}
	
	public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Result = Result:");
        stringBuilder.append(result);
        stringBuilder.append(" gdid:");
        stringBuilder.append(gdid);
        stringBuilder.append(" conn_type:");
        stringBuilder.append(conn_type);     
        
        return stringBuilder.toString();
	}
}
