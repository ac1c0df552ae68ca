/*
 * Shows an admin detail screen for one lesson inside a mission. It reads the lesson and the
 * mission passed in as Parcelable extras, then fills in the title, join type, point rewards and
 * exam figures. It also asks the backend for a sign-in count and for progress counts. The progress
 * counts arrive through three chained callbacks, and their results feed both the status labels and
 * a three-slice pie chart. Taps on the linked rows open user lists, the exam screen, the lesson or
 * the learning plan, handing over ids as extras or as sticky EventBus messages.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.bravofen.R;
import com.bravofen.custom.PieChartView;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgExamManage;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.service.AdminService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers itself as the click listener for six views in initView and routes every tap by view id
 * in onClick.
 */
public class LessonManageDetaileActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout layoutGoPlan;
    private LinearLayout layoutData;
    private TextView tvFinish;
    private TextView tvGoing;
    private TextView tvNosign;
    private PieChartView pieChartView;
    private RelativeLayout layoutGoExmIfo;
    private LinearLayout layoutExam;
    private RelativeLayout LayoutExamAverage;
    private TextView tvExamAverage;
    private TextView tvExamPassRisk;
    private RelativeLayout layoutExamPass;
    private TextView tvExamPassCount;
    private TextView tvGoNoExam;
    private RelativeLayout layoutGoSignInfo;
    private RelativeLayout layoutGoLesson;
    private TextView tvTag2;
    private RelativeLayout layoutSignCount;
    private TextView tvSignCount;
    private TextView tvGoNoSign;
    private TextView tvPoint;
    private TextView tvType;
    private TextView tvTitle;
    private RelativeLayout layoutExamInfo;

    /**
     * Both entities come from the launching Intent. setData only fills the screen when
     * missionLesson is non-null, while setPlanData and the click handlers also read mission's
     * object id.
     */
    private MissionLesson missionLesson;
    private Mission mission;

    /**
     * Receives the three pie slices in the order no-sign, going, finished, and is then handed
     * whole to the chart.
     */
    private List<PieChartView.PieceDataHolder> pieceDataHolders = new ArrayList<>();
    //私有化的类变量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_manage_detaile);

        // The order matters: setData writes into the views bound by initView and reads the
        // entities loaded by getIntentData.
        initView();
        getIntentData();
        setData();
    }

    private void initView() {
        layoutGoPlan = (RelativeLayout)findViewById( R.id.layoutGoPlan );
        layoutData = (LinearLayout)findViewById( R.id.layoutData );
        tvFinish = (TextView)findViewById( R.id.tvFinish );
        tvGoing = (TextView)findViewById( R.id.tvGoing );
        tvNosign = (TextView)findViewById( R.id.tvNosign );
        pieChartView = (PieChartView)findViewById( R.id.pieChartView );
        layoutGoExmIfo = (RelativeLayout)findViewById( R.id.layoutGoExmIfo );
        layoutExam = (LinearLayout)findViewById( R.id.layoutExam );
        LayoutExamAverage = (RelativeLayout)findViewById( R.id.LayoutExamAverage );
        tvExamAverage = (TextView)findViewById( R.id.tvExamAverage );
        tvExamPassRisk = (TextView)findViewById( R.id.tvExamPassRisk );
        layoutExamPass = (RelativeLayout)findViewById( R.id.layoutExamPass );
        tvExamPassCount = (TextView)findViewById( R.id.tvExamPassCount );
        tvGoNoExam = (TextView)findViewById( R.id.tvGoNoExam );
        layoutGoSignInfo = (RelativeLayout)findViewById( R.id.layoutGoSignInfo );
        layoutGoLesson = (RelativeLayout)findViewById( R.id.layoutGoLesson );
        tvTag2 = (TextView)findViewById( R.id.tvTag2 );
        layoutSignCount = (RelativeLayout)findViewById( R.id.layoutSignCount );
        tvSignCount = (TextView)findViewById( R.id.tvSignCount );
        tvGoNoSign = (TextView)findViewById( R.id.tvGoNoSign );
        tvPoint = (TextView)findViewById( R.id.tvPoint );
        tvType = (TextView)findViewById( R.id.tvType );
        tvTitle = (TextView)findViewById( R.id.tvTitle );
        layoutExamInfo = (RelativeLayout)findViewById( R.id.layoutExamInfo );

        // Only these six views react to taps; count rows such as layoutSignCount and
        // layoutExamPass are display only.
        tvGoNoSign.setOnClickListener( LessonManageDetaileActivity.this );
        layoutGoExmIfo.setOnClickListener( LessonManageDetaileActivity.this );
        tvGoNoExam.setOnClickListener( LessonManageDetaileActivity.this );
        layoutGoLesson.setOnClickListener( LessonManageDetaileActivity.this );
        layoutGoSignInfo.setOnClickListener( LessonManageDetaileActivity.this );
        layoutGoPlan.setOnClickListener( LessonManageDetaileActivity.this );
    }

    /**
     * 获取Intent中的数据
     */
    private void getIntentData() {
        // These keys must match the ones the launching screen used with putExtra, or both fields
        // stay null.
        missionLesson = getIntent().getParcelableExtra("missionLesson");
        mission = getIntent().getParcelableExtra("mission");
    }

    private void setData() {
        if ( missionLesson != null ) {
            tvTitle.setText( "【课程】" + missionLesson.getLesson().getTitle() );

            // 参与方式
            if ( missionLesson.getJoinType() == 0 ) { // 线上
                tvType.setText( "参加方式： 在线学习" );
            } else {     // 线下
                tvType.setText( "参加方式： 线下学习" );
            }

            // 积分
            tvPoint.setText( "奖励积分： " );
            // Index 0 holds the sign-in reward and index 1 the exam-pass reward; further entries
            // are ignored. For example, ["5", "10"] renders both sentences with the numbers
            // colored, while ["5"] renders only the sign-in part.
            List<String> points = missionLesson.getPoints();

            String pointMsg = "";

            if ( points != null && points.size() > 0 ) {
                pointMsg += String.format("签到 <font color=\"#ff8c79\">%s</font> 积分", points.get( 0 ) );

                if ( points.size() >= 2 ) {
                    pointMsg += String.format("   考试通过 <font color=\"#ff8c79\">%s</font> 积分", points.get( 1 ) );
                }

                // Html.fromHtml is needed so the font color tags render as colored text instead of
                // literal markup. Using append keeps the "奖励积分：" prefix set just above.
                tvPoint.append( Html.fromHtml( pointMsg ));
            } else {
                tvPoint.append( "本课程暂无积分奖励" );
            }

            // 获取签到人数
            AVQuery<MissionLessonSign> signAVQuery = new AVQuery<>( "MissionLessonSign" );
            signAVQuery.whereEqualTo( "belongToMissionLesson", missionLesson );
            signAVQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, AVException e) {
                    if ( e == null ) {
                        tvSignCount.setText( "" + i );
                    }
                }
            });

            tvExamPassCount.setText( "" + missionLesson.getPassedNum() );

            // With no exam takers, the rate and average would divide by zero, so fixed zero values
            // are shown instead.
            if ( missionLesson.getExamJoinNum() == 0 ) {
                tvExamPassRisk.setText( "0%" );
                tvExamAverage.setText( "0" );
            } else {
                // The rate is truncated, not rounded. For example, 7 passed out of 9 takers gives
                // 77.78, which the int cast turns into "77%".
                tvExamPassRisk.setText( (int)(missionLesson.getPassedNum() * 100.0 / missionLesson.getExamJoinNum()) + "%" );
                tvExamAverage.setText( "" + missionLesson.getTotalScore() / missionLesson.getExamJoinNum() );
            }

            // Runs only when missionLesson is non-null, because the progress queries need its
            // object id as well as the mission's.
            setPlanData();
        }
    }

    /**
     * Fetches the total number of users who joined the mission, then the finished count for this
     * lesson, then the in-progress count. The calls are nested so each callback already holds the
     * earlier totals. The no-sign figure is not queried but derived from the three values, and any
     * error ends the chain after logging.
     */
    private void setPlanData() {
        // 获取全部
        AdminService.getAllJoinMissionCount( mission.getObjectId(), new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if ( e != null ) {
                    DebugUtils.printLogE( "getAllJoinMissionCount error" );
                } else {
                    final int count = i;

                    // Stopping when the total is zero or less means the percentage labels below
                    // never divide by zero. In that case the labels and chart keep their layout
                    // defaults.
                    if ( count <= 0 ) {
                        DebugUtils.printLogE( "没有数据" );
                    } else {
                        // 获取完成
                        AdminService.getFinishMissionLessonCount( missionLesson.getObjectId(), new CountCallback() {
                            @Override
                            public void done(int i, AVException e) {
                                if ( e != null ) {
                                    DebugUtils.printLogE( "getFinishMissionLessonCount error" );
                                } else {
                                    // Captured in a final local so the inner callback can use it
                                    // together with count.
                                    final int finishCount = i;
                                    tvFinish.setText( String.format( "已完成(%d/%d)", finishCount, count ) );

                                    // 获取进行
                                    AdminService.getGoingMissionLessonCount( missionLesson.getObjectId(), new CountCallback() {
                                        @Override
                                        public void done(int i, AVException e) {
                                            if ( e != null ) {
                                                DebugUtils.printLogE( "getGoingMissionLessonCount error" );
                                            } else {
                                                final int goingCount = i;
                                                // Users who neither finished nor are in progress are
                                                // counted as not signed in. For example, 10 total, 3
                                                // finished and 4 going gives 3.
                                                int noSignCOunt = count - finishCount - goingCount;

                                                // 设置数值
                                                tvGoing.setText( String.format( "进行中(%d/%d)", goingCount, count ) );
                                                // Each label shows a part over the mission total,
                                                // e.g. "未签到(3/10)".
                                                tvNosign.setText( String.format( "未签到(%d/%d)", noSignCOunt, count ) );

                                                // 未签到数据
                                                PieChartView.PieceDataHolder noSignPieceDataHolder = new PieChartView.PieceDataHolder(
                                                        noSignCOunt,
                                                        getResources().getColor( R.color.colorRed ),
                                                        (int)(noSignCOunt * 100.0f / count + 0.5) + "%"
                                                );

                                                // 进行中数据
                                                PieChartView.PieceDataHolder goingPieceDataHolder = new PieChartView.PieceDataHolder(
                                                        goingCount,
                                                        getResources().getColor( R.color.colorAccent ),
                                                        (int)(goingCount * 100.0f / count + 0.5) + "%"
                                                );

                                                // 已完成数据
                                                PieChartView.PieceDataHolder finishPieceDataHolder = new PieChartView.PieceDataHolder(
                                                        finishCount,
                                                        getResources().getColor( R.color.colorGreen ),
                                                        (int)(finishCount * 100.0f / count + 0.5) + "%"
                                                );

                                                // Each slice carries its raw count, a color and a
                                                // label rounded to the nearest percent by adding 0.5
                                                // before the int cast. For example, 1 of 3 gives
                                                // 33.83, shown as 33%, and 2 of 3 gives 67.17, shown
                                                // as 67%, so the labels need not sum to 100.
                                                pieceDataHolders.add(noSignPieceDataHolder);
                                                pieceDataHolders.add(goingPieceDataHolder);
                                                pieceDataHolders.add(finishPieceDataHolder);

                                                // The text size and marker length are set after the
                                                // data is handed over.
                                                pieChartView.setData(pieceDataHolders);

                                                // 设置饼图属性
                                                pieChartView.setTextSize( 12.0f );
                                                pieChartView.setMarkerLineLength( ToolKits.dip2px( LessonManageDetaileActivity.this, 10.0f ));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });

        AdminService.getGoingMissionLessonCount( missionLesson.getObjectId(), new CountCallback() {
            @Override
            public void done(int i, AVException e) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Built up front, but only the three user-list branches use it. Each adds a type constant
        // and the lesson id before starting MissionManageUserListActivity.
        Intent goUserInetnt = new Intent( LessonManageDetaileActivity.this, MissionManageUserListActivity.class);

        switch (v.getId()) {
            case R.id.layoutGoLesson: {
                // 进入课程页面
                startActivity( new Intent( LessonManageDetaileActivity.this, LessonActivity.class) );

                // 发送课程数据
                MsgSendLesson msgMissionLesson = new MsgSendLesson( 102 );
                msgMissionLesson.setLessonId( missionLesson.getLesson().getObjectId() );
                msgMissionLesson.setPlay(true);
                msgMissionLesson.setExpired(true);
                EventBus.getDefault().postSticky( msgMissionLesson );
            }
            break;

            case R.id.tvGoNoSign: {
                // Only the no-sign list also passes the mission id next to the lesson id.
                goUserInetnt.putExtra("missionId", mission.getObjectId() );
                goUserInetnt.putExtra("missionLessonId", missionLesson.getObjectId() );
                goUserInetnt.putExtra("type", MissionManageUserListActivity.TYPE_NO_SING_USERS );
                startActivity( goUserInetnt );
            }
            break;

            case R.id.layoutGoSignInfo: {
                // Lists the users who signed in to this lesson, identified by the lesson id alone.
                goUserInetnt.putExtra("type", MissionManageUserListActivity.TYPE_SING_USERS );
                goUserInetnt.putExtra("missionLessonId", missionLesson.getObjectId() );
                startActivity( goUserInetnt );
            }
            break;

            case R.id.tvGoNoExam: {
                // Lists the users with no exam record for this lesson, again keyed by the lesson
                // id alone.
                goUserInetnt.putExtra("type", MissionManageUserListActivity.TYPE_NO_EXAM_USERS );
                goUserInetnt.putExtra("missionLessonId", missionLesson.getObjectId() );
                startActivity( goUserInetnt );
            }
            break;

            case R.id.layoutGoExmIfo: {
                Intent examIntent = new Intent( LessonManageDetaileActivity.this, ExamInfoManageActivity.class);
                startActivity( examIntent );

                // 发送课程实体
                MsgExamManage msgExamManage = new MsgExamManage( 291 );
                msgExamManage.setMissionLesson(missionLesson);
                EventBus.getDefault().postSticky( msgExamManage );
            }
            break;

            case R.id.layoutGoPlan: {
                // The learning plan receives both ids as plain extras, with no EventBus message.
                Intent learnPlanInetnt = new Intent( LessonManageDetaileActivity.this, LearnPlanActivity.class);
                learnPlanInetnt.putExtra( "missionId", mission.getObjectId() );
                learnPlanInetnt.putExtra( "missionLessonId", missionLesson.getObjectId() );

                startActivity( learnPlanInetnt );
            }
            break;

            default:
                break;
        }
    }
}
