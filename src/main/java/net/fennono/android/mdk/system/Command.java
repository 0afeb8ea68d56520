/*
 * Shell and file helpers registered with MDK under the "sys.cmd" namespace: su runs a command
 * through a root shell and returns its error output, while saveFile and loadFile write and read
 * whole files as UTF-8 text. Failures come back as return values rather than exceptions.
 */
package net.fennono.android.mdk.system;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.MDKHtml;

public class Command extends MDKHtml {
    public static final String APP_MDK_NAMESPACE = "sys.cmd";

    public Command(Activity activity){
        super(activity);
    }

    public Command(Context context){
        super(context);
    }

    public static void checkin(MDK mdk){
        // Uses the activity when MDK has one, otherwise its plain context.
        mdk.register(APP_MDK_NAMESPACE,new Command(mdk.activity == null ? mdk.context : mdk.activity));
    }

    /**
     * Returns the command's stderr lines, not its stdout; on an exception, it returns a "failure
     * of process:" message instead.
     */
    public String su(String cmd)
    {
        DataOutputStream os = null;
        try {
            Process process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.write((cmd + " " + "\n").getBytes(Charset.forName("utf-8")));
            os.flush();
            // Sending "exit" ends the su shell, so its streams reach end of file and the read loop
            // and waitFor can finish.
            os.writeBytes("exit\n");
            os.flush();
            final InputStream out = process.getInputStream();
            // Stdout is drained on its own thread so a full stdout pipe cannot block the process
            // while stderr is read here.
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (out.read(new byte[4096]) != -1) {
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = "";
            String result = "";
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator; stderr lines "a" and "b" give "ab".
                result += line;
            }
            process.waitFor();
            return result;
        } catch (Exception e) {
            return "failure of process:" +  e.getMessage();
        }finally {
            if (os!=null){
                try {
                    os.close();
                } catch (Exception e) {
                    // A return inside finally replaces the value already returned from try or
                    // catch.
                    return "failure of close outputStream:" +  e.getMessage();
                }
            }
        }
    }


    /**
     * Returns true when the file exists after writing, and false on any exception.
     */
    public boolean saveFile(String fullPathName, String content){
        boolean ret = false;
        try {
            // The parent directory is the text before the last '/'; a path with no '/' gives index
            // -1, substring throws, and the method returns false.
            File dirDest = new File(fullPathName.substring(0,fullPathName.lastIndexOf("/")));
            File fileDest = new File(fullPathName);
            if (!dirDest.exists()){
                dirDest.mkdirs();
            }
            // An existing file is overwritten, not appended to.
            FileOutputStream fos = new FileOutputStream(fileDest);
            fos.write(content.getBytes("UTF-8"));
            fos.flush();
            fos.close();
            ret = fileDest.exists();
        }catch (Exception e){
        }
        return ret;
    }

    /**
     * Returns "" when the file is missing or any read step throws.
     */
    public String loadFile(String fullPathName){
        String ret = "";
        try {
            File file = new File(fullPathName);
            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read call.
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            ret = new String(data, "UTF-8");
        }catch (Exception e){
        }
        return ret;
    }



}
