/*
 * A full-width row made of a tag, a text and a RadioButton that toggles on each tap, so it can be
 * unchecked, which a plain RadioButton cannot. The row click and the button's touch listener both
 * flip the same button. setRecord later freezes it.
 */
package com.bravofen.custom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.service.ExamService;
import com.bravofen.ui.SubjectActivity;
import com.bravofen.util.ToolKits;

public class SubjectRadioButton extends FrameLayout {

    private final RadioButton radioButton;
    private final View inflate;

    public SubjectRadioButton(Context context, int i, String title) {
        super(context);
        inflate = View.inflate(context, R.layout.view_subject_radio_button, null);
        int padingPx = ToolKits.dip2px(context, 8);
        // Padding is 8dp top and bottom, 16dp left and right.
        inflate.setPadding(padingPx * 2, padingPx, padingPx * 2, padingPx);
        TextView tvTag = (TextView) inflate.findViewById(R.id.tvTag);
        TextView tvContent = (TextView) inflate.findViewById(R.id.tvContent);
        radioButton = (RadioButton) inflate.findViewById(R.id.rb);

        inflate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButton.setChecked(!radioButton.isChecked());
            }
        });

        radioButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Toggling on ACTION_UP and returning true consumes every touch event. The
                // button's own click handling, which only ever checks, never runs.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    radioButton.setChecked(!radioButton.isChecked());
                return true;
            }
        });

        tvTag.setText(ExamService.int2String(i));
        tvContent.setText(title);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(inflate);
    }

    public void setChecked(boolean checked) {
        radioButton.setChecked(checked);
    }

    public boolean isChecked() {
        return radioButton.isChecked();
    }

    public void setCheckedChangedListener(final SubjectActivity.SubjectRadioButtonCheckedChangedListener listener) {
        // This also fires for programmatic setChecked calls that change the state. The listener
        // receives this wrapper, not the inner RadioButton.
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheck(SubjectRadioButton.this, isChecked);
            }
        });
    }

    public void setRecord(){
        // A disabled view does not receive its touch listener's calls, so this and the removed row
        // click leave no way to toggle it.
        radioButton.setEnabled(false);
        inflate.setOnClickListener(null);
        setEnabled(false);
    }
}
