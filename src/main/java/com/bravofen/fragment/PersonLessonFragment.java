/*
 * Turns four entry rows of the hosting activity into links to one course-folder screen.
 * onActivityCreated calls initView, which finds the rows through the activity's view tree rather
 * than the fragment's own root view and makes this fragment their click listener. onClick then
 * builds one Intent for CourseFolderActivity, tags it with an integer type from 2 to 5 and a
 * matching title, and starts it. The item-click handler and the other lifecycle overrides add no
 * behaviour of their own.
 */
package com.bravofen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.bravofen.R;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Lesson;
import com.bravofen.model.UserFolder;
import com.bravofen.ui.CourseFolderActivity;

import java.util.ArrayList;
import java.util.List;

public class PersonLessonFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {


    private ListView listviewPersonLesson;
    public static HeaderLayout rvHeader;
    public static Activity activity;
    public static LoadingDailog mLoadingDialog;

    public static List<Lesson> lessonList = new ArrayList<Lesson>();
    private boolean isBordCase = false;
    private static boolean isEditModle = false;

    public static List<UserFolder> userFolderList = new ArrayList<UserFolder>();
    public static UserFolder userFolder;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_person_lesson, null);
        // Binds any xUtils-annotated members of this fragment against rootView, so it has to run
        // before the view is returned.
        ViewUtils.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs here because by now the activity's layout is set, so the activity's
        // findViewById can reach the four rows.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        // Each lookup goes through getActivity(), so these ids must exist in the activity's view
        // tree; if one is missing, findViewById returns null and this call throws
        // NullPointerException.
        getActivity().findViewById(R.id.layoutJoin).setOnClickListener(this);
        getActivity().findViewById(R.id.layoutCollect).setOnClickListener(this);
        getActivity().findViewById(R.id.layoutAuthorzation).setOnClickListener(this);
        getActivity().findViewById(R.id.layoutUpload).setOnClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        // The Intent is built before the switch, so a click from any other id falls to default and
        // still starts CourseFolderActivity, just without type or title extras.
        Intent intent = new Intent(getActivity(), CourseFolderActivity.class);
        switch (v.getId()) {

            case R.id.layoutJoin:
                // Join, collect, authorization and upload map to types 2, 3, 4 and 5, each sent
                // with its own title under the keys "type" and "title".
                intent.putExtra("type", 2);
                intent.putExtra("title", "我参加的课程");
                break;
            case R.id.layoutCollect:
                intent.putExtra("type", 3);
                intent.putExtra("title", "我收藏的课程");
                break;
            case R.id.layoutAuthorzation:
                intent.putExtra("type", 4);
                intent.putExtra("title", "别人授权课程");
                break;
            case R.id.layoutUpload:
                intent.putExtra("type", 5);
                intent.putExtra("title", "我发布的课程");
                break;
            default:
                break;
        }
        getActivity().startActivity(intent);
    }
}
