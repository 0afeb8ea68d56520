/*
 * Shows a push message as a system-alert dialog with one or two buttons. onSetup keeps the packet.
 * showMessage chooses the button layout from the packet's action-button text, replaces any dialog
 * still open for the same app ID, then builds and shows a new one. The open dialogs and their
 * app-ID keys live in two static parallel lists shared by all instances. The shared builder is
 * reset once no dialogs remain.
 */
package com.sina.push.event;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

import java.util.ArrayList;

public class DialogDisplayer extends BaseDisplayer
{
    public final static int DIALOG_TYPE_ONE_BUTTON = 1;

    public final static int DIALOF_TYPE_TWO_BUTTON = 2;

    private final static String CLOSE = "关闭";

    private final static String VIEW = "查看";

    public final static String PACKAGE = "package";

    public final static String CONTENT = "content";

    public final static String TITLE = "title";

    public final static String DATA = "data";

    public final static String ACT_TYPE = "act_type";

    private PushDataPacket mPacket = null;

    /**
     * mKeys and mDialogs are kept in step: index i of mKeys is the app ID of the dialog at index i
     * of mDialogs, and each add or remove touches both lists.
     */
    private static ArrayList<String> mKeys = new ArrayList<String>(4);

    private static ArrayList<AlertDialog> mDialogs = new ArrayList<AlertDialog>(
            4);

    /**
     * Shared across all instances and set to null whenever the dialog list becomes empty.
     */
    private static AlertDialog.Builder builder = null;

    public DialogDisplayer(Context context)
    {
        super(context);
    }

    @Override
    protected void onSetup(PushDataPacket data)
    {
        mPacket = data;
        if (builder == null)
        {
            builder = new AlertDialog.Builder(mContext);
        }
    }

    @Override
    protected void onClear()
    {
        mPacket = null;
        // The builder is dropped only when no dialog remains open in the shared lists.
        int size = mDialogs.size();
        if (size == 0)
        {
            builder = null;
        }
    }

    @Override
    protected void showMessage(Intent intent)
    {
        // A null text gives two buttons with VIEW as the action label. An empty text gives a
        // single "OK" button that only closes. Any other text becomes the action label of a
        // two-button dialog.
        int dialogType = DIALOF_TYPE_TWO_BUTTON;
        String actButtonText = mPacket.getMPS().getActButton();

        if (actButtonText == null)
        {
            actButtonText = VIEW;
        }
        else if (actButtonText.equals(""))
        {
            actButtonText = "OK";
            dialogType = DIALOG_TYPE_ONE_BUTTON;
        }


        int appID = mPacket.getAppID();
        // Keeps at most one dialog per app ID: an earlier dialog from the same app is dismissed
        // and removed from both lists before the new one is added.
        for (int i = 0; i < mKeys.size(); ++i)
        {
            if (mKeys.get(i).equals(String.valueOf(appID)))
            {
                mKeys.remove(i);
                AlertDialog dialog = mDialogs.remove(i);
                if (dialog != null)
                {
                    dialog.dismiss();
                }
                break;
            }
        }

        AlertDialog alert = buildDialog(dialogType, actButtonText, intent);
        // The TYPE_SYSTEM_ALERT window type lets the dialog appear without an activity; Android
        // requires the system alert window permission for it.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
        mDialogs.add(alert);
        mKeys.add(String.valueOf(appID));
    }


    /**
     * A fresh builder is made each time so settings of an earlier dialog do not carry over. The
     * two-button form is not cancelable, so the user must press a button: the positive one starts
     * the intent and CLOSE removes the dialog. In the one-button form, the given text labels a
     * button that only removes the dialog.
     */
    private AlertDialog buildDialog(int dialogType, String actButtonText,
            final Intent intent)
    {
        builder = new AlertDialog.Builder(mContext);
        if (DIALOF_TYPE_TWO_BUTTON == dialogType)
        {

            builder.setTitle(mTitle).setMessage(mContent)
                    .setCancelable(false)
                    .setPositiveButton(actButtonText,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id)
                                {
                                    excuteAct(intent);
                                }
                            }).setNegativeButton(CLOSE,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id)
                                {
                                    deleteDialog(dialog);
                                }
                            });

            // The icon is set only when setup found a drawable; 0 means none was found.
            if (mIconResId != 0) {
                builder.setIcon(mContext.getResources().getDrawable(
                        mIconResId));
            }
        }
        else
        {
            builder.setTitle(mTitle)
                    .setMessage(mContent)
                    .setNegativeButton(actButtonText,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id)
                                {
                                    deleteDialog(dialog);
                                }
                            });

            if (mIconResId != 0) {
                builder.setIcon(mContext.getResources().getDrawable(
                        mIconResId));
            }
        }

        return builder.create();

    }

    /**
     * A null intent does nothing. NEW_TASK is needed because the context may not be an activity,
     * and a missing target activity is logged instead of thrown.
     */
    private void excuteAct(Intent intent)
    {
        try{
            if (intent != null)
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }catch(ActivityNotFoundException anfe){
            LogUtil.error(anfe.getMessage());
        }
    }
    
    
    /**
     * Drops the last entry of both lists and dismisses the dialog, then resets the shared builder
     * once the lists are empty.
     */
    private void deleteDialog(DialogInterface dialog)
    {
        mDialogs.remove(mDialogs.size() - 1);
        mKeys.remove(mKeys.size() - 1);
        dialog.dismiss();

        int size = mDialogs.size();
        if (size == 0)
        {
            builder = null;
        }
    }

}
