/*
 * Static helpers for exams on the cloud backend. They fetch an exam's subjects, find the exams of
 * a lesson, find the current user's records, and save answers either as AVObject records or
 * through JSON posts to the exam HTTP API. Every query and save runs in the background and reports
 * to the caller's listener from its callback, so no result is returned directly. Answers are
 * letters, which string2Int and int2String convert to and from zero-based option indices.
 */
package com.bravofen.service;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.google.gson.reflect.TypeToken;
import com.bravofen.base.MLApplication;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Exam;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.Lesson;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.Subject;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.GsonUtil;
import com.bravofen.util.StringUtils;
import com.bravofen.util.VolleyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamService {

    /**
     * Subjects come back sorted by their sequence field with their imgs pointer included; an error
     * or a null list both go to onFail.
     */
    public static void getSubjectList(final Exam exam, final ExamListener listener) {
        AVQuery<Subject> subjectAVQuery = new AVQuery<>("Subject");
        subjectAVQuery.whereEqualTo("belongToExam", exam);
        subjectAVQuery.orderByAscending("sequence");
        subjectAVQuery.include("imgs");
        subjectAVQuery.findInBackground(new FindCallback<Subject>() {
            @Override
            public void done(List<Subject> subjects, AVException e) {
                if (e == null && subjects != null) {
                    listener.onSucceed(subjects);
                } else {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * Only the exception is checked, so a lesson with no exams still reaches onSucceed with
     * whatever list the query returned.
     */
    public static void checkExam(String lessonId, final ExamListener listener) {
        Lesson lesson = new Lesson();
        lesson.setObjectId(lessonId);
        AVQuery<Exam> examAVQuery = new AVQuery<>("Exam");
        examAVQuery.whereEqualTo("belongToLesson", lesson);
        examAVQuery.findInBackground(new FindCallback<Exam>() {
            @Override
            public void done(List<Exam> result, AVException e) {
                if (e == null) {
                    listener.onSucceed(result);
                } else {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * Records are limited to the current user and the given exams, and also to the mission lesson
     * when its id is non-empty. An empty result is treated as failure, so callers get onFail both
     * on errors and when nothing has been recorded.
     */
    public static void checkExamRecord(List<Exam> exams, String missionLessonId, final ExamListener listener) {
        AVQuery<ExamRecord> examRecordAVQuery = new AVQuery<ExamRecord>("ExamRecord");
        examRecordAVQuery.whereEqualTo("belongToUser", UserService.getCurrentUser());
        examRecordAVQuery.whereContainedIn("belongToExam", exams);
        examRecordAVQuery.include("belongToExam");
        if (!StringUtils.isEmpty(missionLessonId)) {
            MissionLesson missionLesson = new MissionLesson();
            missionLesson.setObjectId(missionLessonId);
            examRecordAVQuery.whereEqualTo("belongToMissionLesson", missionLesson);
        }
        examRecordAVQuery.findInBackground(new FindCallback<ExamRecord>() {
            @Override
            public void done(List<ExamRecord> result, AVException e) {
                if (e == null && result != null && result.size() > 0) {
                    listener.onSucceed(result);
                } else {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * Saves the answers with no score and no right or wrong lists, unlike commitExam; the saved
     * record is passed to onSucceed only after the save succeeds.
     */
    public static void commitWenjuan(final Exam exam, final List<String> answer, final ExamListener listener) {
        final ExamRecord examRecord = new ExamRecord();
        examRecord.setBelongToUser(UserService.getCurrentUser());
        examRecord.setBelongToExam(exam);
        examRecord.setAnswer(answer);
        examRecord.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    listener.onSucceed(examRecord);
                } else {
                    listener.onFail();
                }
            }
        });

    }

    /**
     * The params map is turned into a JSON string with Gson and parsed back into a JSONObject for
     * the JSON post. The server reply is only logged, and a JSONException skips the request
     * entirely.
     */
    public static void updateSubject(String subjectId, List<Integer> answer) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("subjectId", subjectId);
        params.put("answer", answer);
        params.put("token", MLApplication.token);
        params.put("apiUserId", UserService.getCurrentUserId());
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(GsonUtil.getGsonObject().toJson(params,
                    new TypeToken<HashMap<String, Object>>() {
                    }.getType()));
            DebugUtils.printLogE(jsonObject.toString() + "问卷内容");
            VolleyUtil.getInstance().doJsonPost("http://www.exam-service.example/api/exam/updateCount", null, jsonObject, new JsonCallBack() {
                @Override
                public void success(JSONObject response) {
                    DebugUtils.printLogE("问卷更新成功");
                }

                @Override
                public void error(WebDataException e) {
                    DebugUtils.printLogE("问卷更新失败  " + e.getMessage());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * The answer list must hold at least as many entries as there are subjects, matched by index.
     * Question numbers in rightNums and wrongNums are 1-based: with three subjects where answers 0
     * and 2 match, rightNums is [1, 3], wrongNums is [2], and the score is the sum of the scores
     * of subjects 0 and 2. Grading is done locally before the record is saved.
     */
    public static void commitExam(final Exam exam, List<String> answer, List<Subject> subjects, String missionLessonId, final ExamListener listener) {
        final ExamRecord examRecord = new ExamRecord();
        examRecord.setBelongToExam(exam);
        examRecord.setBelongToUser(UserService.getCurrentUser());
        examRecord.setAnswer(answer);
        int score = 0;
        ArrayList<Integer> rightNums = new ArrayList<>();
        ArrayList<Integer> wrongNums = new ArrayList<>();
        for (int i = 0; i < subjects.size(); i++) {
            if (subjects.get(i).getAnswer().equals(answer.get(i))) {
                score += subjects.get(i).getScore();
                rightNums.add(i + 1);
            } else {
                wrongNums.add(i + 1);
            }
        }
        examRecord.setScore(score);
        examRecord.setRightNum(rightNums);
        examRecord.setWrongNum(wrongNums);
        if (!StringUtils.isEmpty(missionLessonId)) {
            examRecord.setBelongToMissionLesson(missionLessonId);
        }
        examRecord.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    listener.onSucceed(examRecord);
                } else {
                    listener.onFail();
                }
            }
        });

    }

    /**
     * Sends an already graded result as request parameters to the exam record endpoint instead of
     * saving an AVObject. The parsed reply goes to onSucceed and the error text to onFail, and
     * missionLessonId is added only when it is non-empty.
     */
    public static void commitExam(String userId, String examId, int examType, ArrayList<String> answer, int score, ArrayList<Integer> rightNums, ArrayList<Integer> wrongNums, String missionLessonId, final BaseService.ServiceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("examId", examId);
        params.put("examType", examType);
        params.put("score", score);
        params.put("rightNum", rightNums);
        params.put("wrongNum", wrongNums);
        // Copies the answers into a new list of strings before adding them to the parameters.
        ArrayList<String> answers = new ArrayList<>();
        for (String i : answer) {
            answers.add(String.valueOf(i));
        }
        params.put("answer", answers);
        if (!StringUtils.isEmpty(missionLessonId)) {
            params.put("missionLessonId", missionLessonId);
        }
        VolleyUtil.getInstance().addPostRequest("http://www.exam-service.example/api/exam/record", params, new VolleyUtil.RequestListener() {
            @Override
            public void getData(JSONObject object) {
                DebugUtils.printLogE("json   record", object.toString());

                listener.onSucceed(object);
            }

            @Override
            public void error(String msg) {
                DebugUtils.printLogE("json  record", msg);

                listener.onFail(msg);

            }
        });
    }

    /**
     * Each character maps to its character code minus 65, the code of 'A', so "ACB" gives [0, 2,
     * 1]; an empty string gives an empty array.
     */
    public static int[] string2Int(String answer) {
        int[] item = new int[answer.length()];
        for (int i = 0; i < answer.length(); i++) {
            char string = answer.charAt(i);
            int code = (int) string;
            item[i] = code - 65;
        }
        return item;
    }

    /**
     * The inverse of string2Int: 0 gives "A" and 3 gives "D".
     */
    public static String int2String(int i) {
        return String.valueOf((char) (i + 65));
    }

    /**
     * Callback for the asynchronous exam calls; onSucceed receives either a list of query results
     * or a saved record, depending on the call.
     */
    public interface ExamListener {

        void onSucceed(Object result);

        void onFail();
    }

}
