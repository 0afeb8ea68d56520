/*
 * Static helpers for a push client: XML map building and parsing, query and form encoding,
 * hex-to-byte conversion, file caching, raw HTTP reading and writing, device and network
 * identification, bitmap loading, caching and scaling, and manifest meta-data lookup. The only
 * shared state is the static date formatter used for log headers. Several methods cooperate:
 * saveBinToFile and saveFileFromNet write into the same app cache directory that
 * getFileInputStream reads from, and loadBitmap reads the files saveImageFile writes, both named
 * by getTempFileName. formatLog builds on getLogHeader, which in turn calls getLocalIp.
 */
package com.sina.push.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.sina.push.net.HttpManager;
import com.sina.push.net.NetworkState;
import com.sina.push.net.NetworkState.NetStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SinaPushUtil
{

    /**
     * Shared by every getLogHeader call; gives year-month-day and a 24-hour time to the second.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /**
     * Writes each map entry as an element named by the key, with the value as text, in the map's
     * iteration order and with no wrapping root: {a=1} gives the XML declaration followed by
     * <a>1</a>. On a serializer error the exception is printed and the writer's current contents
     * are returned.
     */
    public static String generateXMLStr(Map<String, String> map)
    {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try
        {
            xmlSerializer.setOutput(stringWriter);
            Set<String> keySet = map.keySet();
            Iterator<String> it = keySet.iterator();
            xmlSerializer.startDocument("UTF-8", true);
            while (it.hasNext())
            {
                String key = it.next();
                xmlSerializer.startTag("", key);
                xmlSerializer.text(map.get(key));
                xmlSerializer.endTag("", key);
            }
            xmlSerializer.endDocument();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return stringWriter.toString();
    }

    /**
     * Reads line by line and joins the lines with no separator, so "a\nb" becomes "ab". Bytes are
     * decoded with the platform default charset, and an IOException is passed on to the caller.
     */
    public static String streamToStr(InputStream input) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuffer tempStr = new StringBuffer();
        try
        {
            String str;
            while ((str = reader.readLine()) != null)
            {
                tempStr.append(str);
            }
            // Closing the reader also closes the wrapped input stream.
            reader.close();
            reader = null;
        }
        catch (IOException e)
        {
            throw e;
        }
        return tempStr.toString();
    }

    /**
     * Copies the stream in 1024-byte chunks until end of stream. On an IOException it logs and
     * returns null instead of the partial data, which is what saveFileFromNet checks for. The
     * input stream is left open.
     */
    public static byte[] streamToBytes(InputStream input)
    {
        byte[] buffer = new byte[1024];
        int read = 0;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bs = null;
        try
        {
            while ((read = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, read);
            }
            bs = output.toByteArray();
            output.close();
            output = null;
        }
        catch (IOException e)
        {
            LogUtil.error(e.toString());
        }

        return bs;
    }

    /**
     * Flattens XML into a map from element name to the text read after that element's start tag,
     * ignoring nesting: <a>1</a><b>2</b> gives {a=1, b=2}, and a repeated name keeps its last
     * text. On a parse or read error the exception is printed and the entries collected so far are
     * returned.
     */
    public static Map<String, String> parse(String xml)
    {
        XmlPullParser parser = Xml.newPullParser();
        Map<String, String> map = null;
        try
        {
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            String key = null;
            while (XmlPullParser.END_DOCUMENT != eventType)
            {
                switch (eventType)
                {
                case XmlPullParser.START_DOCUMENT:
                    // START_DOCUMENT is the parser's first event, so the map exists before any
                    // TEXT event stores into it.
                    map = new HashMap<String, String>();
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    key = parser.getName();
                    break;
                // Text is stored under the name of the most recent start tag, whichever element it
                // belongs to.
                case XmlPullParser.TEXT:
                    String str = parser.getText();
                    map.put(key, str);
                    break;
                default:
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Builds a form-encoded query string in the bundle's key order: {a="x y", b=null} gives
     * a=x+y&b=. URLEncoder.encode(String) uses the platform default charset. A null bundle gives
     * an empty string.
     */
    public static String encodeUrl(Bundle parameters)
    {
        if (parameters == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append("&");
            }
            // getString returns null for a value that is not a String, so such a value is sent as
            // an empty string.
            String obStr = parameters.getString(key);
            if (null == obStr)
            {
                obStr = "";
            }
            sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(obStr));
        }
        return sb.toString();
    }

    /**
     * Writes one multipart form-data part for each entry that is not a byte array, and ends each
     * part with a boundary line. Key a=1 with boundary B gives Content-Disposition: form-data;
     * name="a", CRLF CRLF, 1, CRLF, --B, CRLF. The result starts with a header, not a boundary
     * line. Names and values are URL-encoded.
     */
    public static String encodePostBody(Bundle parameters, String boundary)
    {
        if (parameters == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet())
        {
            Object parameterObject = parameters.get(key);
            // Byte-array entries are skipped entirely; they produce no part and no boundary.
            if (null != parameterObject && parameterObject instanceof byte[])
            {
                continue;
            }
            String obStr = parameters.getString(key);
            if (null == obStr)
            {
                obStr = "";
            }
            sb.append("Content-Disposition: form-data; name=\"" + URLEncoder.encode(key) + "\"\r\n\r\n"
                    + URLEncoder.encode(obStr));
            sb.append("\r\n" + "--" + boundary + "\r\n");
        }
        return sb.toString();
    }

    /**
     * Builds a query suffix starting with '?' and joins key=value pairs with '&' without encoding:
     * {a=1, b=2} gives ?a=1&b=2. With an empty map, the deleteCharAt call removes the '?' itself
     * and the result is an empty string.
     */
    public static String generateHeaderStr(Map<String, String> map)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("?");
        for (String key : map.keySet())
        {
            builder.append(key);
            builder.append("=");
            builder.append(map.get(key));
            builder.append("&");
        }
        // Removes the trailing '&' left by the last pair.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Takes alternating names and values, so the argument count must be even: ("a","1","b","2")
     * gives ?a=1&b=2. An odd count makes params[i + 1] go out of range.
     */
    public static String generateHeaderStr(String... params)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("?");
        for (int i = 0; i < params.length; i += 2)
        {
            builder.append(params[i]);
            builder.append("=");
            builder.append(params[i + 1]);
            builder.append("&");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first, in either case: "1aFF" gives
     * {0x1a, 0xff}. A trailing odd digit is ignored because len rounds down.
     */
    public static byte[] hexStringToBinary(String str)
    {
        int len = (str.length() / 2);
        byte[] bs = new byte[len];
        String lower = str.toLowerCase();
        String mapStr = "0123456789abcdef";
        for (int i = 0; i < len; i++)
        {
            // Shifts the high digit into the upper nibble so that OR-ing in the low digit forms
            // the full byte.
            byte high = (byte) (mapStr.indexOf(lower.charAt(i * 2)) << 4);
            byte low = (byte) (mapStr.indexOf(lower.charAt(i * 2 + 1)));
            bs[i] = (byte) (high | low);
        }
        return bs;
    }

    /**
     * Decodes hex text two characters at a time and writes one byte per pair: "4F0A" writes 0x4F
     * then 0x0A. Digits must be 0-9 or A-F, because charToInt maps every other character to 0.
     * Null or empty input returns before any file is created.
     */
    public static void saveHexToImgFile(String hexStr, String outPutPath) throws IOException
    {
        if (hexStr == null || hexStr.length() == 0)
        {
            return;
        }
        FileOutputStream fos = new FileOutputStream(new File(outPutPath));
        byte[] bytes = hexStr.getBytes();
        for (int i = 0; i < bytes.length; i += 2)
        {
            // The value is at most 15*16+15 = 255, so it fits the single byte that write(int)
            // emits.
            fos.write(charToInt(bytes[i]) * 16 + charToInt(bytes[i + 1]));
        }
        fos.close();
        fos = null;
    }

    /**
     * Maps '0'-'9' to 0-9 by subtracting 48, the code of '0'. Maps 'A'-'F' to 10-15 by subtracting
     * 65, the code of 'A', and adding 10. Anything else, lowercase letters included, gives 0.
     */
    private static int charToInt(byte b)
    {
        if (b >= '0' && b <= '9')
        {
            return b - 48;
        }
        if (b >= 'A' && b <= 'F')
        {
            return b - 65 + 10;
        }
        return 0;
    }

    /**
     * Picks the same cache directory as saveFileFromNet and getFileInputStream. That is the app's
     * folder under external storage when it is mounted and writable, otherwise the internal cache
     * directory. It creates the directory if needed, then writes the decoded hex under fileName.
     */
    public static void saveBinToFile(Context context, String hexStr, String fileName) throws IOException
    {
        String cacheDirPath = "";
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))
        {
            String sdPath = Environment.getExternalStorageDirectory().toString();
            cacheDirPath = sdPath + "/Android/data/" + context.getPackageName() + "/cache";
        }
        else
        {
            cacheDirPath = context.getCacheDir().toString();
        }
        File file = new File(cacheDirPath);
        if (!file.exists())
        {
            file.mkdirs();
        }
        saveHexToImgFile(hexStr, cacheDirPath + "/" + fileName);
    }

    /**
     * Returns false when there is no network, the response is not 200 or the read fails.
     */
    public static boolean saveFileFromNet(Context context, String urlStr, String fileName) throws IOException
    {
        // An UNKNOW status counts as no connectivity, so nothing is requested.
        if (NetworkState.getNetStatus(context) == NetStatus.UNKNOW)
        {
            return false;
        }
        String cacheDirPath = "";
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))
        {
            String sdPath = Environment.getExternalStorageDirectory().toString();
            cacheDirPath = sdPath + "/Android/data/" + context.getPackageName() + "/cache";
        }
        else
        {
            cacheDirPath = context.getCacheDir().toString();
        }
        // When no connection is returned, the method skips straight to returning false without
        // touching storage.
        HttpURLConnection connection = HttpManager.getConnection(urlStr);
        if (connection != null)
        {
            connection.connect();
            int code = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == code)
            {
                InputStream in = connection.getInputStream();
                // The whole body is buffered in memory before the file is opened, so a failed read
                // leaves any existing file with that name untouched.
                byte[] data = streamToBytes(in);
                in.close();
                if (data == null)
                {
                    connection.disconnect();
                    return false;
                }
                // The directory is created only after a successful download, so a failed request
                // creates nothing on disk.
                File file = new File(cacheDirPath);
                if (!file.exists())
                {
                    file.mkdirs();
                }
                // Overwrites any earlier file with the same name.
                FileOutputStream fos = new FileOutputStream(new File(cacheDirPath + "/" + fileName));
                fos.write(data);
                fos.flush();
                fos.close();
                fos = null;
                LogUtil.debug("\u6587\u4ef6\u4ece\u7f51\u4e0a\u4e0b\u8f7d\u5e76\u5b58\u50a8\u6210\u529f(" + fileName + ")");
                connection.disconnect();
                connection = null;
                return true;
            }
            connection.disconnect();
        }
        return false;
    }

    /**
     * Opens fileName in the cache directory the save methods use, choosing the directory by the
     * same mount test. If the mount state changed since the file was saved, the other directory is
     * searched and FileNotFoundException follows.
     */
    public static InputStream getFileInputStream(Context context, String fileName) throws FileNotFoundException
    {
        String cacheDirPath = "";
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))
        {
            String sdPath = Environment.getExternalStorageDirectory().toString();
            cacheDirPath = sdPath + "/Android/data/" + context.getPackageName() + "/cache";
        }
        else
        {
            cacheDirPath = context.getCacheDir().toString();
        }
        return new FileInputStream(new File(cacheDirPath + "/" + fileName));
    }

    /**
     * Reads a raw HTTP response and returns the text from its first '<' to its last '>'. The first
     * read takes up to 103 bytes, which must reach the Content-Type header. The next read takes up
     * to the parsed Content-Length, capped at 1024. After that it reads one byte at a time until
     * the text ends with </body> or the stream ends.
     */
    public static String getXMlStrFromHttpStream(InputStream input) throws NumberFormatException, IOException
    {
        int read = 0;
        int num = 0;
        String xml = null;
        boolean flag = false;//if has parsed the header of "length"
        byte[] buffer = new byte[103];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((num = input.read(buffer)) > 0)
        {
            output.write(buffer, 0, num);
            // The whole accumulated buffer is decoded again after each read, using the default
            // charset, to test for the end marker.
            xml = new String(output.toByteArray());
            if (xml.endsWith("</body>"))
            {
                break;
            }
            // Once the length header has been parsed, each later read takes one byte, so the loop
            // can stop exactly at </body>.
            if (flag)
            {
                buffer = new byte[1];
            }
            else
            {
                int head = xml.indexOf("Content-Length:");
                int tail = xml.indexOf("Content-Type:");
                // head + 16 skips the 15 characters of "Content-Length:" and one space, and tail -
                // 2 drops the CRLF before Content-Type. Content-Length must therefore come
                // directly before Content-Type: "Content-Length: 250\r\nContent-Type:" yields 250.
                // A missing or malformed header throws NumberFormatException or an index
                // exception.
                int length = Integer.parseInt(xml.substring(head + 16, tail - 2));
                // Math.max keeps a negative length from giving a negative array size. A length of
                // 0 gives an empty buffer, whose read returns 0 and ends the loop.
                buffer = new byte[Math.max(0, Math.min(length, 1024))];
                flag = true;
            }
        }
        if (xml != null)
        {
            LogUtil.verbose("http\u6d41\u4e2d\u6240\u6709\u5b57\u7b26\uff1a " + xml);
            int began = xml.indexOf("<");
            int end = xml.lastIndexOf(">");
            // If there is no '<', indexOf returns -1 and this substring throws.
            xml = xml.substring(began, end + 1);
            LogUtil.debug("\u89e3\u6790\u51fa\u6765\u7684xml\u5b57\u7b26\u4e32\uff1a " + xml);
        }
        return xml;
    }

    /**
     * Writes a GET request line with a Keep-Alive header and the blank line that ends the headers,
     * then flushes so it goes out at once. httpUrl is placed in the request line exactly as given.
     */
    public static void httpSent(BufferedWriter bufferedWriter, String httpUrl) throws IOException
    {
        String httpRequest = "GET " + httpUrl + " HTTP/1.1\r\n";
        httpRequest += "Connection: Keep-Alive\r\n\r\n";
        LogUtil.debug(httpRequest);
        bufferedWriter.write(httpRequest);
        bufferedWriter.flush();
    }

    /**
     * Takes the base activity of the top running task and extracts its package. toShortString
     * gives "{pkg/cls}", so splitting on '/' and dropping the leading '{' leaves pkg.
     */
    public static String getRunningPacketName(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> list = am.getRunningTasks(1);
        ComponentName cn = list.get(0).baseActivity;
        String shortString = cn.toShortString();
        String[] split = shortString.split("/");
        shortString = split[0].substring(1);
        return shortString;
    }

    /**
     * Appends each message after the header from getLogHeader, each followed by '|': header, then
     * "a|b|".
     */
    public static String formatLog(Context context, String... message)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getLogHeader(context));
        for (String string : message)
        {
            builder.append(string);
            builder.append("|");
        }
        return builder.toString();
    }

    /**
     * Builds "time|UID|ip|" followed by a fixed text line between two newlines. "UID" is literal
     * text, not a looked-up value.
     */
    public static String getLogHeader(Context context)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(formatter.format(new Date()));
        builder.append("|");
        builder.append("UID");
        builder.append("|");
        builder.append(getLocalIp(context));
        builder.append("|");
        builder.append("\n\u65e5\u5fd7\u5185\u5bb9\n");
        return builder.toString();
    }

    /**
     * Uses the last status stored in NetworkState.netStatus rather than checking the network
     * again. On Wi-Fi it converts the WifiManager address. Otherwise it walks every interface and
     * keeps the last non-loopback address seen, which may be IPv6. It returns an empty string when
     * nothing is found or a SocketException occurs.
     */
    public static String getLocalIp(Context context)
    {
        String ipAddress = "";
        if (NetworkState.netStatus == NetStatus.WIFI)
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddressInt = wifiInfo.getIpAddress();
            ipAddress = intToIp(ipAddressInt);
        }
        else
        {
            Enumeration<NetworkInterface> en;
            try
            {
                en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements())
                {
                    NetworkInterface nif = en.nextElement();
                    Enumeration<InetAddress> inet = nif.getInetAddresses();
                    while (inet.hasMoreElements())
                    {
                        InetAddress ip = inet.nextElement();
                        if (!ip.isLoopbackAddress())
                        {
                            ipAddress = ip.getHostAddress().toString();
                        }
                    }
                }
            }
            catch (SocketException e)
            {
                e.printStackTrace();
            }
        }
        return ipAddress;
    }

    public static String getLangue(Context context)
    {
        // Lowercases the locale string, so zh_CN becomes zh_cn. Any English variant, such as
        // en_us, collapses to "en".
        String str = context.getResources().getConfiguration().locale.toString().toLowerCase();
        if (!TextUtils.isEmpty(str) && str.startsWith("en"))
        {
            str = "en";
        }
        return str;
    }

    /**
     * Prints the lowest byte first, matching the byte order of the Wi-Fi address int: 0x0100A8C0
     * gives 192.168.0.1.
     */
    public static String intToIp(int ipInt)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    /**
     * Treats the array as big-endian, with the last byte least significant: {0x01, 0x02} gives
     * 258. Masking with 0xFF makes negative bytes count as 128-255. Only arrays of up to four
     * bytes fit an int.
     */
    public static int byte2Int(byte[] bytes)
    {
        int ret = 0;
        int len = bytes.length - 1;
        for (int i = len; i >= 0; i--)
        {
            ret += (bytes[i] & 0xFF) << (8 * (len - i));
        }
        return ret;
    }

    /**
     * Logs the label and ": ", then each byte as unsigned hex without zero padding, so 0x0A prints
     * "a". Null or empty arrays log nothing.
     */
    public static void printByte2HexString(String str, byte[] b)
    {
        if (b == null || b.length == 0)
        {
            return;
        }
        str += ": ";
        StringBuilder builder = new StringBuilder(str);
        for (int i = 0; i < b.length; i++)
        {
            builder.append(Integer.toHexString(b[i] & 0xFF) + " ");
        }
        LogUtil.verbose(builder.toString());
    }

    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as absent.
     */
    public static boolean isSDCardExist()
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Sums file lengths recursively through subdirectories. It returns -1 when the argument is not
     * a directory, and a nested directory adds its own total.
     */
    public static long getDirectoryFileSize(File dir)
    {
        if (!dir.isDirectory())
        {
            return -1;
        }
        else
        {
            long size = 0;
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    size = size + getDirectoryFileSize(files[i]);
                }
                else
                {
                    size = size + files[i].length();
                }
            }
            return size;
        }
    }

    public static String getLogNameTimeStr()
    {
        // Uses day precision and the default locale, unlike the shared formatter.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Compresses the whole file into memory and returns the gzip bytes. Any exception is printed
     * and null is returned.
     */
    public static byte[] getGZipFileBytes(File file)
    {
        FileInputStream inSteam = null;
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gos = null;
        try
        {
            inSteam = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(bos);
            byte[] buff = new byte[256];
            while (true)
            {
                int count = inSteam.read(buff);
                if (count < 0)
                {
                    break;
                }
                gos.write(buff, 0, count);
            }
            bos.flush();
            gos.flush();
            // Closing the gzip stream writes its trailer into bos, so toByteArray has to come
            // after this call or the data would be incomplete.
            gos.close();
            return bos.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (inSteam != null)
                {
                    inSteam.close();
                }
            }
            catch (IOException e)
            {
            }
            try
            {
                if (bos != null)
                {
                    bos.close();
                }
            }
            catch (IOException e)
            {
            }
        }
        return null;
    }

    /**
     * Reads the whole file into memory. It returns null if the file is missing or a read fails.
     */
    public static byte[] getBytes(String imagePath)
    {
        try
        {
            File file = new File(imagePath);
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            while ((len = fis.read(buffer)) != -1)
            {
                bos.write(buffer, 0, len);
            }
            fis.close();
            bos.close();
            return bos.toByteArray();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static int convertPx2Dip(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest integer: 300 px at density 2.0 gives
        // 150.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int convertDip2Px(Context context, float dipValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // With density 1.75, 10 dip gives 17.5 + 0.5 = 18.0, so the result is 18.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Returns the icon cache directory under external storage, ending in '/', or null when storage
     * is not mounted; getImageFromLocal and saveImageFile both check for null.
     */
    public static String getSDCardCacheDir()
    {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        {
            return Environment.getExternalStorageDirectory().toString() + "/sina/mps/icon/";
        }
        else
        {
            return null;
        }
    }

    /**
     * Decodes the file that saveImageFile wrote for this URL. It returns null for an empty URL,
     * unmounted storage, a missing file, or undecodable data.
     */
    public static Bitmap getImageFromLocal(String url)
    {
        Bitmap bitmap = null;
        FileInputStream stream = null;
        try
        {
            if (TextUtils.isEmpty(url))
            {
                return null;
            }
            String cacheDir = getSDCardCacheDir();
            if (cacheDir == null)
            {
                return null;
            }
            File file = new File(cacheDir, getTempFileName(url));
            if (file.exists())
            {
                stream = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(stream);
            }
        }
        catch (FileNotFoundException e)
        {

        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                    stream = null;
                }
            }
            catch (IOException e)
            {

            }
        }
        return bitmap;
    }

    /**
     * Checks the local cache first and downloads only on a miss. A downloaded bitmap is not saved
     * here, so saveImageFile must be called to cache it.
     */
    public static Bitmap loadBitmap(String url)
    {
        Bitmap bitmap = getImageFromLocal(url);
        if (bitmap == null)
        {
            bitmap = HttpManager.downloadImage(url);
        }
        return bitmap;
    }

    public static String getTempFileName(String url)
    {
        return url != null && !"".equals(url.trim()) ? url.replace('/', '_').replace(':', '_')
                : null;
    }

    /**
     * Does nothing when storage is not mounted. It writes PNG if the URL contains "png" in any
     * case, otherwise JPEG, both at quality 100.
     */
    public static void saveImageFile(String url, Bitmap bitmap) throws FileNotFoundException
    {
        String cacheDir = getSDCardCacheDir();
        if (cacheDir == null)
        {
            return;
        }
        File dir = new File(cacheDir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        File file = new File(cacheDir, getTempFileName(url));
        FileOutputStream out = new FileOutputStream(file);
        if (url.toLowerCase().contains("png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        else
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /**
     * MD5 of IMEI + IMSI + wifi MAC address
     */
    public static String getDeviceSerial(Context context)
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();
            String imsi = telephonyManager.getSubscriberId();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifiManager.getConnectionInfo().getMacAddress();
            // Null IDs are concatenated as the text "null", so a digest is still produced when one
            // ID is unavailable.
            String deviceInfo = imei + imsi + mac;
            LogUtil.verbose("deviceInfo : imei = " + imei + ",imsi = " + imsi + ",mac = " + mac);
            return MD5.hexdigest(deviceInfo);
        }
        catch (Exception e)
        {
            // Any failure, such as a SecurityException from a missing permission, gives null.
            e.printStackTrace();
            return null;
        }
    }

    public static String getDeviceMac(Context context)
    {
        try
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifiManager.getConnectionInfo().getMacAddress();
            LogUtil.verbose("device mac: " + mac);
            return mac;
        }
        catch (Exception e)
        {
            // Returns null if the Wi-Fi service or connection info lookup throws.
            return null;
        }
    }

    /**
     * Scales the bitmap down so that it fits into 350x350 on a 480x800 screen (scaled to the actual screen)
     */
    public static Bitmap resizeBitmap(Context context, Bitmap bitmap)
    {
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        // Each scale is the limit (350 scaled by the screen-to-reference ratio) divided by the
        // bitmap side. On an 1080 px tall screen the limit is 1080/800*350 = 472.5, so a 945 px
        // tall bitmap gets 0.5.
        double heightScale = context.getResources().getDisplayMetrics().heightPixels / 800.0 * 350.0 / bmHeight;
        double widthScale = context.getResources().getDisplayMetrics().widthPixels / 480.0 * 350.0 / bmWidth;
        float scale;
        // A scale of 1 or more means that side already fits. The bitmap is never enlarged, and
        // when both sides are too big the smaller scale is used so that both fit.
        if (heightScale >= 1.0 && widthScale >= 1.0)
        {
            scale = 1.0f;
        }
        else if (heightScale >= 1.0 && widthScale < 1.0)
        {
            scale = (float) widthScale;
        }
        else if (heightScale < 1.0 && widthScale >= 1.0)
        {
            scale = (float) heightScale;
        }
        else if (heightScale < 1.0 && widthScale < 1.0)
        {
            scale = (float) (heightScale > widthScale ? widthScale : heightScale);
        }
        else
        {
            // Reached only when a scale is NaN, where every comparison is false.
            scale = 0.0f;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap resizedBitmap = null;
        try
        {
            // Filtering smooths the scaled pixels. If creation throws, null is returned.
            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmWidth, bmHeight, matrix, true);
            LogUtil.verbose("bmWidth bmHeight f1 d3 d6 :" + bmWidth + " " + bmHeight + " " + scale + " "
                    + heightScale + " " + widthScale + "   " + resizedBitmap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return resizedBitmap;
    }

    /**
     * Joins the strings into a comma list in braces with no spaces, such as {a,b}. Null or empty
     * input gives {}.
     */
    public static String getFormatStrings(String[] strings)
    {
        StringBuffer buffer = new StringBuffer("{");
        if (strings != null && strings.length > 0)
        {
            for (int i = 0; i < strings.length; i++)
            {
                buffer.append(strings[i]);
                if (i < strings.length - 1)
                {
                    buffer.append(",");
                }
            }
        }
        return buffer.append("}").toString();
    }

    /**
     * Uses the same format for a list; String.valueOf turns null elements into "null".
     */
    public static String getFormaStrings(List<String> list)
    {
        StringBuffer buffer = new StringBuffer("{");
        if (list != null && list.size() > 0)
        {
            for (int i = 0; i < list.size(); i++)
            {
                buffer.append(String.valueOf(list.get(i)));
                if (i < list.size() - 1)
                {
                    buffer.append(",");
                }
            }
        }
        return buffer.append("}").toString();
    }

    /**
     * Reads values from the meta-data entries in this app's own manifest application element.
     */
    public static class MetaDataUtil
    {

        /**
         * Returns null when the key is absent or package info cannot be read.
         */
        private static Object getMetaValue(Context context, String metaKey)
        {
            Bundle metaData = null;
            Object value = null;
            String pkg = context.getPackageName();
            try
            {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                if (null != ai)
                {
                    metaData = ai.metaData;
                    if (null != metaData)
                    {
                        value = metaData.get(metaKey);
                    }
                }
            }
            catch (NameNotFoundException e)
            {
                e.printStackTrace();
            }
            return value;
        }

        public static String getString(Context context, String name)
        {
            // A missing key gives null. A value that is not a String throws ClassCastException.
            return (String) getMetaValue(context, name);
        }

        public static int getInt(Context context, String name)
        {
            // Unboxes the result, so a missing key throws NullPointerException and a value of
            // another type throws ClassCastException; getBoolean and getLong behave the same way.
            return (Integer) getMetaValue(context, name);
        }

        public static boolean getBoolean(Context context, String name)
        {
            return (Boolean) getMetaValue(context, name);
        }

        public static long getLong(Context context, String name)
        {
            return (Long) getMetaValue(context, name);
        }

        public static Object get(Context context, String name)
        {
            return getMetaValue(context, name);
        }
    }

    /**
     * ua头
     * 格式：厂商 型号__sinaweibo__version__android
     */
    public static String createMpsUA(Context context)
    {
        String version = "";
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi != null)
            {
                version = pi.versionName;
            }
        }
        catch (NameNotFoundException e)
        {
        }
        // Joins manufacturer and model with a space, then adds the fixed name, the version and
        // "android", separated by double underscores. If package info cannot be read, the version
        // part is empty.
        return String.format("%s__%s__%s__%s", Build.MANUFACTURER + " " + Build.MODEL, "sinaweibo", version, "android");
    }

    public static String generateFailLog()
    {
        // Always returns null.
        return null;
    }
}
