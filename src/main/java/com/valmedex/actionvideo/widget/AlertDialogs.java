/*
 * Builds and shows a customized confirmation dialog from an activity. A caller creates an
 * AlertBuilder with an activity and a message, assigns its public fields, then calls show().
 * show() posts its work to the UI thread, inflates a custom layout, binds each field to its view,
 * wires the two buttons and the optional checkbox, and shows an AlertDialog. The fields are read
 * only when the posted runnable runs, so values assigned before that moment still apply.
 */
package com.valmedex.actionvideo.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import slow.actionvideo.slowmotion.R;

/**
 * 可以弹出各种通知样式的对话框。
 */
public final class AlertDialogs {

    /**
     * Holds the dialog's settings as plain fields. A null title, negative text or checkbox text
     * hides that view, while a null positive text keeps the layout's own label, and a null action
     * means its button only closes the dialog.
     */
    public static final class AlertBuilder {
        /** 弹出对话框需要的activity */
        final Activity activity;

        /** dialog的标题 */
        public String title;
        /** dialog的信息内容 */
        String message;
        /** 点击positive按钮会执行的ation，为null则只是关闭 */
        public Runnable positiveAction;
        /** 点击negative按钮会执行的ation，为null则只是关闭 */
        public Runnable negativeAction;
        /** 当按下返回键等会cancel的操作执行的方法 */
        public Runnable cancelAction;

        /** 确定按钮的文案 */
        public String positiveText;
        /** 取消按钮的文案 */
        public String negativeText;
        /** checkBox的文案 */
        public String checkboxText;

        /** checkBox默认的选中状态 */
        public boolean checkedByDefault = false;
        /** 点击空白处是否cancel，默认是true */
        public boolean cancelOnTouchOutside = true;
        /** 可否cancel */
        public boolean cancelable = true;

        /**
         * Attached to the checkbox only when checkboxText is set, and a null listener leaves
         * changes unobserved.
         */
        public CompoundButton.OnCheckedChangeListener checkedChangeListener;

        public AlertBuilder(Activity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        /**
         * Can be called from a background thread, since all view work goes through runOnUiThread;
         * nothing is built or shown if the activity is already finishing when the runnable runs.
         */
        public void show() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        //获取inflater
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        // Inflated without a parent because the AlertDialog supplies the container
                        // through setView, which is why the null-root lint warning is suppressed.
                        @SuppressLint("InflateParams")
                        final View dialogView = inflater.inflate(R.layout.view_customize_alert_dialog, null);

                        //构建builder
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                                R.style.CustomizeAlertDialogStyle);
                        builder.setView(dialogView);

                        //构建dialog
                        final AlertDialog dialog = builder.create(); 

                        //绑定title
                        AlertBuilder.bindText(dialogView, R.id.dialog_title, title);

                        //绑定message
                        ((TextView) dialogView.findViewById(R.id.dialog_message)).setText(message);

                        //绑定positive按钮
                        View positiveBtn = dialogView.findViewById(R.id.dialog_positive);
                        // The action runs before dismiss, so it executes while the dialog is still
                        // showing; dismissing through a button does not call the cancel listener
                        // set further down.
                        positiveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (positiveAction != null) {
                                    positiveAction.run();
                                }
                                dialog.dismiss();
                            }
                        });
                        // Unlike the title and the negative button, the positive button is never
                        // hidden; a null positiveText keeps the label from the layout.
                        if (positiveText != null) {
                            TextView tv = ((TextView) dialogView.findViewById(R.id.dialog_positive));
                            tv.setText(positiveText);
                        }

                        //绑定negative按钮
                        View negativeBtn = dialogView.findViewById(R.id.dialog_negative);
                        negativeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (negativeAction != null) {
                                    negativeAction.run();
                                }
                                dialog.dismiss();
                            }
                        });
                        AlertBuilder.bindText(dialogView, R.id.dialog_negative, negativeText);

                        //绑定checkbox
                        if (checkboxText != null) {
                            CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.dialog_checkbox);
                            checkbox.setText(checkboxText);

                            //设置默认选中状态
                            checkbox.setChecked(checkedByDefault);
                             
                            // Installed after setChecked, so applying checkedByDefault does not
                            // reach the listener as a change.
                            checkbox.setOnCheckedChangeListener(checkedChangeListener);
                        } else {
                            dialogView.findViewById(R.id.dialog_checkbox).setVisibility(View.GONE);
                        }

                        //绑定dialog事件
                        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
                        // With cancelable set to false, the back key no longer cancels the dialog,
                        // so cancelAction would not run for it.
                        dialog.setCancelable(cancelable);

                        //如果设置了cancelAction
                        if (cancelAction != null) {
                            // Only cancellations such as the back key or an outside touch reach
                            // this listener; button clicks dismiss instead and never call
                            // cancelAction.
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    cancelAction.run();
                                }
                            });
                        }

                        //显示对话框
                        dialog.show();
                    }
                }
            });
        }

        /**
         * Puts text into the TextView with the given id or, when the text is null, sets that view
         * to GONE so it takes no space; used for the title and the negative button.
         */
        static void bindText(View dialogView, int viewID, String text) {
            if (text != null) {
                TextView tv = ((TextView) dialogView.findViewById(viewID));
                tv.setText(text);
            } else {
                dialogView.findViewById(viewID).setVisibility(View.GONE);
            }
        }
    }
}
