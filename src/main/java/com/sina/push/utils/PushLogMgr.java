/*
 * Formats push-service events into single-line, JSON-like records and appends them to a log file
 * on a background thread. writeLog hands the fields to a one-thread executor, so the call returns
 * at once and tasks run in submission order. Inside each task an object monitor and an exclusive
 * file lock guard the append. recordLog puts a comma before every record except the first in the
 * file. formatContentStyle builds each record from the event type, the gdid from preferences, the
 * remaining fields, a timestamp and a fixed network code.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.Environment;

import com.sina.push.net.NetworkState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushLogMgr {
    /**
     * Key of the single JSON property that each record carries.
     */
    private static final String TAG = "mpskey";
    
    private static PushLogMgr instance;
    private Context mContext;
    
    public static final String LOG_PATH = "/sina/mpslog/";
    private String mLogDir;
    private static final String LOG_FILENAME = "mps_push_log.txt";
    /**
     * Separates the fields inside a record's value string.
     */
    private static final String LOG_SEPRATOR = "|";
    /**
     * Separates whole records in the file, so the file holds a comma-joined sequence of objects.
     */
    private static final String LOG_CONTENT_SEPRATOR = ",";
    private Object lock = new Object();
    
    /**
     * Event type codes; callers pass one as the first writeLog argument, as writeIOExLog does with
     * LOG_TYPE_IO_EX.
     */
    public static final int LOG_TYPE_REGISTER_GDID_SUCCESS = 1;
    public static final int LOG_TYPE_REPORT_AID_SUCCESS = 2;
    public static final int LOG_TYPE_CONN = 3;
    public static final int LOG_TYPE_MPS_INIT = 4;
    public static final int LOG_TYPE_LOGIN = 5;
    public static final int LOG_TYPE_STATUS_DATASTATE = 6;
    public static final int LOG_TYPE_RECV_PUSH = 7;
    public static final int LOG_TYPE_CALL_HTTPMSG = 8;
    public static final int LOG_TYPE_IO_EX = 9;
    public static final int LOG_TYPE_API_ERR = 10;
    public static final int LOG_TYPE_NET_CHANGE = 11;
    public static final int LOG_TYPE_SERVICE_START = 12;
    public static final int LOG_TYPE_SERVICE_STOP = 13;
    public static final int LOG_TYPE_LOCAL_ERR = 14;
    public static final int LOG_TYPE_SOCKET_TIME = 15;
    public static final int LOG_TYPE_NET_TRAFFIC = 16;
    public static final int LOG_TYPE_HEARTBEAT = 17;
    public static final int LOG_TYPE_DISCONNECT_PACKET = 18;
    public static final int LOG_TYPE_SERVICE_TIME = 19;
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    
    private ExecutorService mExecutor;
    
    private PreferenceUtil mPref;

    private static final long MAX_FILE_LENGTH = 3 * 1024 * 1024;
    
    /**
     * Lazily creates the shared instance; once it exists, the context argument of later calls is
     * ignored.
     */
    public static synchronized PushLogMgr getInstance(Context context) {
	if (instance == null) {
	    instance = new PushLogMgr(context);
	}
	return instance;
    }
    
    private PushLogMgr(Context context) {
	mContext = context;
	mPref = PreferenceUtil.getInstance(context);
	mLogDir = Environment.getExternalStorageDirectory().toString() + getLogPath();
	// A single worker thread keeps log tasks sequential, in the order they were submitted.
	mExecutor = Executors.newFixedThreadPool(1);
    }
    
    private String getLogPath() {
	// Without a positive uid there is no per-user path, and null is returned.
	if (mPref.getUid() > 0) {
		// The uid is hashed with MD5, so the directory name is a hex digest rather than the raw
		// uid.
		return "/sina/weibo/.log/" + MD5.hexdigest(String.valueOf(mPref.getUid())) + "/";
	}
	
	return null;
    }
    
    private String getLogDir() {
	String logPath = getLogPath();
	return logPath != null ? Environment.getExternalStorageDirectory().toString() + logPath : null;
    }
    
    /**
     * Queues the write and returns at once; the first argument is the event type and the rest
     * become the record body. Exceptions inside the task are printed and dropped.
     */
    public void writeLog(final String... logContent) {
	mExecutor.submit(new Runnable() {
	    @Override
            public void run() {
		// The monitor orders writers within this process; the FileLock taken below also excludes
		// other processes that lock the same file.
		synchronized (lock) {
		    File logFile = null;
		    FileLock fileLock = null;
		    try {
    	    		logFile = prepareLogFile();
    	    		if (logFile != null) {
    	    		    //加锁，防止并发写入
    		    	    fileLock = new FileOutputStream(logFile, true).getChannel().lock();
    	    		    recordLog(logFile, logContent);
    	    		}
		    } catch (Exception e) {
			e.printStackTrace();
		    } finally {
			// Releasing in finally frees the file lock even when recordLog throws.
			if (fileLock != null) {
			    try {
				fileLock.release();
			    } catch (Exception e) {
				e.printStackTrace();
			    }
			}
		    }
		}
	    }
	});
    }
    
    public void writeIOExLog(IOException e, String param) {
	// Logs nothing while the network status is unknown.
	if (NetworkState.NetStatus.UNKNOW == NetworkState.netStatus) {
	    return;
	}
	
	// Fields in order: type 9, exception message, network status name, local IP, caller parameter.
	writeLog(String.valueOf(LOG_TYPE_IO_EX), 
		e.getMessage(), 
		NetworkState.netStatus.name(), 
		SinaPushUtil.getLocalIp(mContext),
		param);
    }
    
    /**
     * Builds names of the form uid_gdid_time_appid.log; for example, uid 42, gdid g1 and appid 7
     * give 42_g1_<time>_7.log.
     */
    private String getLogFileName() {
	StringBuilder sb = new StringBuilder();
	sb.append(mPref.getUid())
	.append("_")
	.append(mPref.getGdid()).append("_")
	.append(SinaPushUtil.getLogNameTimeStr())
	.append("_")
	.append(mPref.getAppid())
	.append(".log");
	return sb.toString();
    }
    
    private String getUploadLogFileName(String orginalName) {
	// Cuts the last four characters (the .log suffix) and appends the current millis, so a.log
	// becomes a_<millis>.log.
	String logName = orginalName.substring(0, orginalName.length() - 4);
	return logName + "_" + System.currentTimeMillis() + ".log";
    }
    
    private File prepareLogFile() {
	return null;
    }
    
    private void recordLog(File logFile, String... logContent) {
	FileOutputStream out = null;
	try {
	    out = new FileOutputStream(logFile, true);
	    //文件不为空时，先写入逗号分隔符
	    if (logFile.length() > 0) {
		out.write(LOG_CONTENT_SEPRATOR.getBytes());
		out.write(getLogContentStr(logContent).getBytes("UTF-8"));
	    } else {
		//文件为空，直接写入内容
		out.write(getLogContentStr(logContent).getBytes("UTF-8"));
	    }

	    out.flush();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (IOException e) {
		}
	    }
	}
    }
    
    @Deprecated
    private String getStartTimeStr(long startTime) {
	StringBuilder sb = new StringBuilder();
	sb.append("start=")
	.append(startTime).append(";")
	.append(mPref.getAppid()).append(";")
	.append(mPref.getGdid()).append(";\r\n");
	return sb.toString();
    }
    
    /**
     * Null or empty input yields an empty string instead of a formatted record.
     */
    private String getLogContentStr(String... logContent) {
	if (logContent == null || logContent.length == 0) {
	    return "";
	}
	
	return formatContentStyle(logContent);
    }
    
    private String formatContentStyle(String... logContents) {
	StringBuffer sb = new StringBuffer();
	
	String gdid = mPref.getGdid();
	
	StringBuffer content = new StringBuffer();
	String title = "";
	// Element 0 becomes the title; elements 1 to n-1 are joined with commas, with no trailing
	// comma. For example, ("9","timeout","WIFI") gives title 9 and content timeout,WIFI.
	if (logContents != null && logContents.length > 0) {
	    int total = logContents.length;
	    for (int i = 0; i < total; i++) {
		if (i == 0) {
		    title = logContents[0];
		    continue;
		}
		
		if (i == total - 1) {
		    content.append(logContents[i]);
		} else {
		    content.append(logContents[i]).append(",");
		}
	    }
	}
	
	// A new formatter is made on each call rather than shared, since SimpleDateFormat is not
	// thread-safe.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	String logTime = sdf.format(new Date());
	String netType = "240";
	
	// For the example above this yields {"mpskey":"9|<gdid>|timeout,WIFI|<time>|240"}.
	sb.append("{\"").append(TAG).append("\":\"")
	.append(title).append(LOG_SEPRATOR)
	.append(gdid).append(LOG_SEPRATOR)
	.append(content.toString()).append(LOG_SEPRATOR)
	.append(logTime).append(LOG_SEPRATOR)
	.append(netType).append("\"}");
	LogUtil.verbose("writeLog: " + sb.toString());

        return sb.toString();
    }
}
