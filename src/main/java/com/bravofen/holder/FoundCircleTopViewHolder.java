/*
 * Header row of the circle feed with three entry tiles. The holder registers itself as their click
 * listener, and onClick maps each tile's view id to the screen it opens. The company contact row
 * is shown or hidden once, at construction.
 */
package com.bravofen.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bravofen.R;
import com.bravofen.ui.CompanyContact;
import com.bravofen.ui.FoundLessonActivity;
import com.bravofen.ui.InviteStaff;

public class FoundCircleTopViewHolder extends BaseImageViewHolder implements View.OnClickListener {

    /**
     * Taken from the item view once and reused to start every activity.
     */
    private Context context;

    public FoundCircleTopViewHolder(View itemView, boolean isShowCompanyView) {
        super(itemView);

        context = itemView.getContext();
        itemView.findViewById(R.id.layoutFound).setOnClickListener(this);
        itemView.findViewById(R.id.layoutEnterpriseRecords).setOnClickListener(this);
        itemView.findViewById(R.id.layoutInvitation).setOnClickListener(this);
        // Both branches set visibility, so the row follows the flag whatever the layout's default
        // is.
        if(!isShowCompanyView){
            itemView.findViewById(R.id.linComPanyContact).setVisibility(View.GONE);
        }else{
            itemView.findViewById(R.id.linComPanyContact).setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutFound:
                context.startActivity(new Intent(context, FoundLessonActivity.class));
                break;
            case R.id.layoutEnterpriseRecords:
                context.startActivity(new Intent(context, CompanyContact.class));
                break;
            case R.id.layoutInvitation:
                context.startActivity(new Intent(context, InviteStaff.class));
                break;
        }
    }
}
