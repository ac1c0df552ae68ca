/*
 * Shows a pull-to-refresh list of Media records with status 1, fetched from the AVOS cloud "Media"
 * class 20 at a time with newest publish time first, and opens an article or lesson screen when a
 * row is tapped. onActivityCreated wires the adapter, the swipe listener (REFRESH) and a one-shot
 * layout listener (BEGIN_TO_LOADING). Every load then goes through getFoundList, whose callback
 * replaces or extends mediaList and hands it to mediaAdapter. mediaList and mediaAdapter are
 * static, so the list outlives one fragment view, and a first load with rows already cached skips
 * the query. An empty result or a failed first load shows the linBlank hint instead.
 */
package com.bravofen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.MediaAdapter;
import com.bravofen.base.MLApplication;
import com.bravofen.custom.AutoAdjustHeightListView;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.Media;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.ui.LessonActivity;
import com.bravofen.ui.TopicArticle;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FoundLessonFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final int BEGIN_TO_LOADING = -1;
    public static final int REFRESH = 0;
    public static final int LOAD = 1;
    public static AutoAdjustHeightListView dropDownListView = null;
    public static final int MORE_DATA_MAX_COUNT = 20;

    public MediaAdapter.ViewHolder userHolder;
    /**
     * Shared by every instance of the fragment; the first load or a refresh replaces it, and LOAD
     * appends to it.
     */
    public static List<Media> mediaList = new ArrayList<>();
    public Media media;

    private static MediaAdapter mediaAdapter;
    private boolean isFirstIn = true;

    /**
     * Offset passed to setSkip for the next query; it only keeps growing across consecutive LOAD
     * calls.
     */
    public int skipDataCount = 0;
    /**
     * Set by any call other than BEGIN_TO_LOADING and cleared only after a non-empty result, so it
     * forces a query even when mediaList already holds rows.
     */
    private boolean isUpdateList = false;
    private MLApplication mlApplication;

    private LinearLayout linBlank;//空白提示
    @ViewInject(R.id.tvBlankBg)
    private static TextView tvBlankBg;
    @ViewInject(R.id.tvBlank)
    private static TextView tvBlankNoLove;
    private MyColorSwipeRefreshLayout swipeRefreshLayout;

    final int RIGHT = 0;
    final int LEFT = 1;

    /**
     * 创建视图
     * @param inflater 操作view的layout
     * @param container 父view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_found, null);

        // The cast assumes the application context is the app's MLApplication instance.
        mlApplication = (MLApplication) getActivity().getApplication().getApplicationContext();
        ViewUtils.inject(this, rootView);   // view注入
        return rootView;
    }

    /**
     * 当与fragment关联的Activity创建完成后调用这个方法。
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dropDownListView = (AutoAdjustHeightListView) getView().findViewById(R.id.content_view);
        linBlank = (LinearLayout) getView().findViewById(R.id.linBlank);

        mediaAdapter = new MediaAdapter(getActivity(), mediaList);
        dropDownListView.setAdapter(mediaAdapter);
        mediaAdapter.notifyDataSetChanged();
        dropDownListView.setOnItemClickListener(FoundLessonFragment.this);

        swipeRefreshLayout = (MyColorSwipeRefreshLayout) getView().findViewById(R.id.swl);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFoundList(REFRESH);
            }
        });

        // The first global layout is the earliest point where the view is laid out, so the
        // listener removes itself there and starts the single initial load with the spinner
        // showing.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //当布局的状态或者控件的可见性发生改变回调的接口
                //回调多次，只需要第一次
                if(getView() != null){

                    if(getView().getViewTreeObserver() != null) {
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        swipeRefreshLayout.setRefreshing(true);
                        getFoundList(BEGIN_TO_LOADING);
                    }

                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These fields are static, so clearing them stops them from holding the old view hierarchy
        // once this view is gone.
        dropDownListView = null;
        mediaAdapter = null;
        tvBlankBg = null;
        tvBlankNoLove = null;
    }

    /**
     * 在线状态查询发现动态
     */
    private void getFoundList(final int what) {
        if(what != BEGIN_TO_LOADING){
            isUpdateList = true;
        }

        // Queries only when the shared list is empty or an update was requested; a
        // BEGIN_TO_LOADING call with rows cached takes the else branch, which only hides the hint
        // and stops the spinner.
        if(!(mediaList != null && mediaList.size() > 0) || isUpdateList ){

            AVQuery<Media> query = new AVQuery<>("Media");

            // Only LOAD keeps the MORE_DATA_MAX_COUNT step. Example: skip 0,
            // then LOAD gives skip 20 (items 20..39), then LOAD again gives skip 40. REFRESH or
            // the first load resets skip to 0.
            skipDataCount = skipDataCount + MORE_DATA_MAX_COUNT;
            if(what != LOAD){
                skipDataCount = 0;
            }
            linBlank.setVisibility(View.GONE);
            query.setSkip(skipDataCount);
            query.limit(MORE_DATA_MAX_COUNT);
            // Includes pull the linked article, lesson and owner objects into each result, which
            // onItemClick reads without a further fetch.
            query.include(Media.ATTICLE);
            query.include(Media.LESSON);
            query.include(Media.BELONG_TO_USER);
            query.orderByDescending(Media.PUBLISHTIME);
            query.whereEqualTo(Media.STATUS, 1);

            query.findInBackground(new FindCallback<Media>() {
                @Override
                public void done(List<Media> medias, AVException e) {
                    // The query is asynchronous; if the view was destroyed meanwhile, touching
                    // swipeRefreshLayout or linBlank would act on a dead layout, so the result is
                    // dropped.
                    if (getView() == null) {
                        return;
                    }
                    swipeRefreshLayout.setRefreshing(false);

                    if (e == null) {

                        if (medias.size() != 0) {
                            switch (what){
                                case BEGIN_TO_LOADING:
                                    // Replacing the list discards rows that earlier LOAD calls
                                    // appended, so a refresh goes back to the first 20 items.
                                    mediaList = medias;
                                    break;
                                case REFRESH:
                                    mediaList = medias;
                                    break;
                                case LOAD:
                                    for (Media tempMedia : medias) {
                                        // Appends only rows that are non-null and not already
                                        // present by equals, so pages that overlap after new items
                                        // are published add no duplicates.
                                        if ((!mediaList.contains(tempMedia) && tempMedia != null)) {
                                            mediaList.add(tempMedia);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if(medias.size() < MORE_DATA_MAX_COUNT){
                            }
                            linBlank.setVisibility(View.GONE);
                            //更新数据
                            mediaAdapter.setDatas(mediaList);
                            mediaAdapter.notifyDataSetChanged();
                            // Clearing the flag lets a later BEGIN_TO_LOADING reuse the cached
                            // list; after an empty or failed result it stays set, so the next call
                            // queries again.
                            isUpdateList = false;
                        } else if (medias.size() == 0) {
                            // An empty first load or refresh shows the "nothing found" hint but
                            // leaves mediaList and the adapter as they were; an empty LOAD changes
                            // nothing visible.
                            if(what != LOAD){
                                tvBlankBg.setBackgroundResource(R.drawable.no_follower);
                                tvBlankNoLove.setText(getResources().getString(R.string.blank_no_found));
                                linBlank.setVisibility(View.VISIBLE);
                            }
                            switch (what){
                                case BEGIN_TO_LOADING:
                                    break;
                                case REFRESH:
                                    break;
                                case LOAD:
                                    break;
                                default:break;
                            }
                        }

                    } else {
                        // Only the first load shows the network error hint; a failed refresh or
                        // LOAD just stops the spinner and keeps the current rows.
                        if(what == BEGIN_TO_LOADING){
                            linBlank.setVisibility(View.VISIBLE);
                            tvBlankBg.setBackgroundResource(R.drawable.network_error);
                            tvBlankNoLove.setText("亲爱的，网络好像有点问题哦");
                            linBlank.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The listener is removed before retrying, so repeated taps do
                                    // not start several queries at once; a failed retry installs
                                    // it again.
                                    linBlank.setOnClickListener(null);
                                    swipeRefreshLayout.setRefreshing(true);
                                    getFoundList(BEGIN_TO_LOADING);
                                }
                            });
                        }
                    }
                }
            });
        }else {
            linBlank.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }

    }
    /**
     * 列表点击
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter count guards against taps arriving while the list is still empty.
        if (position >= 0 && mediaAdapter.getCount() > 0) {
            media = mediaAdapter.getItem(position);

            // Type 0 opens the article in TopicArticle with its address, id, title and counters as
            // extras; type 1 opens LessonActivity; any other type only shows an error toast.
            if (media.getType() == 0) {
                Intent intent = new Intent(getActivity(), TopicArticle.class);
                intent.putExtra("url",media.getArticle().getAddress().toString());
                intent.putExtra("articleId", media.getArticle().getObjectId());
                intent.putExtra("title",media.getArticle().getTitle());
                intent.putExtra("likeCount",media.getArticle().getLikeCount());
                intent.putExtra("shareCount",media.getArticle().getShareCount());
                intent.putExtra("commentCount",media.getArticle().getCommentCount());
                getActivity().startActivity(intent);
            } else if(media.getType() == 1){
                MsgSendLesson msgMissionLesson = new MsgSendLesson(102);
                msgMissionLesson.setLessonId(media.getLesson().getObjectId());
                // Posted sticky, so LessonActivity still receives the lesson id if it subscribes
                // after it starts, since the event is posted before the activity is launched.
                EventBus.getDefault().postSticky(msgMissionLesson);
                Intent intent = new Intent(getActivity(), LessonActivity.class);
                getActivity().startActivity(intent);
            }else {
                ToolKits.toast(getActivity(), "内容出错了");
            }
        }
    }

}
