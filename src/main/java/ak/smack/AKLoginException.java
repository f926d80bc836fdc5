/*
 * Carries a login failure as a Smack exception, with an error code, a description, an optional
 * lock period and a remark, plus the server's code from before any remapping. The static getStr
 * builds localized text from the remark and lock times, one line per field that is set, using the
 * app context's strings and TimeUtils formatting.
 */
package ak.smack;

import ak.im.utils.TimeUtils;

import android.text.TextUtils;

import app.AppContextProvider;

import org.jivesoftware.smack.SmackException;
import ak.im.R;

public class AKLoginException extends SmackException {
	public int errorCode;
	public String remark;
	public long lockendtime;
	public long lockstarttime;
	public  String des;
	/**
	 * Holds the server-sent code before it was remapped into errorCode; it stays 0 unless
	 * setOrigErrorCode is called.
	 */
	public int origErrorCode = 0;
    public  int times = -1;
    public  String codeInput = "";

    public static String  getStr(AKLoginException exception){
		String remark = exception.remark;
		long lockendtime = exception.lockendtime;
		long lockstarttime = exception.lockstarttime;
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(remark)){
			sb.append(AppContextProvider.get().getString(R.string.ban_reason)+"："  );
			sb.append(remark);
			sb.append("\n");
		}
		// A value of 0 means no time was given, and the two shorter constructors leave both times
		// at 0.
		if (lockstarttime!=0){
			sb.append(AppContextProvider.get().getString(R.string.ban_time)+"：");
			sb.append(TimeUtils.longToString(lockstarttime));
			sb.append("\n");
		}
		if (lockendtime!=0){
			sb.append(AppContextProvider.get().getString(R.string.unban_time)+"：");
			sb.append(TimeUtils.longToString(lockendtime));
			sb.append("\n");
		}
		// Drops the newline after the last line, so an exception with no remark and both times at
		// 0 yields an empty string.
		if (sb.length()>0)
			sb = sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

	public int getOrigErrorCode() {
		return origErrorCode;
	}

	public void setOrigErrorCode(int origErrorCode) {
		this.origErrorCode = origErrorCode;
	}
	public AKLoginException(int errorCode, String des,long lockstarttime, long lockendtime, String remark){
		super(des);
		this.errorCode = errorCode;
		this.des = des;
		this.remark = remark;
		this.lockendtime = lockendtime;
		this.lockstarttime = lockstarttime;
	}
	public AKLoginException(int errorCode, String des,String remark){
		super(des);
		this.errorCode = errorCode;
		this.des = des;
		this.remark = remark;
	}
	public AKLoginException(int errorCode, String des){
		super(des);
		this.errorCode = errorCode;
		this.des = des;
	}

}
