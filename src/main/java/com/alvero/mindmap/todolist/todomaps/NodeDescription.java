/*
 * Lets the user edit a mind-map node's description and set or clear a calendar reminder for it,
 * then returns the edits to the activity that opened it. onCreate reads the node from the launch
 * extras, or from saved state after a restore, and shows it. The reminder row opens a date picker
 * that fills reminderTime, and the clear icon resets it. doSave turns a positive reminderTime into
 * a new calendar event, removes the event the node came with, and returns the new description,
 * event ID and time as string extras. The reminder time is kept in seconds and multiplied by 1000
 * wherever a Date or calendar time is needed.
 */
package com.alvero.mindmap.todolist.todomaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvero.mindmap.todolist.todomaps.classes.ClearEditText;
import com.alvero.mindmap.todolist.todomaps.classes.CustomDialog;
import com.alvero.mindmap.todolist.todomaps.classes.UIHelper;
import com.alvero.mindmap.todolist.todomaps.util.CalendarReminderUtils;
import com.wt.app.selectdatedemo.view.SelectDate;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NodeDescription extends AppCompatActivity {
    private String nodeTitle;
    private String nodeDescription;
    private boolean nodeChecked;
    /**
     * Reminder time in seconds since the epoch; it stays 0 when the node had no event, is -1 after
     * a clear, and only values above 0 count as a reminder.
     */
    private long reminderTime;
    /**
     * Calendar event ID the node came with; it is deleted only when a new result is saved.
     */
    private long nodeReminder;

    /**
     * Holds the editable description; doSave reads its text at save time, not as the user types.
     */
    private ClearEditText txtDescription;
    private TextView lbReminder;
    private ImageView imgIconClear;
    private ImageView imgIconInto;

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_description);
        // Keeps the keyboard hidden when the screen opens, even though the description field is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        UIHelper.setStatusBarLightMode(this, true);
        UIHelper.setMeizuStatusBarDarkIcon(this, false);
        UIHelper.setMiuiStatusBarDarkMode(this, false);

        // 저장 버튼
        TextView txtSave = this.findViewById(R.id.doSave);
        // The same opaque accent colour is applied to the save button, the title and the reminder
        // icon.
        txtSave.setTextColor(Color.argb( 0xff, 27, 173, 248));
        txtSave.setClickable(true);
        txtSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSave();
            }
        });

        // 타이틀
        TextView txttitle = this.findViewById(R.id.txttitle);

        txttitle.setTextColor(Color.argb( 0xff, 27, 173, 248));

        // 리마인드 버튼
        ImageView imgIconReminder = this.findViewById(R.id.imgIconReminder);
        imgIconReminder.setColorFilter(Color.argb( 0xff, 27, 173, 248));

        lbReminder = this.findViewById(R.id.lbReminder);

        LinearLayout rowReminder = this.findViewById(R.id.rowReminder);
        rowReminder.setClickable(true);
        rowReminder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSelectDateDialog();
            }
        });

        // 에디트 텍스트
        txtDescription = this.findViewById(R.id.txtDescription);
        imgIconClear = this.findViewById(R.id.imgIconClear);
        imgIconInto = this.findViewById(R.id.imgIconInto);
        // 버튼
        imgIconClear.setClickable(true);
        // imgIconClear and imgIconInto are kept as a pair with one visible: clear while a reminder
        // is set, the "into" arrow otherwise.
        imgIconClear.setVisibility(View.INVISIBLE);
        imgIconInto.setVisibility(View.VISIBLE);
        imgIconClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // -1 makes doSave add no calendar event, so the caller gets "-1" for both
                // reminder and remindertime.
                reminderTime = -1;
                lbReminder.setText("");
                imgIconClear.setVisibility(View.INVISIBLE);
                imgIconInto.setVisibility(View.VISIBLE);
            }
        });

        // Extras are read only on first creation; a restore takes the values from the saved state.
        if(savedInstanceState == null) {
            nodeDescription = "";
            Intent intent = this.getIntent();
            nodeTitle = intent.getStringExtra("nodetitle");
            nodeDescription = intent.getStringExtra("nodedescription");
            nodeChecked = intent.getBooleanExtra("checked", false);
            // The reminder extra arrives as a decimal string; a missing or non-numeric value makes
            // parseLong throw and stops onCreate.
            nodeReminder = Long.parseLong(intent.getStringExtra("reminder"));
            if(nodeReminder > 0) {
                // The stored event time is divided by 1000 so reminderTime stays in seconds,
                // matching the multiplication by 1000 used in the label, the picker and doSave.
                reminderTime = CalendarReminderUtils.getEventTime(NodeDescription.this, nodeReminder) / 1000;
            }
        }
        else {
            // After a restore the saved reminderTime is used directly, so the calendar is not
            // queried again for the event time.
            nodeTitle = savedInstanceState.getString("nodetitle");
            nodeChecked = savedInstanceState.getBoolean("checked");
            reminderTime = savedInstanceState.getLong("remindertime");
            nodeReminder = savedInstanceState.getLong("reminder");
        }

        // 값을 설정한다.
        txtDescription.setText(nodeDescription);

        // Example: reminderTime 1,700,000,000 becomes 1,700,000,000,000 ms for the Date, is
        // formatted as "yyyy.MM.dd HH:mm", and the clear icon replaces the arrow.
        if(reminderTime > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            lbReminder.setText(dateFormat.format(new Date(reminderTime * 1000)));
            imgIconClear.setVisibility(View.VISIBLE);
            imgIconInto.setVisibility(View.INVISIBLE);
        }

        // Both calendar permissions are requested only when no rationale is due, which covers a
        // first request; otherwise nothing is asked here, and doSave checks the permission again
        // before writing.
        if (ContextCompat.checkSelfPermission(NodeDescription.this,
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(NodeDescription.this,
                    Manifest.permission.WRITE_CALENDAR)) {
                ActivityCompat.requestPermissions(NodeDescription.this,
                        new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                        NodeDescription.PERMISSIONS_REQUEST);
            }
        }
    }

    /*
    * 리마인드를 설정한다.
    * */
    private void openSelectDateDialog() {
        // A finished node cannot get a reminder; the user only sees a message.
        if(nodeChecked) {
            MyAlert(this.getString(R.string.node_finished));
            return;
        }

        Date aheadDate = new Date();
        // The picker starts at the current reminder only when that is still in the future; a
        // reminderTime of 0 or -1 gives 0 or -1000 ms, so it starts at the current time.
        if(reminderTime * 1000 > aheadDate.getTime())
            aheadDate = new Date(reminderTime * 1000);

        SelectDate selectDate = new SelectDate(this, true, aheadDate);
        selectDate.setDateClickListener(new SelectDate.OnDateClickListener() {
            @Override
            public void onClick(String year, String month, String day, String hour, String minute) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
                try {
                    // The picker's year, month, day, hour and minute strings are rebuilt into the
                    // same "yyyy.MM.dd HH:mm" pattern and parsed back to a Date.
                    Date date = dateFormat.parse(year + "." + month + "." + day + " " + hour  + ":" + minute);
                    // A time earlier than the current time is refused with a message, and
                    // reminderTime and the label stay unchanged.
                    if(date.getTime() < (new Date()).getTime()) {
                        MyAlert(NodeDescription.this.getString(R.string.select_time_correct));
                    }
                    else {
                        reminderTime = date.getTime() / 1000;
                        lbReminder.setText(year + "." + month + "." + day + " " + hour  + ":" + minute);
                        imgIconClear.setVisibility(View.VISIBLE);
                        imgIconInto.setVisibility(View.INVISIBLE);
                    }

                } catch (Exception e) {
                    // A parse failure is only printed, so the previous reminder stays in place.
                    e.printStackTrace();
                }
            }
        });

        selectDate.showAtLocation(lbReminder, Gravity.BOTTOM, 0, 0);
    }

    private void doSave() {
        // Stays -1 when no reminder is set, and that value is returned as the node's event ID.
        long nodeID = -1;
        nodeDescription = txtDescription.getText().toString();

        // Without WRITE_CALENDAR the save stops at a dialog offering the app's settings page; the
        // activity stays open and no result is set.
        if(reminderTime > 0) {
            if (ContextCompat.checkSelfPermission(NodeDescription.this,
                    Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setTitle(null);
                builder.setMessage(this.getString(R.string.noright_calendar));
                builder.setPositiveButton(this.getString(R.string.goto_setting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 설정 페이지로 넘어간다.
                        startActivity(getAppDetailSettingIntent());
                    }
                });
                builder.setNegativeButton(this.getString(R.string.cancel), null);
                builder.create().show();
                return;
            }
            else {
                // 캘린더에 일정을 추가한다.
                nodeID = CalendarReminderUtils.addCalendarEvent(NodeDescription.this, nodeTitle, nodeDescription, reminderTime * 1000);
                // A negative ID is treated as no event created; the dialog offers to open a
                // calendar app so the user can set up an account, and the save is abandoned.
                if(nodeID < 0) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(this);
                    builder.setTitle(null);
                    builder.setMessage(this.getString(R.string.please_set_account));
                    builder.setPositiveButton(this.getString(R.string.goto_setting), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // 캘린더 앱으로 넘어간다.
                            Intent setIntent = new Intent();
                            // Starts a fixed calendar app's launch activity by explicit component
                            // name.
                            ComponentName cn = new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
                            setIntent.setComponent(cn);
                            startActivity(setIntent);
                        }
                    });
                    builder.setNegativeButton(this.getString(R.string.cancel), null);
                    builder.create().show();
                    return;
                }
            }
        }

        // 기존에 존재했던 이벤트를 삭제한다.
        if(nodeReminder > 0)
            CalendarReminderUtils.deleteCalendarEvent(NodeDescription.this, nodeReminder);

        // 전송
        Intent data = new Intent();
        // All values go back as strings: reminder is the new event ID or "-1", and remindertime is
        // in seconds, "-1" after a clear or "0" if a reminder was never set.
        Bundle bundle = new Bundle();
        bundle.putString("nodedescription", nodeDescription);
        bundle.putString("reminder", "" + nodeID);
        bundle.putString("remindertime", "" + reminderTime);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        //종료
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the title, the checked flag and the two reminder values are written here.
        super.onSaveInstanceState(outState);
        outState.putString("nodetitle", nodeTitle);
        outState.putBoolean("checked", nodeChecked);
        outState.putLong("remindertime", reminderTime);
        outState.putLong("reminder", nodeReminder);
    }

    /**
     * Request code that ties the calendar permission request in onCreate to its callback.
     */
    private static int PERMISSIONS_REQUEST = 1;

    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        if (permsRequestCode == PERMISSIONS_REQUEST) {
            for(int i=0;i<permissions.length;i++)
            {
                int grantResult = grantResults[i];
            }
        }
    }

    // 앱의 설정 화면으로 이동
    private Intent getAppDetailSettingIntent() {
        Intent intent = new Intent();
        // NEW_TASK starts the settings screen in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Both branches together cover every SDK level: level 9 and up opens the system
        // app-details screen for a package: URI, and older levels open the legacy settings class
        // with the package-name extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return intent;
    }

    /**
     * Shows msg in a CustomDialog that has no title and a single OK button with no click action of
     * its own.
     */
    private void MyAlert(String msg) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(msg);
        builder.setNegativeButton(this.getString(R.string.ok), null);
        builder.create().show();
    }
}
