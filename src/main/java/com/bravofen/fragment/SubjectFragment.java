/*
 * Renders one exam question with its type label and title, an optional image, and one
 * SubjectRadioButton per option, and tracks which options are checked. Arguments written by
 * getInstance are read in onCreateView, then initView finds the views and calls setData to draw
 * the question. In answering mode the checked-change listener gives single-answer and true/false
 * questions radio behaviour, and before a question is replaced setData reports the current choices
 * on the EventBus through sendExamAnswerMsg. In record mode the buttons get no listener and the
 * user's answer is compared with the correct one.
 */
package com.bravofen.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.bravofen.R;
import com.bravofen.custom.SubjectRadioButton;
import com.bravofen.model.Subject;
import com.bravofen.model.message.MsgExam;
import com.bravofen.service.ExamService;
import com.bravofen.service.UserService;
import com.bravofen.ui.PhotoActivity;
import com.bravofen.ui.SubjectActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 题组单位fragment
 */
public class SubjectFragment extends Fragment {

    public static final String KEY_SELECT_ITEM = "selectitem";
    public static final String KEY_SUBJECT_MAP = "Subjectmap";
    /**
     * Argument keys written by getInstance and read back by getIntentData.
     */
    public static final String KEY_INTENT_RECORD = "key_intent_record";
    public static final String KEY_INTENT_ANSWER = "key_intent_answer";
    public static final String KEY_INTENT_SUJECT = "key_intent_suject";
    public static final String KEY_INTENT_TYPE = "key_intent_typr";

    /**
     * One listener shared by every option button in answering mode; built in initView.
     */
    private SubjectActivity.SubjectRadioButtonCheckedChangedListener subjectRadioButtonCheckedChangedListener;
    private Subject subject;
    private TextView tvTitle;
    private TextView tvRight;
    private LinearLayout layoutSubject, layoutRecord, layoutRight;
    private ImageView ivTag;
    private TextView tvSelect;
    private int currentItem = -1;
    /**
     * True when showing a finished answer record instead of taking an answer.
     */
    private boolean isRecord;
    private String answer;
    private ImageView imageView;
    private int type;

    /**
     * Option buttons in display order; a button's position here is the option index used in
     * answers.
     */
    private ArrayList<SubjectRadioButton> items;

    /**
     * 获取实例
     *
     * @param answer
     * @param subject
     * @return
     */
    public static SubjectFragment getInstance(String answer, Subject subject, int type, boolean isRecord) {
        SubjectFragment subjectsFragment = new SubjectFragment();
        // Values go into the arguments Bundle, which the framework keeps when it recreates the
        // fragment; the subject has to be Parcelable for putParcelable.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_INTENT_ANSWER, answer);
        bundle.putParcelable(KEY_INTENT_SUJECT, subject);
        bundle.putBoolean(KEY_INTENT_RECORD, isRecord);
        bundle.putInt(KEY_INTENT_TYPE, type);
        subjectsFragment.setArguments(bundle);
        return subjectsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getIntentData();
        DebugUtils.printLogE("createView");

        // Created before initView because setData, called from initView, reads and clears it.
        items = new ArrayList<>();
        View view = inflater.inflate(R.layout.fragment_subject, container, false);
        initView(view);
        return view;
    }

    private void getIntentData() {
        Bundle bundle = getArguments();
        isRecord = bundle.getBoolean(KEY_INTENT_RECORD, false);
        answer = bundle.getString(KEY_INTENT_ANSWER);
        subject = bundle.getParcelable(KEY_INTENT_SUJECT);
        type = bundle.getInt(KEY_INTENT_TYPE, 0);
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    private void initView(View view) {

        // When a button becomes checked on a true/false question (type 1) or on one whose stored
        // answer has at most one character, every other item is unchecked so only one stays
        // checked; other questions allow several checks. Unchecking changes nothing else.
        subjectRadioButtonCheckedChangedListener = new SubjectActivity.SubjectRadioButtonCheckedChangedListener() {
            @Override
            public void onCheck(SubjectRadioButton subjectRadioButton, boolean isCheck) {
                if (isCheck) {
                    if (subject.getType() == 1 || subject.getAnswer().length() <= 1) {
                        for (int j = 0; j < items.size(); j++) {
                            if (subjectRadioButton != items.get(j)) {
                                items.get(j).setChecked(false);
                            }
                        }
                    }
                }
            }
        };

        layoutSubject = (LinearLayout) view.findViewById(R.id.layoutSubject);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        imageView = (ImageView) view.findViewById(R.id.iv);

        layoutRecord = (LinearLayout) view.findViewById(R.id.layoutRecord);
        layoutRight = (LinearLayout) view.findViewById(R.id.layoutRight);
        tvRight = (TextView) view.findViewById(R.id.tvRight);


        ivTag = (ImageView) view.findViewById(R.id.ivTag);
        tvSelect = (TextView) view.findViewById(R.id.tvSelect);

        setData(subject, answer);
    }

    /**
     * 绑定每一个题组数据
     *
     * @param data
     */
    public void setData(Subject data, String answer) {
        // Does nothing until the views exist. sendExamAnswerMsg runs before the fields are
        // replaced, so it reports the choices made on the previous question; on the first call
        // items is empty and nothing is sent.
        if (tvTitle != null) {

            sendExamAnswerMsg();
            this.subject = data;
            this.answer = answer;

            if (subject.getImgs() != null && subject.getImgs().size() > 0) {
                imageView.setVisibility(View.VISIBLE);
                setSingleImage(getActivity(),imageView, subject.getImgs().get(0));
                DebugUtils.printLogE("有图片");
            } else {
                imageView.setVisibility(View.GONE);
                DebugUtils.printLogE("没图片");
            }

            // Record mode needs a non-null answer because answer.equals is called on it; a match
            // with the stored answer hides the correct-answer row and shows the right icon.
            if (isRecord) {
                layoutRecord.setVisibility(View.VISIBLE);
                tvSelect.setText(answer + "  ");
                if (answer.equals(data.getAnswer())) {//回答正确
                    layoutRight.setVisibility(View.GONE);
                    ivTag.setImageResource(R.drawable.icon_exam_record_right);
                } else {
                    layoutRight.setVisibility(View.VISIBLE);
                    ivTag.setImageResource(R.drawable.icon_exam_record_error);
                    tvRight.setText(data.getAnswer() + "  ");
                }
            }
            items.clear();
            layoutSubject.removeAllViews();

            String typeStr = "";
            switch (subject.getType()) {
                case 0:
                    // Type 0 is labelled multiple choice when the stored answer has more than one
                    // character and single choice otherwise; any type other than 0 or 1 gets no
                    // label.
                    if (subject.getAnswer().length() > 1) {
                        typeStr = "<b>多选题</b>";
                    } else {
                        typeStr = "<b>单选题</b>";
                    }
                    break;
                case 1:
                    typeStr = "<b>判断题</b>";
                    break;
                default:
                    break;
            }
            tvTitle.setText(Html.fromHtml(typeStr + "  " + subject.getTitle() + "  【" + subject.getScore() + "分】"));
            if (subject.getOption() != null) {

                // Each option button gets its index i; in record mode it gets setRecord() instead
                // of the checked-change listener.
                for (int i = 0; i < subject.getOption().size(); i++) {
                    SubjectRadioButton item = new SubjectRadioButton(tvTitle.getContext(), i, subject.getOption().get(i));
                    if (isRecord) {
                        item.setRecord();
                    } else {
                        item.setCheckedChangedListener(subjectRadioButtonCheckedChangedListener);

                    }
                    layoutSubject.addView(item);
                    items.add(item);
                }
            } else if (subject.getType() == 1) {
                // A true/false question without options gets two fixed buttons, both built with
                // index 0; their positions 0 and 1 in items are what answers refer to.
                SubjectRadioButton subjectRadioButton1 = new SubjectRadioButton(tvTitle.getContext(), 0, "正确");
                SubjectRadioButton subjectRadioButton2 = new SubjectRadioButton(tvTitle.getContext(), 0, "错误");
                if (isRecord) {
                    subjectRadioButton1.setRecord();
                    subjectRadioButton2.setRecord();
                } else {
                    subjectRadioButton1.setCheckedChangedListener(subjectRadioButtonCheckedChangedListener);
                    subjectRadioButton2.setCheckedChangedListener(subjectRadioButtonCheckedChangedListener);
                }
                layoutSubject.addView(subjectRadioButton1);
                layoutSubject.addView(subjectRadioButton2);
                items.add(subjectRadioButton1);
                items.add(subjectRadioButton2);

            }


            // ExamService.string2Int turns the saved answer into item positions to check; each
            // position must be below items.size() or items.get throws.
            if (!StringUtils.isEmpty(answer)) {
                int[] answerInt = ExamService.string2Int(answer);
                for (int i = 0; i < answerInt.length; i++) {
                    items.get(answerInt[i]).setChecked(true);
                }
            }
        }
    }


    /**
     * 发送当前题目记录
     */
    private void sendExamAnswerMsg() {
        // Only in answering mode and only once option buttons exist. For four options with the
        // first and third checked, the flags are [1, 0, 1, 0] and the answer is int2String(0) +
        // int2String(2).
        if (!isRecord && items.size() > 0) {
            MsgExam msgExam = new MsgExam(292);

            String answer = "";
            ArrayList<Integer> integers = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isChecked()) {
                    answer += ExamService.int2String(i);
                    integers.add(1);
                } else {
                    integers.add(0);
                }
            }
            msgExam.setSubjectId(subject.getObjectId());
            msgExam.setAnswer(answer);
            EventBus.getDefault().post(msgExam);

            // Only type 1 also stores the per-option flags through ExamService.updateSubject.
            if (type == 1) {
                ExamService.updateSubject(subject.getObjectId(), integers);
            }
        }
    }

    /**
     * Builds the same answer string and flags as sendExamAnswerMsg without posting a message, but
     * unlike it also runs in record mode and with no items; for type 1 it stores the flags as
     * well.
     */
    public String getAnswer() {
        String answer = "";
        ArrayList<Integer> integers = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                answer += ExamService.int2String(i);
                integers.add(1);
            } else {
                integers.add(0);
            }
        }

        if (type == 1) {
            ExamService.updateSubject(subject.getObjectId(), integers);
        }
        return answer;
    }


    /**
     * 设置单图
     */
    private void setSingleImage(final Context context, final ImageView imageView, final AVFile singleImageFile) {

        // Requests a square thumbnail a quarter of the screen width on each side, e.g. 270 by 270
        // on a screen 1080 pixels wide.
        String imageUrl = singleImageFile.getThumbnailUrl(true, (ToolKits.getScreenWidth(context) / 4), (ToolKits.getScreenWidth(context) / 4));
        UserService.displayDefalutBgBigImage(imageUrl, imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugUtils.printLogE("点击了单图");
                ActivityOptionsCompat options = null;
                options = ActivityOptionsCompat.makeScaleUpAnimation(imageView, imageView.getLeft(), imageView.getTop(), imageView.getWidth(), imageView.getHeight());
                Intent intent = new Intent(context, PhotoActivity.class);
                // context must be an Activity for this cast; setData passes getActivity().
                ActivityCompat.startActivity((Activity) context, intent, options.toBundle());
                // Posted as a sticky event after startActivity, so the last AVFile stays available
                // to subscribers that register after this call.
                EventBus.getDefault().postSticky(singleImageFile);
            }
        });

    }

}
