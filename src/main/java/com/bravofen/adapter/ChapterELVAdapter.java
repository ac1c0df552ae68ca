/*
 * Drives an expandable list of a lesson's chapters as groups and their sections as children, in
 * one of two modes chosen by the constructor. The first constructor builds an outline in which
 * each section gets a label: mission mode shows whether the section is studied, paid lessons hide
 * the label, and otherwise only sections with status 1 get a label. The second constructor
 * switches to download mode, where each section row shows download, delete or progress controls
 * read from a per-section info map, and clicks go to a DownloadManager built for the lesson id.
 * getChildView picks the row builder from isDownload. setSelectPosition records the section id
 * whose name is drawn selected in outline mode.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.custom.DonutProgress;
import com.bravofen.model.Chapter;
import com.bravofen.model.Section;
import com.bravofen.service.DownloadManager;
import com.bravofen.ui.DownloadActivity;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChapterELVAdapter extends BaseExpandableListAdapter {
    private List<Chapter> chapters;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Set only through setSelectPosition and compared in getSectionView.
     */
    private String selectSectionId;
    private boolean isPay;
    private boolean isMisson;
    /**
     * Maps a section objectId to a studied flag, where a missing entry or a false entry both count
     * as not studied.
     */
    private HashMap<String, Boolean> sectionRecord;
    /**
     * True only when built by the download constructor, and getChildView uses it to choose the row
     * builder.
     */
    private boolean isDownload;
    /**
     * Keyed by section objectId. Download mode reads the type of every shown section's entry, so
     * each section needs an entry.
     */
    private HashMap<String, DownloadActivity.SectionDownloadInfo> sectionDownloadHashMap;
    private DownloadManager downloadManager;

    public ChapterELVAdapter(Context context, List<Chapter> chapters, boolean isMisson, HashMap<String, Boolean> sectionRecord, boolean isPay) {
        this.context = context;
        this.isPay = isPay;
        this.chapters = chapters;
        this.isMisson = isMisson;
        this.sectionRecord = sectionRecord;
        inflater = LayoutInflater.from(context);
    }

    public ChapterELVAdapter(Context context, ArrayList<Chapter> chapterArrayList, HashMap<String, DownloadActivity.SectionDownloadInfo> sectionDownloadHashMap, String lessonId) {
        this.context = context;
        this.chapters = chapterArrayList;
        this.sectionDownloadHashMap = sectionDownloadHashMap;
        inflater = LayoutInflater.from(context);
        isDownload = true;
        downloadManager = new DownloadManager(context, lessonId);
    }

    @Override
    public int getGroupCount() {
        return chapters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group past the end, or a chapter with no section list, reports zero children.
        return getGroup(groupPosition) != null && getGroup(groupPosition).getSections() != null ?
                getGroup(groupPosition).getSections().size() : 0;
    }

    @Override
    public Chapter getGroup(int groupPosition) {
        // Positions at or past the end return null instead of throwing.
        return groupPosition >= chapters.size() ? null : chapters.get(groupPosition);
    }

    @Override
    public Section getChild(int groupPosition, int childPosition) {
        Chapter chapter = getGroup(groupPosition);
        // Only the chapter and its list are checked, so childPosition itself must be within the
        // list.
        if (chapter != null && chapter.getSections() != null && chapter.getSections().size() > 0) {
            return chapter.getSections().get(childPosition);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ChapterHolder holder;
        // The holder is always read back from the tag after this block, which covers a freshly
        // inflated row as well as a recycled one.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lesson_chapter, null, false);
            holder = new ChapterHolder(convertView);
            convertView.setTag(holder);
        }
        holder = (ChapterHolder) convertView.getTag();
        // Chapters are numbered from one, so group 0 named "Intro" renders as "第1章  Intro".
        holder.tvName.setText(String.format("第%d章  %s", groupPosition + 1, getGroup(groupPosition).getName()));
        // The separator line shows above every chapter except the first.
        if (groupPosition > 0) holder.layoutLine.setVisibility(View.VISIBLE);
        else holder.layoutLine.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return isDownload ? getSectionDownloadView(convertView, groupPosition, childPosition) : getSectionView(convertView, groupPosition, childPosition);
    }

    private View getSectionDownloadView(View convertView, final int groupPosition, final int childPosition) {
        SectionDownloadHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_download_section, null, false);
            holder = new SectionDownloadHolder(convertView);
            convertView.setTag(holder);
        }

        holder = (SectionDownloadHolder) convertView.getTag();

        final Section section = getChild(groupPosition, childPosition);
        // The integer addition runs before the string concatenation, so group 1, child 2 gives
        // "2-3" followed directly by the section name.
        holder.tvName.setText(groupPosition + 1 + "-" + (childPosition + 1) + section.getName());
        // Type 0 gets the chapter_video_select drawable and any other type gets
        // chapter_doc_select. setCompoundDrawables draws nothing without bounds, so each drawable
        // is sized to its minimum width and height first.
        if (section.getType() == 0) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.chapter_video_select);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.tvName.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.chapter_doc_select);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.tvName.setCompoundDrawables(drawable, null, null, null);
        }

        DownloadActivity.SectionDownloadInfo sectionDownloadInfo = sectionDownloadHashMap.get(section.getObjectId());
        // Each info type shows a single control: 1 the download icon, 2 the donut with the stored
        // progress, 3 the delete icon, and 4 the plain progress bar. Any other value leaves the
        // visibility that the recycled row had.
        switch (sectionDownloadInfo.getType()) {
            case 1:
                holder.ivDownload.setVisibility(View.VISIBLE);
                holder.ivDelete.setVisibility(View.GONE);
                holder.progress.setVisibility(View.GONE);
                holder.tvTips.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            case 2:
                holder.ivDelete.setVisibility(View.GONE);
                holder.ivDownload.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.tvTips.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.progress.setProgress(sectionDownloadInfo.getProgress());
                break;
            case 3:
                holder.ivDownload.setVisibility(View.GONE);
                holder.ivDelete.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                holder.tvTips.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            case 4:
                holder.ivDownload.setVisibility(View.GONE);
                holder.ivDelete.setVisibility(View.GONE);
                holder.progress.setVisibility(View.GONE);
                holder.tvTips.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                break;
        }

        // A section with neither a file nor a VUID hides the download icon and the donut and ends
        // with the tip text visible. Any other section hides the tip.
        if (section.getFile() == null && StringUtils.isEmpty(section.getVUID())) {
            holder.ivDownload.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.tvTips.setVisibility(View.GONE);
            holder.tvTips.setVisibility(View.VISIBLE);
        } else {
            holder.tvTips.setVisibility(View.GONE);
        }

        // Listeners are reattached on every bind. Download and delete look the section up again by
        // position at click time, while cancel uses the section captured at bind time.
        holder.ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadManager.downloadFile(getChild(groupPosition, childPosition));

            }
        });

        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Type-0 sections go through deleteDownload, and others go through deleteFile with
                // the context.
                if (getChild(groupPosition, childPosition).getType() == 0)
                    downloadManager.deleteDownload(getChild(groupPosition, childPosition));
                else
                    downloadManager.deleteFile(getChild(groupPosition, childPosition), context);

            }
        });

        holder.progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadManager.cancleDownload(section);
            }
        });
        return convertView;
    }

    private View getSectionView(View convertView, final int groupPosition, final int childPosition) {
        SectionHolder holder;

        // A fresh row is inflated and tagged with its holder, and a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lesson_section, null, false);
            holder = new SectionHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SectionHolder) convertView.getTag();
        }
        holder.tvName.setText(groupPosition + 1 + "-" + (childPosition + 1) + getChild(groupPosition, childPosition).getName());

        Section section = getChild(groupPosition, childPosition);

        if (section.getType() == 0) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.chapter_video_select);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.tvName.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.chapter_doc_select);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.tvName.setCompoundDrawables(drawable, null, null, null);
        }

        // Mission mode takes precedence over paid mode. With neither, the label depends only on
        // the section's status.
        if (isMisson) {

            // The Boolean is checked for null before it is unboxed, so a section with no record
            // reads as not studied.
            if (sectionRecord != null && sectionRecord.get(section.getObjectId()) != null && sectionRecord.get(section.getObjectId())) {
                holder.tvRecord.setText("已学");
                holder.tvRecord.setBackgroundResource(R.drawable.shape_section_read);
                holder.tvRecord.setTextColor(context.getResources().getColor(R.color.textColorSecondBlack));
            } else {
                holder.tvRecord.setText("未学");
                holder.tvRecord.setTextColor(Color.parseColor("#f49187"));
                holder.tvRecord.setBackgroundResource(R.drawable.shape_section);
            }
        } else if (isPay) {
            holder.tvRecord.setVisibility(View.GONE);
        } else {

            if (section.getStatus() == 1) {
                // a recycled row may have hidden the label
                holder.tvRecord.setVisibility(View.VISIBLE);
                holder.tvRecord.setText("可试看");
                holder.tvRecord.setBackgroundResource(R.drawable.shape_section_read);
                holder.tvRecord.setTextColor(context.getResources().getColor(R.color.textColorSecondBlack));
            } else {
                holder.tvRecord.setVisibility(View.GONE);
            }
        }

        // A section is selected only when its id matches selectSectionId and its type is 0. With
        // no id set, equals(null) is false, so no section is selected.
        holder.tvName.setSelected(section.getObjectId().equals(selectSectionId) && section.getType() == 0);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ChapterHolder {
        TextView tvName;
        FrameLayout layoutLine;

        public ChapterHolder(View view) {
            tvName = (TextView) view.findViewById(R.id.tvName);
            layoutLine = (FrameLayout) view.findViewById(R.id.layoutLine);
        }
    }

    class SectionHolder {
        TextView tvName;
        TextView tvRecord;

        public SectionHolder(View view) {
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvRecord = (TextView) view.findViewById(R.id.tvRecord);
        }
    }

    class SectionDownloadHolder {
        TextView tvName;
        TextView tvTips;
        ImageView ivDownload;
        ImageView ivDelete;
        DonutProgress progress;
        TextView tvSize;
        ProgressBar progressBar;

        public SectionDownloadHolder(View convertView) {
            tvName = (TextView) convertView.findViewById(R.id.tvName);
            tvTips = (TextView) convertView.findViewById(R.id.tvTips);
            ivDownload = (ImageView) convertView.findViewById(R.id.ivDownload);
            ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
            progress = (DonutProgress) convertView.findViewById(R.id.progress);
            progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            // The donut is scaled from 0 to 100, so SectionDownloadInfo progress is read against
            // that maximum, and drawing starts at 270 degrees.
            progress.setMax(100);
            progress.setFinishedStrokeColor(context.getResources().getColor(R.color.colorAccent));
            progress.setUnfinishedStrokeColor(context.getResources().getColor(R.color.gray_normal));
            progress.setFinishedStrokeWidth(ToolKits.dip2px(context, 2.0F));
            progress.setUnfinishedStrokeWidth(ToolKits.dip2px(context, 2.0F));
            progress.setStartingDegree(270);
        }
    }

    /**
     * Only stores the id, so the list must be refreshed by the caller before the highlight moves.
     */
    public void setSelectPosition(String sectionId) {
        this.selectSectionId = sectionId;
    }
}
