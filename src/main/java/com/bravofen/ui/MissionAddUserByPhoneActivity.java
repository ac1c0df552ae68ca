/*
 * Adds a member to the mission whose id comes in the "missionId" extra, using a phone number and a
 * name. The user can type both or fill them from the system contact picker. The picker is started
 * with SELECT_CONTACT, and onActivityResult reads the picked contact's display name and first
 * phone number, strips the number's whitespace and hyphens, and fills the fields. The add button
 * requires both trimmed fields to be non-empty, then sends them to WebDataService.addMember. On
 * success it closes the screen and posts a MsgMission event on the default EventBus.
 */
package com.bravofen.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.message.MsgMission;
import com.bravofen.service.WebDataService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 手机号添加成员
 */
public class MissionAddUserByPhoneActivity extends BaseActivity implements View.OnClickListener {
    private EditText etPhone;
    private EditText etName;
    private TextView tvAdd;
    private TextView tvAddFromContact;
    private String missionId;

    /**
     * Request code for the contact picker, checked again in onActivityResult.
     */
    public static final int SELECT_CONTACT = 1222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_add_user_by_phone);
        tvAdd = (TextView) findViewById(R.id.tvAdd);
        tvAddFromContact = (TextView) findViewById(R.id.tvAddFromContact);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etName = (EditText) findViewById(R.id.etName);
        tvAdd.setOnClickListener(this);
        tvAddFromContact.setOnClickListener(this);
        missionId = getIntent().getStringExtra("missionId");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_CONTACT) {
            // -1 is Activity.RESULT_OK; a cancelled pick returns another code, and the fields stay
            // as they were.
            if (resultCode == -1) {//注意返回码为-1
                // 获得被选中联系人的URI
                Uri uri = data.getData();
                // 转换成Cursor
                Cursor cursor = this.getContentResolver().query(uri, null,
                        null, null, null);
                // The query is on the single picked contact's URI, so only its first row is read.
                cursor.moveToFirst();
                // 得到名字的列
                int num = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                // 得到数据
                String name = cursor.getString(num);
                etName.setText(name);

                //解析电话号码
                String phone_number = "";
                ContentResolver reContentResolverol = getContentResolver();
                // The contact's _ID links it to its rows in the phone data table.
                String ContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                Cursor phones = reContentResolverol.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + ContactId, null, null);
                if (phones != null) {
                    // 联系人可能没有电话号码
                    if (phones.moveToFirst()) {
                        // "data1" is the column behind Phone.NUMBER; if the contact has several
                        // numbers, only the first row's number is used.
                        phone_number = phones.getString(phones.getColumnIndex("data1"));
                    }
                    phones.close();
                }
                cursor.close();
                String dest = "";
                if (!StringUtils.isEmpty(phone_number)) {
                    // Removes all whitespace, then the next step removes hyphens, e.g. "12 34-56"
                    // becomes "1234-56" and then "123456". A contact with no number leaves dest as
                    // "", which clears the phone field.
                    Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                    Matcher m = p.matcher(phone_number);
                    dest = m.replaceAll("");
                }

                phone_number = dest.replace("-", "");
                etPhone.setText(phone_number);
                if (!StringUtils.isEmpty(phone_number)) {
                    // Moves the cursor to the end of the filled-in text.
                    etPhone.setSelection(phone_number.length());
                }
                if (!StringUtils.isEmpty(name)) {
                    etName.setSelection(name.length());
                }
            }
        }
    }

    private void addMember() {
        showLoadingDialog();
        // Both values are trimmed before sending, the same way onClick checked them.
        WebDataService.addMember(missionId, String.valueOf(etPhone.getText()).trim(), etName.getText().toString().trim(), null, null, null, new JsonCallBack() {
            @Override
            public void success(JSONObject response) {
                ToolKits.toast(MissionAddUserByPhoneActivity.this, "添加成功");
                cancelLoading();
                // The success event is posted after finish, with 2185 as the code that subscribers
                // receive.
                finish();
                MsgMission msgMission = new MsgMission(2185);
                EventBus.getDefault().post(msgMission);
            }

            @Override
            public void error(WebDataException e) {
                // On failure the screen stays open, so the user can edit the fields and try again.
                ToolKits.toast(MissionAddUserByPhoneActivity.this, "添加失败");
                cancelLoading();
                DebugUtils.printLogE("添加失败" + e.getMessage());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAdd:
                // Trimming first means input made only of whitespace counts as empty.
                if(StringUtils.isEmpty(String.valueOf(etPhone.getText()).trim()) || StringUtils.isEmpty(etName.getText().toString().trim())){
                    ToolKits.toast(this, "请填完整信息");
                    return;
                }
                addMember();
                break;
            case R.id.tvAddFromContact:
                DebugUtils.printLogE("dianlaaaaaaaa!!!!!!");
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, SELECT_CONTACT);
                break;
        }
    }
}
