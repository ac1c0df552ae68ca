/*
 * Lists contacts grouped under letter headers, each row with an invite button that opens an SMS
 * app with a prefilled invitation to the user's company. Headers come from the SectionIndexer
 * methods: a row shows one when it is the first row with its sort letter. Two lists are kept.
 * sortList is what the rows show. copySortList is a snapshot that the overridden
 * notifyDataSetChanged refreshes after outside changes, and that MyFilter searches before writing
 * its matches back into sortList in place. The notiyfyByFilter flag stops filtered results from
 * replacing the snapshot.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.model.SortModel;
import com.bravofen.service.UserService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
    private List<SortModel> sortList = null;
    private Context mContext;
    private MyFilter myFilter;
    /**
     * Snapshot of the full contact list that the filter searches. It is kept separate from
     * sortList, which the filter overwrites with its matches.
     */
    List<SortModel> copySortList = new ArrayList<>();
    /**
     * Set to true only while publishResults calls notifyDataSetChanged, so a filtered subset never
     * replaces the snapshot.
     */
    private boolean notiyfyByFilter;

    /**
     * sortList stays null here, so updateListView must be called before the adapter is asked for
     * its count.
     */
    public ContactAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public ContactAdapter(Context mContext, List<SortModel> list) {
        this.mContext = mContext;
        this.sortList = list;
        copySortList = new ArrayList<>();
        copySortList.addAll(list);
        // Builds the filter now. It searches copySortList, not the sortList it refills.
        getFilter();
    }

    /**
     * Swaps in a new list. The overridden notifyDataSetChanged then copies it into copySortList,
     * so later searches run over the new contacts.
     */
    public void updateListView(List<SortModel> list) {
        this.sortList = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.sortList.size();
    }

    public Object getItem(int position) {
        return this.sortList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SortModel mContent = this.sortList.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {

            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.item_user_invite, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.refreshView(sortList.get(position), position);


        return convertView;
    }

    private class ViewHolder implements View.OnClickListener {
        TextView catalog;
        TextView tvuserName, tvInvite;
        CircleImageView imgAvatar;
        SortModel sortModel;
        private View parent;
        private String nickname;
        private String phone;

        ViewHolder(View parent) {
            this.parent = parent;
            catalog = (TextView) parent.findViewById(R.id.catalog);
            imgAvatar = (CircleImageView) parent.findViewById(R.id.imgAvatar);
            tvuserName = (TextView) parent.findViewById(R.id.tvuserName);
            tvInvite = (TextView) parent.findViewById(R.id.tvInvite);
        }

        public void refreshView(SortModel sortModel1, int position) {
            this.sortModel = sortModel1;
            // A row shows the header only if it is the first row with its sort letter. Example:
            // sort letters A, A, B put headers at positions 0 and 2 and hide the header at
            // position 1.
            int section = getSectionForPosition(position);

            if (position == getPositionForSection(section)) {
                this.catalog.setVisibility(View.VISIBLE);
                // The "☆" sort letter marks a group whose header is a fixed label instead of the
                // letter.
                if (this.sortModel.getSortLetters().equals("☆")) {
                    this.catalog.setText("企业管理员");
                } else {
                    this.catalog.setText(this.sortModel.getSortLetters());
                }
            } else {
                this.catalog.setVisibility(View.GONE);
            }
            // A missing nickname or notifyPhoneNum key is only logged. The fields and the name
            // are cleared first, so nothing from this holder's previous bind remains.
            JSONObject user = sortModel.getUser();
            nickname = "";
            phone = "";
            tvuserName.setText("");
            try {
                nickname = user.getString("nickname");
                phone = user.getString("notifyPhoneNum");

                tvuserName.setText(nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UserService.displayDrawableImage(R.drawable.img_avatar, imgAvatar);

            // The holder itself is the listener, so a click uses the phone number stored by the
            // latest bind.
            tvInvite.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvInvite:
                    if (MLCache.getMyCompany() != null) {
                        // A missing notifyPhoneNum key leaves phone empty, which
                        // isGlobalPhoneNumber rejects, so such rows get the error toast.
                        if (PhoneNumberUtils.isGlobalPhoneNumber(phone)) {

                            // ACTION_SENDTO with an smsto: URI opens an SMS app addressed to the
                            // contact. The invitation text, made of the company name, the current
                            // user's nickname and the company number, is prefilled as sms_body.
                            Intent messageIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                            String smstext = "我是" + MLCache.getMyCompany().getCompanyName() + "的" + UserService.getCurrentUser().getNickname() + "，" +
                                    "邀请你加入我们企业，企业号为" + MLCache.getMyCompany().getComId() + "，在拾课app中查找该号并申请加入。";
                            messageIntent.putExtra("sms_body", smstext);

                            mContext.startActivity(messageIntent);

                        } else {

                            Toast.makeText(mContext, "电话号码错误", Toast.LENGTH_LONG).show();

                        }


                    } else {
                        Toast.makeText(mContext, "你还没有加入企业", Toast.LENGTH_LONG).show();

                    }


                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public int getSectionForPosition(int position) {
        // The section is the char code of the first sort letter. Example: "A" gives 65.
        return this.sortList.get(position).getSortLetters().charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first row whose sort letter, uppercased, equals the section. Returns
        // -1 when no row matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = this.sortList.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a string to its first non-blank character, uppercased, when that character is A to Z,
     * and to "#" otherwise. Example: " bob" gives "B" and "9x" gives "#".
     */
    private String getAlpha(String str) {
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        }
        return "#";
    }

    @Override
    public Object[] getSections() {
        // No section labels are provided. Only the mapping between positions and sections is used,
        // by refreshView.
        return null;
    }


    /**
     * Created once and reused. The list passed in only serves as a null guard inside
     * performFiltering, since searching uses copySortList.
     */
    public Filter getFilter() {
        if (myFilter == null) {
            myFilter = new MyFilter(sortList);
        }
        return myFilter;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (!notiyfyByFilter) {
            copySortList.clear();
            copySortList.addAll(sortList);
            notiyfyByFilter = false;
        }
    }

    protected class MyFilter extends Filter {
        List<SortModel> mOriginalList = null;

        public MyFilter(List<SortModel> myList) {
            this.mOriginalList = myList;
        }

        /**
         * Filter runs this on a worker thread. An empty query returns the whole snapshot. Any
         * other query keeps contacts whose nickname contains it, case-sensitive. Example: "Li"
         * keeps "Anna Li" but not "anna li". A contact without a nickname is treated as "" and
         * never matches a non-empty query.
         */
        protected synchronized FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (this.mOriginalList == null) {
                this.mOriginalList = new ArrayList<>();
            }

            if (prefix == null || prefix.length() == 0) {
                // A non-empty query also searches the full snapshot, not the list publishResults
                // overwrites. The empty query is what brings back the full snapshot.
                results.values = ContactAdapter.this.copySortList;
                results.count = ContactAdapter.this.copySortList.size();
            } else {
                String prefixString = prefix.toString();
                int count = ContactAdapter.this.copySortList.size();
                ArrayList<SortModel> newValues = new ArrayList<>();
                for (int i = 0; i < count; ++i) {
                    SortModel group = ContactAdapter.this.copySortList.get(i);
                    JSONObject user = group.getUser();
                    String nickname = "";
                    try {
                        nickname = user.getString("nickname");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!nickname.contains(prefixString)) {
                        String[] words = nickname.split(" ");
                        int wordCount = words.length;
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(group);
                                break;
                            }
                        }
                    } else {
                        newValues.add(group);
                    }
                }
                results.values = newValues;

                results.count = newValues.size();
            }
            return results;
        }

        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
            // sortList is refilled in place, so the caller's list object stays in use.
            ContactAdapter.this.sortList.clear();
            // This runs on the UI thread. With matches, the flagged notify redraws the rows
            // without touching the snapshot. With none, notifyDataSetInvalidated is sent and
            // sortList is left empty.
            ContactAdapter.this.sortList.addAll((List) results.values);
            if (results.count > 0) {
                ContactAdapter.this.notiyfyByFilter = true;
                ContactAdapter.this.notifyDataSetChanged();
                ContactAdapter.this.notiyfyByFilter = false;
            } else {
                ContactAdapter.this.notifyDataSetInvalidated();
            }
        }


    }
}
