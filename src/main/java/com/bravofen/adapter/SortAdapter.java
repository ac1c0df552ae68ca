/*
 * Backs a contact ListView whose rows are grouped under first-letter headers, can show a selection
 * mark, and can be filtered by name. sortList is what the list shows, and copySortList is the
 * unfiltered snapshot that every notifyDataSetChanged not started by the filter refills from
 * sortList. MyFilter holds that same copySortList instance and matches names on a worker thread.
 * It then writes the hits back into sortList and notifies with notiyfyByFilter set, so the
 * snapshot is left intact. Each row reads avatar, display name and departments from its JSON user,
 * and tapping the avatar opens that user's profile.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.bravofen.R;
import com.bravofen.model.SortModel;
import com.bravofen.object.RawDepartment;
import com.bravofen.service.UserService;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.GsonUtil;
import com.bravofen.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SortAdapter extends BaseAdapter implements SectionIndexer {

    private Context mContext;

    /**
     * True only while publishResults is notifying, so notifyDataSetChanged does not overwrite
     * copySortList with a filtered subset.
     */
    private boolean notiyfyByFilter;
    private List<SortModel> sortList = null;
    private MyFilter myFilter;
    /**
     * Unfiltered snapshot, and also the list MyFilter scans: getFilter hands over this same
     * instance after the constructors assign it.
     */
    List<SortModel> copySortList = new ArrayList<SortModel>();
    private boolean isSelectContact = false;
    /**
     * Models the rows mark as chosen; the adapter only reads it in refreshView, through
     * List.contains, so membership follows SortModel's equals.
     */
    private List<SortModel> selecteDateList = new ArrayList<SortModel>();

    /**
     * This constructor leaves sortList and myFilter null, so getCount and getView
     * need sortList set through setSortList or updateListView first.
     */
    public SortAdapter(Context mContext) {
        super();
        this.mContext = mContext;
    }

    /**
     * sortList must not be null. It is copied into copySortList, and the filter is built here,
     * scanning copySortList.
     */
    public SortAdapter(Context mContext, List<SortModel> sortList) {
        super();
        this.mContext = mContext;
        this.sortList = sortList;
        copySortList = new ArrayList<SortModel>();
        copySortList.addAll(sortList);
        getFilter();
    }

    public SortAdapter(Context mContext, List<SortModel> sortList, boolean isSelectContact) {
        super();
        this.mContext = mContext;
        this.sortList = sortList;
        this.isSelectContact = isSelectContact;
        copySortList = new ArrayList<SortModel>();
        copySortList.addAll(sortList);
        getFilter();
    }

    public List<SortModel> getSelecteDateList() {
        return selecteDateList;
    }

    public void setSelecteDateList(List<SortModel> selecteDateList) {
        this.selecteDateList = selecteDateList;
    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     *
     * @param list
     */
    public void updateListView( List<SortModel> list) {
        this.sortList = list;
        // Going through notifyDataSetChanged also copies the new list into copySortList, which
        // setSortList does not do.
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.sortList.size();
    }

    public Object getItem(int position) {
        return sortList.get(position);
    }

    /**
     * Does not notify, so copySortList keeps its old contents until the next notifyDataSetChanged.
     */
    public void setSortList(List<SortModel> sortList) {
        this.sortList = sortList;
    }

    /**
     * Ids are just positions, so the same item gets a different id after filtering or replacing
     * the list.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SortModel mContent = sortList.get(position);
        ViewHolder viewHolder;
        // Recycled rows reuse the ViewHolder stored as the view's tag instead of looking the child
        // views up again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_friend_listview, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder ) convertView.getTag();
        }
        viewHolder.refreshView(sortList.get(position),position);
        return convertView;
    }


    private class ViewHolder implements View.OnClickListener {

        SortModel sortModel;
        TextView catalog; //首字母
        CircleImageView imgAvatar;//展示头像
        TextView tvuserName;//展示用户名字
        TextView tvuserDepartment;
        TextView iconChoose;
        private View parent;
        private String nickname;

        ViewHolder(View parent) {
            this.parent = parent;
            this.catalog = (TextView) parent.findViewById(R.id.catalog);
            this.imgAvatar = (CircleImageView) parent.findViewById(R.id.imgAvatar);
            this.tvuserName = (TextView) parent.findViewById(R.id.tvuserName);
            this.tvuserDepartment = (TextView) parent.findViewById(R.id.tvuserDepartment);
            this.iconChoose = (TextView) parent.findViewById(R.id.iconChoose);
        }


        public void refreshView(SortModel model,int position) {
            sortModel = model;
            if (isSelectContact) {
                iconChoose.setVisibility(View.VISIBLE);
                if (getSelecteDateList().contains(model)) {
                    iconChoose.setSelected(true);
                } else {
                    iconChoose.setSelected(false);
                }
            }else{
                iconChoose.setVisibility(View.GONE);
            }
            // Headers appear only on the first row of each letter group. With sort letters A, A, B
            // the sections are 65, 65, 66: position 0 shows A, position 1 is hidden because the
            // first A is at 0, and position 2 shows B. Each bind rescans from the top through
            // getPositionForSection.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                catalog.setVisibility(View.VISIBLE);
                // The star group gets a fixed label instead of the raw symbol.
                if (sortModel.getSortLetters().equals("☆")) {
                    catalog.setText("企业管理员");
                } else {
                    catalog.setText(sortModel.getSortLetters());
                }
            } else {
                catalog.setVisibility(View.GONE);
            }

            // 用户信息

            JSONObject user = sortModel.getUser();
            DebugUtils.printLogE("user:" + user.toString());



            try {
                // If subAvatar is missing, the outer catch runs, and the name and department are
                // cleared for this row.
                String image = user.getString("subAvatar");
                // The image is cleared when there is no URL so a recycled row does not keep the
                // previous user's avatar.
                if (!StringUtils.isEmpty(image)) {
                    UserService.loadAvatar(imgAvatar, image);
                } else {
                    imgAvatar.setImageDrawable(null);
                }

                // Display name is realName, falling back to nickname when realName is missing or
                // empty; if nickname is missing too, that throws into the outer catch.
                String nickname;
                try {
                    nickname = user.getString("realName");
                } catch (JSONException e) {
                    e.printStackTrace();
                    nickname = user.getString("nickname");
                }
                if (StringUtils.isEmpty(nickname)) {
                    nickname = user.getString("nickname");
                }

                tvuserName.setText(nickname);
                // Kept for onClick, which passes it to the profile screen.
                this.nickname = nickname;

                try {
                    String belongToDepartment = user.getString("belongToDepartment");
                    DebugUtils.printLogE("belongToDepartment:" + belongToDepartment);
                    // belongToDepartment holds a JSON array as a string, parsed with Gson into
                    // RawDepartment objects.
                    List<RawDepartment> departments = GsonUtil.getGsonObject().fromJson(belongToDepartment, new TypeToken<List<RawDepartment>>() {
                    }.getType());
                    DebugUtils.printLogE("departments:" + departments.toString());
                    String departmentName = null;
                    // Names are joined with commas and null entries skipped: [Sales, null, HR]
                    // gives Sales,HR. While departmentName is still empty, the next name replaces
                    // it instead of being appended.
                    if (departments.size() > 0) {
                        for (RawDepartment dept : departments
                                ) {
                            if (StringUtils.isEmpty(departmentName)) {
                                if (dept != null) {
                                    departmentName = dept.getName();
                                }
                            } else if (dept != null) {
                                departmentName += "," + dept.getName();
                            }
                        }
                        if (!StringUtils.isEmpty(departmentName)) {
                            tvuserDepartment.setText(departmentName);
                            tvuserDepartment.setVisibility(View.VISIBLE);
                        } else {
                            tvuserDepartment.setVisibility(View.GONE);
                        }
                    } else {
                        tvuserDepartment.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A missing belongToDepartment only hides the department line; the name set
                    // above stays.
                    e.printStackTrace();
                    DebugUtils.printLogE("sort error:" + e.getMessage());
                    tvuserDepartment.setVisibility(View.GONE);
                }


            } catch (JSONException e) {
                e.printStackTrace();
                DebugUtils.printLogE("exeption:" + e.getMessage());
                tvuserName.setText("");
                tvuserDepartment.setVisibility(View.GONE);
            }

            // The holder itself is the listener, so a tap uses the sortModel and nickname of
            // whatever row it was last bound to.
            imgAvatar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {


            try {
                // The user's objectId keys the profile screen; if it is absent the tap only prints
                // the exception.
                String userId = sortModel.getUser().getString("objectId");
                Intent mIntent = new Intent(mContext, UserProfile.class);
                mIntent.putExtra("userId", userId);
                mIntent.putExtra("nickname", nickname);
                mContext.startActivity(mIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * The section is the char code of the first sort letter, e.g. B gives 66; sort letters must be
     * non-empty or charAt(0) throws.
     */
    public int getSectionForPosition(int position) {
        return sortList.get(position).getSortLetters().charAt(0);
    }

    /**
     * 根据分类首字母的Char值获取其第一次出现的位置，没有则返回-1
     */
    public int getPositionForSection(int section) {
        // Linear scan comparing the upper-cased first letter and returning the first match, so
        // items must already be ordered by letter for the headers to group.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = sortList.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 提取英文的首字母，非英文字母用#代替。
     *
     * @param str
     * @return
     */
    private String getAlpha(String str) {
        // Trims, then upper-cases the first character: "bob" gives B and "9x" gives #. A blank
        // string throws, since substring(0, 1) needs one character.
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }


    @Override
    public Object[] getSections() {
        return null;
    }

    public Filter getFilter() {
        // Created lazily once; later calls return the same filter, bound to copySortList.
        if (myFilter == null) {
            myFilter = new MyFilter(copySortList);
        }
        return myFilter;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Only changes made outside the filter update the snapshot, so clearing the query can
        // bring back the full list.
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
         * Filter runs this on a worker thread; publishResults later applies the result on the UI
         * thread.
         */
        @Override
        protected synchronized FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();
            // A null source is replaced by an empty list, which yields no matches.
            if (mOriginalList == null) {
                mOriginalList = new ArrayList<SortModel>();
            }
            // An empty query returns the whole snapshot, which publishResults copies back into
            // sortList.
            if (prefix == null || prefix.length() == 0) {
                results.values = copySortList;
                results.count = copySortList.size();
            } else {
                String prefixString = prefix.toString();
                final int count = mOriginalList.size();
                final ArrayList<SortModel> newValues = new ArrayList<SortModel>();
                for (int i = 0; i < count; i++) {
                    SortModel group = mOriginalList.get(i);
                    JSONObject user = group.getUser();

                    // Name lookup follows refreshView, except that a missing realName key leaves
                    // the name empty, so that user matches no non-empty query.
                    String nickname = "";
                    try {
                        nickname = user.getString("realName");
                        if (StringUtils.isEmpty(nickname)) {
                            nickname = user.getString("nickname");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Matching is a case-sensitive substring test on the display name.
                    if (nickname.contains(prefixString)) {
                        newValues.add(group);
                    }else{
                        final String[] words = nickname.split(" ");
                        final int wordCount = words.length;
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(group);
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {

            // Results are copied into the existing sortList instance rather than replacing it, so
            // the caller's list instance stays in use.
            sortList.clear();
            sortList.addAll((List<SortModel>) results.values);

            // An empty result invalidates instead; notifyDataSetInvalidated is not overridden, so
            // the snapshot is untouched there as well.
            if (results.count > 0) {
                notiyfyByFilter = true;
                SortAdapter.this.notifyDataSetChanged();
                notiyfyByFilter = false;

            } else {
                SortAdapter.this.notifyDataSetInvalidated();
            }

        }

    }

}
