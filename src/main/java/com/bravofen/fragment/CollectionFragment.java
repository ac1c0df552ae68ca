/*
 * Lists the lessons the user has liked. Liked lesson ids from MLContext become Lesson pointers,
 * which are used to query LessonLike records from AVOS Cloud; the lessons on those records then
 * fill the adapter. The static lessonList backs the adapter and is emptied on each rebuild and on
 * destroy. A receiver registered in onStart rebuilds the whole view when the like-refresh action
 * arrives, and onDestroy unregisters it.
 */
package com.bravofen.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.bravofen.R;
import com.bravofen.adapter.LessonAdapter;
import com.bravofen.base.MLContext;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Lesson;
import com.bravofen.model.LessonLike;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

public class CollectionFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ListView listCollection;

	private LoadingDailog loadingDailog;

	/**
	 * Static, so every instance of this fragment shares the one list first handed to the adapter.
	 */
	public static List<Lesson> lessonList = new ArrayList<Lesson>();

	private LessonAdapter lessonAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_collection, null);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	private void initView() {
		loadingDailog = ToolKits.createLoadingDialog(getActivity(), "请稍等");

		// The list is found through the activity rather than the inflated view, so the view must
		// already be attached; that is why initView runs from onActivityCreated.
		listCollection = (ListView) getActivity().findViewById(
				R.id.listCollection);

		// Cleared first because initView runs again on each refresh broadcast, and items would
		// otherwise pile up.
		lessonList.clear();
		lessonAdapter = new LessonAdapter(getActivity(), lessonList);
		listCollection.setAdapter(lessonAdapter);

		List<String> likeId = MLContext.getLike("like_type_lesson");
		// With no liked ids, no query is sent and the list stays empty.
		if (null != likeId && likeId.size() > 0) {
			List<Lesson> likeLessons = new ArrayList<Lesson>();

			for (int j = 0; j < likeId.size(); j++) {
				Lesson lesson = new Lesson();
				// Only the object id is set, which is enough for the whereContainedIn match on the
				// lesson pointer field.
				lesson.setObjectId(likeId.get(j));

				likeLessons.add(lesson);
			}

			loadingDailog.show();
			AVQuery<LessonLike> query = new AVQuery<LessonLike>("LessonLike");
			query.whereContainedIn("lesson", likeLessons);
			query.orderByDescending("createdAt");
			// The include calls return the related objects with the same response, so getLesson
			// gives a fully loaded lesson.
			query.include(LessonLike.BELONG_TO_USER);
			query.include(LessonLike.LESSON);
			query.include(LessonLike.USER);

			query.findInBackground(new FindCallback<LessonLike>() {
				@Override
				public void done(List<LessonLike> list, AVException e) {
					loadingDailog.dismiss();
					if (null == e) {
						if (list.size() > 0) {
							// This local list shadows the static field; the adapter receives it
							// through setDatas.
							List<Lesson> lessonList = new ArrayList<Lesson>();

							for (int i = 0; i < list.size(); i++) {
								Lesson onelesson = new Lesson();
								onelesson = list.get(i).getLesson();
								// Skips a lesson that is already in the list, as judged by
								// Lesson.equals, so a lesson with several like records is shown
								// once.
								if (null == lessonList
										|| !lessonList.contains(onelesson)) {
									// The owner is copied from the like record onto the lesson
									// before it is shown.
									onelesson.setBelongToUser(list.get(i)
											.getBelongToUser());
									lessonList.add(onelesson);
								}
							}
							lessonAdapter.setDatas(lessonList);
							lessonAdapter.notifyDataSetChanged();
						}
					} else
						ToolKits.toast(getActivity(), "网络错误");
				}
			});
		}

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_like_lesson_refresh")) {
				// Rebuilding re-creates the adapter and re-runs the query, so the list reflects
				// the current likes.
				initView();
				lessonAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_like_lesson_refresh");
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		lessonList.clear();
		getActivity().unregisterReceiver(receiver);
	}

}
