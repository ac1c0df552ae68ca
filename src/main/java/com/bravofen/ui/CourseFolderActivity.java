/*
 * Shows one list of lessons chosen by the launching intent, and lets a company founder regroup
 * lessons between company folders or remove them from the current one. onCreate reads the extras
 * and builds the header and list, then initData picks one server query by userId or type. Each
 * query callback dismisses the loading dialog, puts the results in lessonList and calls showList;
 * some also call showDetailList to fetch full lesson records by id. CourseAdapter rows bind each
 * lesson and route clicks into selection, contribution or opening the lesson. In edit mode rows
 * fill the static selectedLessonList, which the bottom-bar handlers and onActivityResult use to
 * rewrite folders held in CompanyLessonFragment, both on the server and in that fragment's static
 * list.
 */
package com.bravofen.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.BaseListAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.fragment.CompanyLessonFragment;
import com.bravofen.model.Article;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyFolder;
import com.bravofen.model.JoinLesson;
import com.bravofen.model.Lesson;
import com.bravofen.model.LessonLike;
import com.bravofen.model.MLUser;
import com.bravofen.model.Media;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 文件夹
 */
@ContentView(R.layout.activity_course_folder)
public class CourseFolderActivity extends BaseActivity implements
		View.OnClickListener {

	// 选择分组
	private static final int REQUEST_CODE_CHOOSE_FOLDER = 0;
	/**
	 * Header bar whose right button toggles edit mode; initData makes that button visible only for
	 * a company folder (type 0) viewed by the company founder.
	 */
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;

	/**
	 * List bound to CourseAdapter; each row is an item_folder layout.
	 */
	@ViewInject(R.id.listCourse)
	private ListView listCourse;
	/**
	 * Shown in place of the list whenever a load or a removal leaves no lessons.
	 */
	@ViewInject(R.id.layout_null)
	private LinearLayout linNull;// 空布局
	/** 编辑模式底部 **/
	@ViewInject(R.id.relChooseCourseBottom)
	private RelativeLayout relChooseCourseBottom;
	// 本地课程的文件夹数据
	private CourseAdapter folderAdapter;
	/**
	 * 正在编辑模式
	 */
	private boolean isEditModle = false;

	/** 文件夹的课程list **/
	private List<Lesson> lessonList = new ArrayList<Lesson>();

	/**
	 * Scratch list of object ids that showDetailList fills from lessonList and sends as a
	 * containedIn filter; it is cleared at the start of each call.
	 */
	private List<String> lessonIdList = new ArrayList<String>();

	/**
	 * Bottom-bar action that opens FolderChooseActivity so the selected lessons can be copied into
	 * another company folder.
	 */
	@ViewInject(R.id.tvAddToGroup)
	private TextView tvAddToGroup;

	/**
	 * Bottom-bar action that removes the selected lessons from the current folder; changeModle
	 * shows it only when type is 0.
	 */
	@ViewInject(R.id.tvDelete)
	private TextView tvDelete;

	/**
	 * Title from the intent; changeModle puts it back in the header when edit mode ends.
	 */
	String title = "";
	/**
	 * Selects the data source in initData and the row rules in refreshView; it is -1 when the
	 * extra is missing, which picks the company upload list.
	 */
	int type;
	/** 被选择的课程 **/
	public static List<Lesson> selectedLessonList = new ArrayList<Lesson>();
	/**
	 * When non-empty it wins over type, and initData loads that user's published personal lessons.
	 */
	private String userId;
	/** 当前文件夹ID **/
	private String companyFolderId = "";
	/**
	 * Index of this folder in CompanyLessonFragment.companyFolderList; getCompanyFolder and the
	 * delete handler read and write that entry by this index, so it has to match the folder id
	 * passed in the intent. It is -1 when the extra is missing.
	 */
	int position;
	/** 选择的公司ID **/
	private String companyId;
	/**
	 * Created in onCreate and replaced by a fresh dialog each time a contribution is confirmed;
	 * the delete and add-to-folder flows show and dismiss whichever instance is current.
	 */
	private LoadingDailog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: ViewUtils.inject fills the @ViewInject fields that initView
		// dereferences, and getIntentData has to run before initView because the header title
		// comes from the intent. initData then starts the asynchronous load that the loading
		// dialog covers.
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mLoadingDialog = com.bravofen.util.ToolKits
				.createLoadingDialog(this, "请稍等");
		getIntentData();
		initView();
		initData();
	}

	private void getIntentData() {
		// Any extra may be absent: the string extras then come back null, and the two int extras
		// fall back to -1.
		userId = this.getIntent().getStringExtra("userId");
		type = this.getIntent().getIntExtra("type", -1);
		title = this.getIntent().getStringExtra("title");
		position = this.getIntent().getIntExtra("position", -1);
		// The folder id is stored under the simple class name of CompanyFolder, so the sender has
		// to use that same key.
		companyFolderId = this.getIntent().getStringExtra(
				CompanyFolder.class.getSimpleName());
		companyId = this.getIntent().getStringExtra("companyId");
	}

	private void initView() {
		linNull.setVisibility(View.GONE);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("选择");
		header.setMiddleText(title);
		// 返回
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

			@Override
			public void onClick() {
				finish();
			}
		});
		// 点击监听事件
		header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {

			@Override
			public void onClick() {
				// Flips the mode; changeModle then redraws the header, the bottom bar and every
				// row.
				if (isEditModle) {
					isEditModle = false;
				} else {
					isEditModle = true;
				}
				changeModle();
			}
		});
		// Both bottom actions go to this activity's own onClick, which switches on the view id.
		tvAddToGroup.setOnClickListener(this);
		tvDelete.setOnClickListener(this);
		relChooseCourseBottom.setVisibility(View.GONE);

		// The adapter starts with the same list object as lessonList; several loaders later assign
		// a new list to lessonList, so showList re-points the adapter with setDatas.
		folderAdapter = new CourseAdapter(this, lessonList);
		listCourse.setAdapter(folderAdapter);
	}

	private void initData() {
		// The dialog is shown before branching; each query callback calls cancelLoading as soon as
		// it returns, whether the query succeeded or not.
		showLoadingDialog();
		// A user id takes precedence over type, so a profile view ignores any type extra.
		if (!StringUtils.isEmpty(userId)) {
			getUserLesson();
			header.setRightContentShow(View.GONE);
		} else {
			switch (type) {
			case -1:
				// 上传
				getUploadFolder();
				header.setRightContentShow(View.GONE);
				break;
			case -2:
				getJoinFolder();
				header.setRightContentShow(View.GONE);
				break;
			case -3:
				// 有权内容
				header.setRightContentShow(View.GONE);
				getAuthoritionFolder();
				break;
			case -4:
				// 公开课
				header.setRightContentShow(View.GONE);
				getOpenFolder();
				break;
			// 公司创建的课程
			case -5:
				header.setRightContentShow(View.GONE);
				getCompanyCreatedLesson();
				break;
			case 0:
				// 公司的文件夹
				getCompanyFolder();
				// The selection button is shown only when the current user founded the cached
				// company, so only the founder can enter edit mode on this screen.
				if (MLCache
						.getMyCompany()
						.getFounder()
						.getObjectId()
						.equals(com.bravofen.service.UserService
								.getCurrentUserId())) {
					header.setRightContentShow(View.VISIBLE);
				} else {
					header.setRightContentShow(View.GONE);
				}

				break;
			case 2:
				// 个人参与的课程
				getPersionJoinFolder();
				header.setRightContentShow(View.GONE);
				break;
			case 3:
				// 个人收藏的课程
				getPersionCollectFolder();
				header.setRightContentShow(View.GONE);
				break;
			case 4:
				// 个人有权职能的课程
				getPersionAuthoritionFolder();
				header.setRightContentShow(View.GONE);
				break;
			case 5:
				// 个人公开的课程
				getMyOpenLesson();
				header.setRightContentShow(View.GONE);
				break;
			case 6:
				// 我创建的课程
				getMyCreatedLesson();
				header.setRightContentShow(View.GONE);
				break;
			case 7:
				// 选择的公司的公开课
				getCompanyOpenLesson();
				header.setRightContentShow(View.GONE);
				// Replaces the intent's title in the header only; the title field keeps the intent
				// value.
				header.setMiddleText("企业公开课");
				break;

			}
		}

	}

	/**
	 * 获取企业公开课
	 */
	private void getCompanyOpenLesson() {
		// Queries published (status 1) lessons of the company given by the companyId extra, with
		// their uploaders included. A Company with only its object id set serves as the pointer
		// value for the equality filter.
		AVQuery<Lesson> lessonQuery = new AVQuery<Lesson>("Lesson");
		Company company = new Company();
		company.setObjectId(companyId);
		lessonQuery.whereEqualTo(Lesson.BELONG_TO_COMPANY, company);
		lessonQuery.include(Lesson.BELONG_TO_USER);
		lessonQuery.whereEqualTo(Lesson.STATUS, 1);
		lessonQuery.findInBackground(new FindCallback<Lesson>() {

			@Override
			public void done(List<Lesson> lessons, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (lessons.size() > 0) {
						// Unlike most loaders, this one refills the existing list in place instead
						// of assigning a new one.
						lessonList.clear();
						lessonList.addAll(lessons);
						showList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}
				} else {
					ToolKits.toast(com.bravofen.ui.CourseFolderActivity.this,
							"网络错误");
				}
			}
		});
	}

	/**
	 * 获取公司所有的课程
	 */
	private void getCompanyCreatedLesson() {
		// Lists every lesson of the cached company whatever its status, with uploader and
		// assistants included; nothing is queried when no company is cached.
		if (MLCache.getMyCompany() != null) {
			Company company = new Company();
			company.setObjectId(MLCache.getMyCompany().getObjectId());
			AVQuery<Lesson> query = new AVQuery<Lesson>("Lesson");
			MLUser user = new MLUser();
			user.setObjectId(com.bravofen.service.UserService
					.getCurrentUserId());
			query.whereEqualTo(Lesson.BELONG_TO_COMPANY, company);
			query.include(Lesson.BELONG_TO_USER);
			query.include(Lesson.ASSISTANT);
			query.findInBackground(new FindCallback<Lesson>() {

				@Override
				public void done(List<Lesson> lessons, AVException arg1) {
					cancelLoading();
					if (arg1 == null) {
						if (lessons.size() > 0) {
							lessonList = lessons;
							showList();
						} else {
							linNull.setVisibility(View.VISIBLE);
						}
					} else {
						ToolKits.toast(
								com.bravofen.ui.CourseFolderActivity.this, "网络错误");
					}
				}
			});
		}
	}

	private void showList() {

		// setDatas comes first because callers often assign a new list to lessonList instead of
		// refilling the old one. The empty layout then follows the list size, so a null or empty
		// list shows it.
		folderAdapter.setDatas(lessonList);
		folderAdapter.notifyDataSetChanged();
		if (lessonList == null || lessonList.size() == 0) {
			linNull.setVisibility(View.VISIBLE);
		} else {
			linNull.setVisibility(View.GONE);
		}
	}

	/**
	 * 拿到课程更详细的信息，因为有些可能删除，所以提示
	 */
	private void showDetailList() {
		// JoinLesson results carry lesson pointers without their fields, and a linked lesson may
		// have been deleted since; this re-queries Lesson by id with uploader, company and
		// assistants included. Deleted lessons do not come back, so the second showList lists only
		// lessons that still exist. Null entries and lessons without an id are left out of the id
		// list.
		lessonIdList.clear();
		if (lessonList == null || lessonList.size() == 0) {
			linNull.setVisibility(View.VISIBLE);
		} else {
			linNull.setVisibility(View.GONE);
			for (Lesson item : lessonList) {
				if (item != null && item.getObjectId() != null) {
					String strId = item.getObjectId();
					lessonIdList.add(strId);
				}
			}
			AVQuery<Lesson> query = new AVQuery<Lesson>("Lesson");
			query.whereContainedIn("objectId", lessonIdList);
			query.include(Lesson.BELONG_TO_USER);
			query.include(Lesson.BELONG_TO_COMPANY);
			query.include(Lesson.ASSISTANT);
			query.findInBackground(new FindCallback<Lesson>() {

				@Override
				public void done(List<Lesson> arg0, AVException arg1) {
					cancelLoading();
					if (arg1 == null) {
						// When none of the ids exist any more, the empty layout is shown.
						if (arg0.size() > 0) {
							lessonList = arg0;
							showList();
						} else {
							linNull.setVisibility(View.VISIBLE);
						}

					} else {
						ToolKits.toast(
								com.bravofen.ui.CourseFolderActivity.this,
								"网络错误，请重试");
					}
				}
			});
		}
	}

	/**
	 * 获取个人参加的课程
	 */
	private void getPersionJoinFolder() {
		// Joined lessons of the current user, read from JoinLesson rows with type 0. The lesson
		// pointer is not included in the query, so the list is shown once with the bare pointers
		// and again after showDetailList fetches the full lessons.
		AVQuery<JoinLesson> query = new AVQuery<JoinLesson>("JoinLesson");
		query.whereEqualTo("type", 0);
		MLUser user = new MLUser();
		user.setObjectId(com.bravofen.service.UserService
				.getCurrentUserId());
		query.whereEqualTo("user", user);
		query.findInBackground(new FindCallback<JoinLesson>() {

			@Override
			public void done(List<JoinLesson> arg0, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (arg0.size() > 0) {
						lessonList.clear();
						for (JoinLesson item : arg0) {
							lessonList.add(item.getLesson());
						}
						showList();
						showDetailList();

					} else {
						linNull.setVisibility(View.VISIBLE);
					}
				} else {
					ToolKits.toast(
							com.bravofen.ui.CourseFolderActivity.this, "网络错误");
				}
			}
		});
	}

	/**
	 * 个人收藏的课程
	 */
	private void getPersionCollectFolder() {
		// Favourites of the current user, newest LessonLike first. The dotted include paths fetch
		// each liked lesson with its uploader, company and assistants in the same request, so no
		// detail query follows.
		AVQuery<LessonLike> query = new AVQuery<LessonLike>("LessonLike");
		MLUser curUser = new MLUser();
		curUser.setObjectId(com.bravofen.service.UserService
				.getCurrentUserId());
		query.whereEqualTo("user", curUser);
		query.include(LessonLike.LESSON);
		query.include(LessonLike.LESSON + "." + Lesson.BELONG_TO_USER);
		query.include(LessonLike.LESSON + "." + Lesson.BELONG_TO_COMPANY);
		query.include(LessonLike.LESSON + "." + Lesson.ASSISTANT);
		query.orderByDescending("createdAt");
		query.findInBackground(new FindCallback<LessonLike>() {

			@Override
			public void done(List<LessonLike> arg0, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (arg0.size() > 0) {
						lessonList.clear();
						for (LessonLike item : arg0) {
							lessonList.add(item.getLesson());
						}
						showList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}
				} else {
					ToolKits.toast(
							com.bravofen.ui.CourseFolderActivity.this, "网络错误");
				}
			}
		});

	}

	/**
	 * 个人有权职能的课程
	 */
	private void getPersionAuthoritionFolder() {
		// Same flow as getPersionJoinFolder, but for the current user's JoinLesson rows with type
		// 1; the lessons are then resolved by showDetailList.
		AVQuery<JoinLesson> query = new AVQuery<JoinLesson>("JoinLesson");
		query.whereEqualTo("type", 1);
		MLUser user = new MLUser();
		user.setObjectId(com.bravofen.service.UserService
				.getCurrentUserId());
		query.whereEqualTo("user", user);
		query.findInBackground(new FindCallback<JoinLesson>() {

			@Override
			public void done(List<JoinLesson> arg0, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (arg0.size() > 0) {
						lessonList.clear();
						for (JoinLesson item : arg0) {
							lessonList.add(item.getLesson());
						}
						showList();
						showDetailList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}

				} else {
					ToolKits.toast(
							com.bravofen.ui.CourseFolderActivity.this, "网络错误");
				}
			}
		});
	}

	/**
	 * 指定用户已发布的个人课程
	 */
	private void getUserLesson() {
		// Published personal lessons of the intent's user: this uploader, no company pointer (the
		// equality filter against null), and status 1.
		AVQuery<Lesson> query = new AVQuery<Lesson>("Lesson");
		MLUser user = new MLUser();
		user.setObjectId(userId);
		query.whereEqualTo(Lesson.BELONG_TO_USER, user);
		query.whereEqualTo(Lesson.BELONG_TO_COMPANY, null);
		query.whereEqualTo(Lesson.STATUS, 1);
		query.include(Lesson.BELONG_TO_USER);
		query.include(Lesson.ASSISTANT);
		query.findInBackground(new FindCallback<Lesson>() {

			@Override
			public void done(List<Lesson> lessons, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (lessons.size() > 0) {
						lessonList = lessons;
						showList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}
				} else {
					ToolKits.toast(com.bravofen.ui.CourseFolderActivity.this,
							"网络错误");
				}
			}
		});
	}

	/**
	 * 自己的公开课
	 */
	private void getMyOpenLesson() {
		// The user filter takes the intent's userId only when it is set and differs from the
		// current user; otherwise it takes the current user. The remaining filters match
		// getUserLesson.
		AVQuery<Lesson> query = new AVQuery<Lesson>("Lesson");
		MLUser user = new MLUser();
		if (userId != null
				&& !userId
						.equals(com.bravofen.service.UserService
								.getCurrentUserId())) {
			user.setObjectId(userId);
		} else {
			user.setObjectId(com.bravofen.service.UserService
					.getCurrentUserId());
		}

		query.whereEqualTo(Lesson.BELONG_TO_USER, user);
		query.whereEqualTo(Lesson.BELONG_TO_COMPANY, null);
		query.whereEqualTo(Lesson.STATUS, 1);
		query.include(Lesson.BELONG_TO_USER);
		query.include(Lesson.ASSISTANT);
		query.findInBackground(new FindCallback<Lesson>() {

			@Override
			public void done(List<Lesson> lessons, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (lessons.size() > 0) {
						lessonList = lessons;
						showList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}
				} else {
					ToolKits.toast(com.bravofen.ui.CourseFolderActivity.this,
							"网络错误");
				}
			}
		});
	}

	/**
	 * 自己创建的课程
	 */
	private void getMyCreatedLesson() {
		// Personal lessons of the current user with no company pointer, in any status, so
		// unpublished ones are listed too.
		AVQuery<Lesson> query = new AVQuery<Lesson>("Lesson");
		MLUser user = new MLUser();
		user.setObjectId(com.bravofen.service.UserService
				.getCurrentUserId());
		query.whereEqualTo(Lesson.BELONG_TO_USER, user);
		query.whereEqualTo(Lesson.BELONG_TO_COMPANY, null);
		query.include(Lesson.BELONG_TO_USER);
		query.include(Lesson.ASSISTANT);
		query.findInBackground(new FindCallback<Lesson>() {

			@Override
			public void done(List<Lesson> lessons, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (lessons.size() > 0) {
						lessonList = lessons;
						showList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}
				} else {
					ToolKits.toast(com.bravofen.ui.CourseFolderActivity.this,
							"网络错误");
				}
			}
		});
	}

	/**
	 * 对应公司文件夹下的课程
	 */
	private void getCompanyFolder() {

		// Fetches the folder named by companyFolderId with its lessons included, then writes the
		// fresh lesson list back into the fragment's folder entry at position so that screen shows
		// the same lessons.
		DebugUtils.printLogE("文件夹ID" + companyFolderId);
		AVQuery<CompanyFolder> query = new AVQuery<CompanyFolder>(
				"CompanyFolder");
		query.orderByAscending("createdAt");
		query.include("lessons");
		query.getInBackground(companyFolderId, new GetCallback<CompanyFolder>() {

			@Override
			public void done(CompanyFolder arg0, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {

					// A missing or empty lesson array shows the empty layout and leaves the
					// fragment's copy as it was.
					if (arg0.getLessons() != null && arg0.getLessons().size() > 0) {
						DebugUtils.printLogE(arg0.getLessons().size() + "个课程");
						lessonList = arg0.getLessons();
						// 本地的数据也被更新
						CompanyLessonFragment.companyFolderList.get(position)
								.setLessons(arg0.getLessons());
						CompanyLessonFragment.folderAdapter.notifyDataSetChanged();
						showList();
						showDetailList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}

				} else {
					ToolKits.toast(com.bravofen.ui.CourseFolderActivity.this,
							"网络错误");
				}
			}
		});
	}

	/**
	 * 公开课
	 */
	private void getOpenFolder() {
		// Published (status 1) lessons of the cached company, with uploader, company and
		// assistants included.
		AVQuery<Lesson> query = new AVQuery<Lesson>("Lesson");
		Company company = new Company();
		company.setObjectId(MLCache.getMyCompany().getObjectId());
		query.whereEqualTo(Lesson.BELONG_TO_COMPANY, company);
		query.whereEqualTo(Lesson.STATUS, 1);
		query.include(Lesson.BELONG_TO_USER);
		query.include(Lesson.BELONG_TO_COMPANY);
		query.include(Lesson.ASSISTANT);
		query.findInBackground(new FindCallback<Lesson>() {

			@Override
			public void done(List<Lesson> arg0, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (arg0.size() > 0) {
						lessonList = arg0;
						showList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}

				} else {
					ToolKits.toast(com.bravofen.ui.CourseFolderActivity.this,
							"网络错误");
				}
			}
		});
	}

	/**
	 * 公司上传的课程
	 */
	private void getUploadFolder() {
		// Unpublished (status 0) lessons of the cached company; showDetailList then fetches them
		// again by id.
		AVQuery<Lesson> avQuery = new AVQuery<Lesson>("Lesson");
		Company company = new Company();
		company.setObjectId(MLCache.getMyCompany().getObjectId());
		avQuery.whereEqualTo(Lesson.BELONG_TO_COMPANY, company);
		avQuery.include(Lesson.BELONG_TO_USER);
		avQuery.whereEqualTo(Lesson.STATUS, 0);
		avQuery.include(Lesson.ASSISTANT);
		avQuery.findInBackground(new FindCallback<Lesson>() {

			@Override
			public void done(List<Lesson> lessons, AVException e) {
				cancelLoading();
				if (e == null) {
					if (lessons.size() > 0) {
						lessonList = lessons;
						showList();
						showDetailList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}
				} else {
					ToolKits.toast(com.bravofen.ui.CourseFolderActivity.this,
							"网络错误");
				}
			}
		});
	}

	/**
	 * 加入的课程
	 */
	private void getJoinFolder() {
		// Company-wide JoinLesson rows with type 0, matched on the cached company instead of a
		// user; showDetailList resolves the lessons.
		AVQuery<JoinLesson> query = new AVQuery<JoinLesson>("JoinLesson");
		query.whereEqualTo("type", 0);
		Company company = new Company();
		company.setObjectId(MLCache.getMyCompany().getObjectId());
		query.whereEqualTo("company", company);
		query.findInBackground(new FindCallback<JoinLesson>() {

			@Override
			public void done(List<JoinLesson> arg0, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (arg0.size() > 0) {
						lessonList.clear();
						for (JoinLesson item : arg0) {
							lessonList.add(item.getLesson());
						}
						showList();
						showDetailList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}

				} else {
					ToolKits.toast(
							com.bravofen.ui.CourseFolderActivity.this, "网络错误");
				}
			}
		});
	}

	/**
	 * 有权职能课程
	 */
	private void getAuthoritionFolder() {
		// Company-wide JoinLesson rows with type 1, matched on the cached company; showDetailList
		// resolves the lessons as in getJoinFolder.
		AVQuery<JoinLesson> query = new AVQuery<JoinLesson>("JoinLesson");
		query.whereEqualTo("type", 1);
		Company company = new Company();
		company.setObjectId(MLCache.getMyCompany().getObjectId());
		query.whereEqualTo("company", company);
		query.findInBackground(new FindCallback<JoinLesson>() {

			@Override
			public void done(List<JoinLesson> arg0, AVException arg1) {
				cancelLoading();
				if (arg1 == null) {
					if (arg0.size() > 0) {
						lessonList.clear();
						for (JoinLesson item : arg0) {
							lessonList.add(item.getLesson());
						}
						showList();
						showDetailList();
					} else {
						linNull.setVisibility(View.VISIBLE);
					}

				} else {
					ToolKits.toast(
							com.bravofen.ui.CourseFolderActivity.this, "网络错误");
				}
			}
		});
	}

	/**
	 * 选择、普通模式切换
	 */
	private void changeModle() {
		// Callers set isEditModle first. Edit mode shows the bottom bar, recolours the header
		// button and titles the screen for selection; normal mode empties the shared selection and
		// restores the title. The closing notify rebinds every row so refreshView can show or hide
		// the select markers.
		if (isEditModle) {
			relChooseCourseBottom.setVisibility(View.VISIBLE);
			header.setRightText("取消");
			header.setRightTextColor(getResources().getColor(
					R.color.lesson_delete_red));
			header.setMiddleText("选择课程");
			// 只有公司的文件夹才显示删除
			if (type == 0) {
				tvDelete.setVisibility(View.VISIBLE);
			} else {
				tvDelete.setVisibility(View.GONE);
			}

		} else {
			// 普通模式
			if (selectedLessonList != null) {
				selectedLessonList.clear();
			}
			relChooseCourseBottom.setVisibility(View.GONE);
			header.setRightText("选择");
			header.setRightTextColor(getResources().getColor(
					R.color.main_text_color_blue));
			header.setMiddleText(title);

		}
		folderAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Drops the static selection reference when the screen is destroyed; selectCourse creates
		// a new list when a lesson is next selected and the list is null.
		super.onDestroy();
		selectedLessonList = null;
	}

	/**
	 * Row adapter over lessonList; rows read isEditModle, type and selectedLessonList from the
	 * activity each time they bind.
	 */
	private class CourseAdapter extends BaseListAdapter<Lesson> {

		public CourseAdapter(Context ctx) {
			super(ctx);
		}

		public CourseAdapter(Context ctx, List<Lesson> datas) {
			super(ctx, datas);
		}

		@Override
		public int getCount() {
			// A null data list counts as zero rows.
			return datas != null && datas.size() > 0 ? datas.size() : 0;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled: a new row inflates item_folder and keeps its ViewHolder in the
			// tag, a recycled row takes the holder back from the tag, and refreshView rebinds it
			// to the lesson at this position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_folder, parent,
						false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.refreshView(datas.get(position), position);
			return convertView;

		}

		/**
		 * Holds one row's views and the lesson last bound to it. It listens to clicks on the row
		 * body, btnPublish and btnAssistant, and reads item at click time, so a click acts on the
		 * row's current lesson.
		 */
		public class ViewHolder implements android.view.View.OnClickListener {
			public Article article;
			public ImageView imgView;
			/** 课程类型 **/
			TextView tvStatus;
			public LinearLayout linFolder;
			public View parent;
			TextView tvFolderName, tvNum, tvAssistant;
			public Lesson item;
			public List<MLUser> assistantList = new ArrayList<MLUser>();
			// 选择
			TextView btnSelect, btnAssistant, btnPublish;

			/**
			 * Looks the views up once per inflated row and registers this holder as their click
			 * listener.
			 */
			public ViewHolder(View parent) {
				this.parent = parent;
				this.initView(parent);
			}

			public void initView(View parent) {
				// 显示用户列表
				linFolder = (LinearLayout) parent.findViewById(R.id.linFolder);
				// 文件夹设置头像
				imgView = (ImageView) parent.findViewById(R.id.img);
				tvFolderName = (TextView) parent
						.findViewById(R.id.tvFolderName);
				tvNum = (TextView) parent.findViewById(R.id.tvNum);
				btnSelect = (TextView) parent.findViewById(R.id.tvSelect);
				tvStatus = (TextView) parent.findViewById(R.id.tvStatus);
				btnAssistant = (TextView) parent
						.findViewById(R.id.btnAssistant);
				btnPublish = (TextView) parent.findViewById(R.id.btnPublish);
				tvAssistant = (TextView) parent.findViewById(R.id.tvAssistant);
				linFolder.setOnClickListener(this);
				btnPublish.setOnClickListener(this);
				btnAssistant.setOnClickListener(this);
			}

			/**
			 * Binds one lesson to the row. In normal mode it also empties the shared selection, so
			 * any rebind outside edit mode drops earlier choices. A null lesson leaves the image
			 * and texts as they were from the row's previous use.
			 */
			public void refreshView(final Lesson item, int position) {
				this.item = item;

				// 选择模式（还是预览模式）
				if (isEditModle) {
					// 选择
					btnSelect.setVisibility(View.VISIBLE);
				} else {
					// 预览
					btnSelect.setVisibility(View.GONE);
					btnSelect.setSelected(false);

					if (selectedLessonList != null) {
						selectedLessonList.clear();
					}
				}

				if (item != null) {
					// A null or empty image URL falls back to the default folder drawable.
					String imgUrl = item.getImgUrl();
					if (imgUrl == null || imgUrl.equals("")) {
						com.bravofen.service.UserService
								.displaySplashImage(R.drawable.ic_folder_defalut,
										imgView);
					} else {
						com.bravofen.service.UserService.displayBigImage(imgUrl,
								imgView);
					}
					if (item.getBelongToUser() == null) {
						DebugUtils.printLogE("没有user");
					} else {
						tvNum.setText("上传："
								+ item.getBelongToUser().getNickname());
						if (item.getAssistant() != null
								&& item.getAssistant().size() > 0) {
							// Joins the non-empty assistant nicknames with commas, skipping
							// blanks: nicknames "A", "" and "B" give "A,B". When every nickname is
							// empty the assistant line is hidden.
							String names = "";
							assistantList = item.getAssistant();
							for (MLUser mlUser : assistantList) {
								String temp = mlUser.getNickname();
								if (!StringUtils.isEmpty(temp)) {
									// 非第一个名字前面加","号
									if (!StringUtils.isEmpty(names)) {
										names = names + "," + temp;
									} else {
										names = names + temp;
									}
								}
							}
							tvAssistant.setText("助理：" + names);
							tvAssistant.setVisibility(View.VISIBLE);
							if (StringUtils.isEmpty(names)) {
								tvAssistant.setVisibility(View.GONE);
							}
						} else {
							tvAssistant.setVisibility(View.GONE);
						}

					}
					tvFolderName.setText(item.getTitle());

					// 上传的模式
					if (type == -1 || type == -4 || type == 5) {

						// Types -1, -4 and 5 list lessons that carry a publish state, so the
						// status label is shown; status 0 reads as unpublished and status 1 as
						// published.
						if (item.getStatus() == 0) {// 未发布
							tvStatus.setText("未发布");
							btnAssistant.setText("助理");
							btnPublish.setText("发布");
							btnAssistant.setVisibility(View.GONE);
							btnPublish.setVisibility(View.GONE);
						} else if (item.getStatus() == 1) {
							tvStatus.setText("已发布");
							// contributeStatus:"投稿状态；0未投稿，1表示已经投稿，2表示审核通过"

							if (item.getContributeStatus() == 1) {
								// The contribution state sets the button's text, colour and
								// whether it is clickable; a value other than 0, 1 or 2 keeps
								// whatever the row showed before.
								btnAssistant.setText("已投稿");
								btnAssistant.setClickable(false);
								btnAssistant.setTextColor(getResources()
										.getColor(R.color.text_999));
							} else if (item.getContributeStatus() == 2) {
								btnAssistant.setText("投稿成功");

								btnAssistant.setClickable(false);
								btnAssistant.setTextColor(getResources()
										.getColor(R.color.text_999));
							} else if (item.getContributeStatus() == 0) {
								btnAssistant.setText("投稿");
								btnAssistant.setClickable(true);
								btnAssistant.setTextColor(getResources()
										.getColor(R.color.main_text_color_blue));
							}
							btnAssistant.setVisibility(View.VISIBLE);
							btnPublish.setVisibility(View.GONE);
						}
						// These lines run after either status branch, so for these types
						// btnAssistant ends invisible and btnPublish gone; only the texts, colour
						// and clickable state set above carry over.
						tvStatus.setVisibility(View.VISIBLE);
						btnAssistant.setVisibility(View.INVISIBLE);
						btnPublish.setVisibility(View.GONE);
						// 其他的
					} else {
						// 不是上传文件夹的隐藏“助理”、“投”、“投稿状态”
						btnAssistant.setVisibility(View.INVISIBLE);
						btnPublish.setVisibility(View.GONE);
						tvStatus.setVisibility(View.GONE);
					}
				}
			}

			/**
			 * Toggles the row's marker and the lesson's membership in the shared selection.
			 * Removal finds the entry by Lesson equality; adding first creates the list when it is
			 * null.
			 */
			private void selectCourse() {
				if (btnSelect.isSelected()) {
					btnSelect.setSelected(false);
					selectedLessonList.remove(item);
				} else {
					btnSelect.setSelected(true);
					if (selectedLessonList == null) {
						selectedLessonList = new ArrayList<Lesson>();
					}
					selectedLessonList.add(item);
				}
			}

			@Override
			public void onClick(View v) {
				// btnPublish acts only as a selection toggle in edit mode; outside it the click
				// does nothing.
				if (v.equals(btnPublish)) {
					// 选择模式下选择课程
					if (isEditModle) {
						selectCourse();
					}
				} else if (v.equals(btnAssistant)) {

					// 非管理模式（助理）
					if (!isEditModle) {
						// 已发布
						if (item.getStatus() == 1) {
							// Only a published lesson opens the contribution dialog; for any other
							// status the click does nothing.
							final MyAlertDialog dialog = new MyAlertDialog(
									CourseFolderActivity.this).builder()
									.setTitle("投稿")
									.setEditHintText("向编辑留言，描述课程可以被推荐的理由")
									.setNegativeButton("取消",
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {

												}
											});
							dialog.setPositiveButton("确认投稿",
									new View.OnClickListener() {
										@SuppressLint("SimpleDateFormat")
										@Override
										public void onClick(View v) {
											// 投稿

											if (StringUtils.isEmpty(dialog
													.getEditText())) {
												// A blank message stops the contribution with a
												// toast and nothing is saved.
												ToolKits.toast(
														com.bravofen.ui.CourseFolderActivity.this,
														"投稿理由不能为空");
											} else {
												mLoadingDialog = com.bravofen.util.ToolKits
														.createLoadingDialog(
																com.bravofen.ui.CourseFolderActivity.this,
																"请稍等");
												mLoadingDialog.show();
												// Builds a Media record pointing at the lesson, with
												// type 1, status 0 and the current user as owner.
												// The Lesson here is a stub carrying only the id and
												// the new contributeStatus of 1.
												Media newMedia = new Media();
												final Lesson lesson = new Lesson();
												MLUser belongToUser = new MLUser();
												lesson.setObjectId(item
														.getObjectId());
												belongToUser
														.setObjectId(com.bravofen.service.UserService
																.getCurrentUserId());
												newMedia.setLesson(lesson);
												newMedia.setType(1);
												newMedia.setStatus(0);
												newMedia.setBelongToUser(belongToUser);
												// 标记课程被投稿状态
												lesson.setContributeStatus(1);
												newMedia.saveInBackground(new SaveCallback() {

															@Override
															public void done(
																	AVException arg0) {
																mLoadingDialog
																		.dismiss();
																if (arg0 == null) {
																	// The lesson stub is saved only after the Media save
																	// succeeds, so a failed Media save leaves the
																	// lesson's contribution state unchanged.
																	lesson.saveInBackground();
																	ToolKits.toast(
																					com.bravofen.ui.CourseFolderActivity.this,
																					"投稿成功");
																	// Puts this row straight into the contributed state
																	// without reloading the list.
																	btnAssistant
																			.setClickable(false);
																	btnAssistant
																			.setText("已投稿");
																	btnAssistant.setTextColor(getResources()
																			.getColor(
																					R.color.text_999));

																} else {
																	ToolKits.toast(
																					com.bravofen.ui.CourseFolderActivity.this,
																					"请检查网络");
																}

															}

														});
											}
										}
									});
							dialog.show();
						}
					} else {
						// 选择课程模式（点击投稿进行选择课程）
						selectCourse();
					}
				}// linFolder点击跳转
				else if (v.equals(linFolder)) {
					// 选择课程模式
					if (isEditModle) {
						selectCourse();
					} else {

						// Outside edit mode an unpublished lesson opens only for its uploader;
						// when the uploader is missing, the lesson opens whatever its status.
						if (item.getStatus() == 0
								&& item.getBelongToUser() != null
								&& !item.getBelongToUser().getObjectId()
										.equals(com.bravofen.service.UserService
												.getCurrentUserId())) {
							DebugUtils
									.showToastShort(
											com.bravofen.ui.CourseFolderActivity.this,
											"未发布的课程无法观看");
						} else {
							// 普通模式,点击跳转Activity
							Intent intent = new Intent(ctx,
									LessonActivity.class);
							// The activity is started before the event is posted; postSticky keeps
							// the latest MsgSendLesson on the bus, so LessonActivity can still
							// receive the lesson id after it registers.
							ctx.startActivity(intent);
							MsgSendLesson msgMissionLesson = new MsgSendLesson(
									102);
							msgMissionLesson.setLessonId(item.getObjectId());
							EventBus.getDefault().postSticky(msgMissionLesson);
						}

					}

				}

			}

		}
	}

	@Override
	public void onClick(View v) {
		// Handles the two bottom-bar actions; both act on the static selection.
		switch (v.getId()) {
		// 添加至组
		case R.id.tvAddToGroup:
			// Regrouping needs at least one selected lesson; FolderChooseActivity gets this
			// folder's position and type, and its pick comes back in onActivityResult.
			if (selectedLessonList != null && selectedLessonList.size() > 0) {
				Intent intentAddToGroup = new Intent();
				intentAddToGroup.setClass(this, FolderChooseActivity.class);
				intentAddToGroup.putExtra("position", position);
				intentAddToGroup.putExtra("type", type);
				startActivityForResult(intentAddToGroup,
						REQUEST_CODE_CHOOSE_FOLDER);
				overridePendingTransition(R.anim.push_bottom_in, 0);
			} else {
				// The message tells an empty folder apart from a folder with nothing selected.
				if (lessonList != null && lessonList.size() != 0) {
					ToolKits.toast(this, "请选择需要添加的课程");
				} else {
					ToolKits.toast(this, "当前没有可添加的课程");
				}
			}
			break;
		// 删除选择的课程
		case R.id.tvDelete:
			// Removal needs lessons in the folder and at least one selected, then a confirmation
			// in the dialog.
			if (lessonList != null && lessonList.size() != 0) {
				if (selectedLessonList != null
						&& selectedLessonList.size() != 0) {
					MyAlertDialog dialogCache = new MyAlertDialog(
							CourseFolderActivity.this)
							.builder()
							.setMsg("是否把选中的课程从该分组中移除？")
							.setTitle("提示")
							.setNegativeButton("取消",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

										}
									});
					dialogCache.setPositiveButton("确定",
							new View.OnClickListener() {
								@SuppressLint("SimpleDateFormat")
								@Override
								public void onClick(View v) {
									// 更新本地数据
									mLoadingDialog.show();
									// Removes the selected lessons from the local list first;
									// contains and remove use Lesson equality, so a selected
									// lesson not in the list is skipped.
									for (Lesson item : selectedLessonList) {
										if (lessonList.size() != 0
												&& lessonList.contains(item)) {
											lessonList.remove(item);
										}

									}
									Log.e("==folderId", "id:"
											+ CompanyLessonFragment.companyFolderList
													.get(position)
													.getObjectId());
									Log.e("==position", "position:" + position);

									// 更新云端数据
									CompanyFolder companyFolder = new CompanyFolder();
									// The save sends a CompanyFolder holding only the id of the
									// fragment's entry at position and the remaining list, so the
									// server's lessons array becomes what is left. Removing B from
									// A, B, C saves A, C.
									companyFolder
											.setObjectId(CompanyLessonFragment.companyFolderList
													.get(position)
													.getObjectId());
									companyFolder.setLessons(lessonList);
									companyFolder
											.saveInBackground(new SaveCallback() {

												@Override
												public void done(AVException arg0) {
													mLoadingDialog.dismiss();
													if (arg0 == null) {
														// On success the screen leaves edit mode, which also
														// empties the selection, and the fragment's folder
														// entry gets the same shortened list.
														isEditModle = false;
														changeModle();

														CompanyLessonFragment.companyFolderList
																.get(position)
																.setLessons(
																		lessonList);
														CompanyLessonFragment.folderAdapter
																.setDatas(CompanyLessonFragment.companyFolderList);
														CompanyLessonFragment.folderAdapter
																.notifyDataSetChanged();
														folderAdapter
																.notifyDataSetChanged();

														// When the folder becomes empty, the header button
														// text is cleared and the empty layout is shown.
														if (lessonList != null
																&& lessonList
																		.size() != 0) {
															linNull.setVisibility(View.GONE);
															header.setRightText("选择");
														} else {
															linNull.setVisibility(View.VISIBLE);
															header.setRightText("");
														}
														ToolKits.toast(
																CourseFolderActivity.this,
																"已移除");
													} else {
														ToolKits.toast(
																CourseFolderActivity.this,
																"网络错误"
																		+ arg0.getMessage());
													}

												}
											});

								}

							});
					dialogCache.show();

				} else {
					ToolKits.toast(this, "请选择需要删除的课程");
				}
			} else {
				ToolKits.toast(this, "当前没有可删除的课程");
			}
			break;

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选择组返回操作
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_FOLDER) {
			// choosePosition indexes CompanyLessonFragment.companyFolderList; a missing extra
			// gives -1, and then nothing happens.
			final int choosePosition = data.getIntExtra("choosePosition", -1);
			// 选择确定
			if (choosePosition >= 0) {
				mLoadingDialog.show();

				chooseFolderObjectId = CompanyLessonFragment.companyFolderList
						.get(choosePosition).getObjectId();
				// Fetches the target folder with its lessons so the selection is merged into its
				// current list instead of overwriting it.
				AVQuery<CompanyFolder> query = new AVQuery<CompanyFolder>(
						"CompanyFolder");
				query.include("lessons");
				query.getInBackground(chooseFolderObjectId,
						new GetCallback<CompanyFolder>() {

							@Override
							public void done(CompanyFolder arg0,
									AVException arg1) {
								if (arg1 == null) {
									addLessonList = new ArrayList<Lesson>();
									int addSize = 0;
									if (arg0.getLessons() != null) {
										addLessonList = arg0.getLessons();
									}
									if (addLessonList == null) {
										addLessonList = new ArrayList<Lesson>();
									}
									// Appends each selected lesson not already in the target and
									// counts the additions by Lesson equality. Target A, B with
									// selection B, C gives A, B, C and an addSize of 1.
									for (Lesson item : selectedLessonList) {
										if (addLessonList.size() == 0
												|| !addLessonList.contains(item)) {
											addLessonList.add(item);
											addSize++;
										}
									}
									if (addSize > 0) {
										// When the target had no lessons or no cover image, the
										// cover becomes the image URL of the first lesson in the
										// merged list.
										if (arg0.getLessons() == null
												|| arg0.getLessons().size() == 0
												|| StringUtils.isEmpty(arg0
														.getImg())) {
											if (addLessonList.size() > 0) {
												arg0.setImg(addLessonList
														.get(0).getImgUrl());
											}

										}
										// setFetchWhenSave asks the server to return the saved
										// fields, so the local CompanyFolder reflects them after
										// the save.
										arg0.setFetchWhenSave(true);
										arg0.setLessons(addLessonList);
										arg0.saveInBackground(new SaveCallback() {

															@Override
															public void done(
																	AVException arg0) {
																mLoadingDialog
																		.dismiss();
																if (arg0 == null) {
																	isEditModle = false;
																	// On success the screen leaves edit mode, and the
																	// fragment's entry at choosePosition takes the
																	// merged list, so its count updates without a
																	// reload.
																	changeModle();

																	// 更新本地数据
																	CompanyLessonFragment.companyFolderList
																			.get(choosePosition)
																			.setLessons(
																					addLessonList);
																	CompanyLessonFragment.folderAdapter
																			.setDatas(CompanyLessonFragment.companyFolderList);
																	CompanyLessonFragment.folderAdapter
																			.notifyDataSetChanged();
																	folderAdapter
																			.notifyDataSetChanged();
																	ToolKits.toast(
																					CourseFolderActivity.this,
																					"添加成功");

																} else {
																	ToolKits.toast(
																					CourseFolderActivity.this,
																					"网络错误");
																}
															}
														});
									} else {
										// With nothing new to add, no save is made; the adapters
										// are only refreshed and a toast says the lessons are
										// already in that folder.
										CompanyLessonFragment.folderAdapter
												.setDatas(CompanyLessonFragment.companyFolderList);
										CompanyLessonFragment.folderAdapter
												.notifyDataSetChanged();
										folderAdapter.notifyDataSetChanged();
										ToolKits.toast(
												CourseFolderActivity.this,
												"视频已存在此分组中");
										mLoadingDialog.dismiss();
									}

								} else {
									mLoadingDialog.dismiss();
									ToolKits.toast(CourseFolderActivity.this,
											"网络错误");

								}
							}
						});

			}
		}

	}

	/**
	 * Merged lesson list of the target folder, kept in a field so the save callback can hand it to
	 * CompanyLessonFragment.
	 */
	List<Lesson> addLessonList = new ArrayList<Lesson>();
	/**
	 * Object id of the folder picked in FolderChooseActivity, looked up from the fragment's list
	 * by choosePosition.
	 */
	String chooseFolderObjectId = "";

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK to the launching screen, whether or not anything changed
		// here.
		setResult(RESULT_OK);
		finish();
	}
}
