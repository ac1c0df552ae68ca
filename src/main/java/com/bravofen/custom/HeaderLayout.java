/*
 * A custom title bar. It inflates a header layout with left, middle and right slots, applies XML
 * attributes to them, and forwards clicks on the side containers and the two middle tabs to
 * optional listeners. Setters change texts, colors, images and visibility after construction, and
 * init(HeaderStyle) picks image or text for each side and brings back the plain title.
 * InitCircleView and InitcursorView swap the middle title for one of two tab strips. slidleft,
 * slidRight, setTvNewOnline and setTvRecomend rely on InitcursorView having run first, because it
 * binds the tab views and computes the cursor offsets.
 */
package com.bravofen.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.ui.MainActivity;
import com.bravofen.util.StringUtils;

/**
 * @TITLE 自定行头部布局
 */
public class HeaderLayout extends RelativeLayout {

    /**
     * 自定义头部
     */
    private View mHeader;
    /**
     * 布局组件
     */
    private LayoutInflater mInflater;
    /**
     * 左侧布局
     */
    public LinearLayout llLeftContainer;
    /**
     * 右侧布局
     */
    public LinearLayout llRightContainer;
    /**
     * 中间布局
     */
    public LinearLayout llMiddleContainer;
    /**
     * 左侧文字
     */
    TextView tvLeftText;
    /**
     * 右边文字
     */
    TextView tvRightText;
    /**
     * 左侧ImageView
     */
    ImageView ivLeftImg;
    /**
     * 右侧ImageView
     */
    ImageView ivRightImg;
    /**
     * 中间本文按钮1
     */
    TextView tvMiddleText;
    /**
     * 背景层
     */
    public RelativeLayout relBg;


    /**
     * These stay null until a setter is called; the click handlers built in initViews check for
     * null and read the field at click time.
     */
    private onLeftContainerListener mLeftContainerClickListener;
    private onRightContainerListener mRightContainerClickListener;

    /**
     * The first word names the left slot and the last word the right slot, IMG meaning the image
     * view and TEXT the text view, as applied by init(HeaderStyle).
     */
    public enum HeaderStyle {
        TEXT_TITLE_TEXT, IMG_TITLE_TEXT, TEXT_TITLE_IMG, IMG_TITLE_IMG
    }

    public HeaderLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * init runs before the attributes are read, so every child view already exists when the blocks
     * below change it; those blocks run in order and a later one can override an earlier
     * visibility choice.
     */
    public HeaderLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.HeaderLayout);

        // 属性按 R.styleable.HeaderLayout 中的下标读取
        Drawable rightDrawable = mTypedArray
                .getDrawable(3);
        String leftText = mTypedArray
                .getString(2);
        String mainText = mTypedArray
                .getString(0);
        String rightText = mTypedArray
                .getString(1);
        boolean bgAlpha = mTypedArray
                .getBoolean(4, false);
        boolean isShowLeftBack = mTypedArray
                .getBoolean(5, false);
        boolean isHiddn = mTypedArray
                .getBoolean(6, false);
        // isLine is the only flag that defaults to true, so the divider shows unless the attribute
        // turns it off.
        boolean isLine = mTypedArray
                .getBoolean(7, true);
        boolean isWhite = mTypedArray
                .getBoolean(8, false);
        // Every value has been copied out before recycle returns the array for reuse; the array
        // must not be read after this call.
        mTypedArray.recycle();
        // isWhite selects the light title color and, below, the white back arrow; otherwise the
        // gray pair is used.
        if (isWhite) {
            tvMiddleText.setTextColor(getResources().getColor(R.color.textColorMainWhite));
        } else {
            tvMiddleText.setTextColor(getResources().getColor(R.color.textColorTitle));
        }

        //是否显示后退按钮
        if (isShowLeftBack) {
            if (isWhite) {
                ivLeftImg.setImageResource(R.drawable.icon_back_white);
            } else {
                ivLeftImg.setImageResource(R.drawable.icon_back_gray);
            }
            ivLeftImg.setVisibility(VISIBLE);
            tvLeftText.setVisibility(GONE);
            // This replaces the listener installed in initViews, so with the back button on, a
            // click finishes the hosting context (which must be an Activity for the cast) and a
            // listener given to setLeftContainerClickListener is not called.
            llLeftContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            });
        } else {
            ivLeftImg.setVisibility(GONE);
        }
        // When false, the background from the layout stays as it is.
        if (bgAlpha) {
            relBg.setBackgroundResource(R.color.tranparent);
        }
        // Runs after the back-button block, so left text wins over the arrow and hides it, while
        // the finish() click handler stays on the container.
        if (!StringUtils.isEmpty(leftText)) {
            tvLeftText.setVisibility(VISIBLE);
            ivLeftImg.setVisibility(GONE);
            tvLeftText.setText(leftText);
        }
        if (!TextUtils.isEmpty(mainText)) {
            tvMiddleText.setText(mainText);
        }
        // If both right text and a right drawable are given, the drawable block runs afterwards
        // and hides the text, so the image is shown.
        if (!StringUtils.isEmpty(rightText)) {
            tvRightText.setText(rightText);
            tvRightText.setVisibility(VISIBLE);
            ivRightImg.setVisibility(GONE);
        }
        if (rightDrawable != null) {
            ivRightImg.setImageDrawable(rightDrawable);
            ivRightImg.setVisibility(VISIBLE);
            tvRightText.setVisibility(GONE);
        }
        // Applied last so it overrides every earlier choice for the four side views; the
        // containers, their click handlers and the middle title are not touched.
        if (isHiddn) {
            tvLeftText.setVisibility(GONE);
            ivLeftImg.setVisibility(GONE);
            tvRightText.setVisibility(GONE);
            ivRightImg.setVisibility(GONE);
        }
        if (!isLine) {
            linLine.setVisibility(GONE);
        }
    }

    /**
     * The header is inflated without a parent and added as a child before initViews, because
     * findViewById searches this view's children and finds nothing before addView.
     */
    private void init(Context context) {
        mInflater = LayoutInflater.from(context);
        mHeader = mInflater.inflate(R.layout.view_header, null);
        addView(mHeader);
        initViews();
    }

    /**
     * tvNewOnline, tvRecomend and cursor are assigned only in InitcursorView and stay null until
     * it runs.
     */
    LinearLayout linLine;
    TextView tvNewOnline;
    TextView tvRecomend;
    ImageView cursor;

    /**
     * Static, so every HeaderLayout shares one reference, which points at the view found by the
     * most recently constructed header.
     */
    static ImageView circleRecomend;

    LinearLayout llTab;
    LinearLayout llCircle;
    TextView tvDynamic;
    TextView tvContact;

    /**
     * Binds the view fields by id from the inflated header and installs handlers that forward to
     * the listener fields, so listeners set after construction still take effect.
     */
    private void initViews() {
        linLine = (LinearLayout) findViewById(R.id.linLine);
        llLeftContainer = (LinearLayout) findViewById(R.id.llLeftContainer);
        ivLeftImg = (ImageView) findViewById(R.id.ivLeftImg);
        tvLeftText = (TextView) findViewById(R.id.tvLeftText);

        llMiddleContainer = (LinearLayout) findViewById(R.id.llMiddleContainer);
        relBg = (RelativeLayout) findViewById(R.id.relBg);
        tvMiddleText = (TextView) findViewById(R.id.tvMiddleText);

        llRightContainer = (LinearLayout) findViewById(R.id.llRightContainer);
        ivRightImg = (ImageView) findViewById(R.id.ivRightImg);
        circleRecomend = (ImageView) findViewById(R.id.circleRecomend);
        tvRightText = (TextView) findViewById(R.id.tvRightText);

        tvDynamic = (TextView) findViewById(R.id.tvDynamic);
        tvContact = (TextView) findViewById(R.id.tvContact);
        llTab = (LinearLayout) findViewById(R.id.llTab);
        llCircle = (LinearLayout) findViewById(R.id.llCircle);
        llLeftContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mLeftContainerClickListener != null)
                    mLeftContainerClickListener.onClick();
            }
        });

        llRightContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Both listeners may be set and both are called: the container listener first,
                // then onRightClickListener with the clicked container view.
                if (mRightContainerClickListener != null)
                    mRightContainerClickListener.onClick();
                if (onRightClickListener != null) {
                    onRightClickListener.onClick(arg0);
                }
            }
        });


        // The listener is notified before the selection moves, so inside its callback tvDynamic
        // still has its old selected state.
        tvDynamic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMiddleContentLeftClickListener != null) {
                    onMiddleContentLeftClickListener.onClick();
                }
                setDynamicSelected();
            }
        });
        // Same order as tvDynamic: the listener first, then the selection switches to tvContact.
        tvContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMiddleContentRightClickListener != null) {
                    onMiddleContentRightClickListener.onClick();
                }
                setContactSelected();
            }
        });
    }

    /**
     * 将左文字控件设置为 invisible/gone
     */
    public void setLeftContentShow(int show) {
        // Takes View.VISIBLE, INVISIBLE or GONE and applies it to the whole container, so the left
        // image, the text and their click area change together.
        this.llLeftContainer.setVisibility(show);
    }

    /**
     * 设置左侧按钮文字
     *
     * @param value 值
     */
    public void setLeftText(String value) {
        this.tvLeftText.setText(value);
    }

    /**
     * 设置右文字颜色
     *
     * @param value
     */
    public void setRightTextColor(int value) {
        this.tvRightText.setTextColor(value);
    }

    /**
     * 设置左文字颜色
     *
     * @param value
     */
    public void setLeftTextColor(int value) {
        this.tvLeftText.setTextColor(value);
    }


    /**
     * 设置中间文字颜色
     *
     * @param value
     */
    public void setMiddleTextColor(int value) {
        this.tvMiddleText.setTextColor(value);
    }

    /**
     * 设置左侧图片
     *
     * @param value
     */
    public void setLeftImg(int value) {
        // value is a drawable resource id; the visibility of ivLeftImg is left unchanged, so
        // init(HeaderStyle) or the back-button attribute decides whether it shows.
        this.ivLeftImg.setImageDrawable(getResources().getDrawable(value));
    }

    /**
     * 设置右侧布局
     *
     * @param show
     */
    public void setRightContentShow(int show) {
        this.llRightContainer.setVisibility(show);
    }

    /**
     * 设置右侧文字值
     *
     * @param value
     */
    public void setRightText(String value) {
        this.tvRightText.setText(value);
    }

    /**
     * 设置右侧图片
     *
     * @param value
     */
    public void setRightImg(int value) {
        this.ivRightImg.setImageDrawable(getResources().getDrawable(value));
    }

    /**
     * 背景没有图片
     */
    public void setRelBgAlpha() {

        // setBackgroundColor creates a new color drawable, and the next line sets that drawable's
        // alpha to 0, so the bar turns fully transparent while still having a background; the
        // divider line is hidden too.
        this.relBg.setBackgroundColor(getResources().getColor(R.color.profile_action_bar_bg));
        this.relBg.getBackground().setAlpha(0);
        linLine.setVisibility(View.GONE);

    }

    /**
     * 设置中间文字内容
     *
     * @param value
     */
    public void setMiddleText(String value) {
        this.tvMiddleText.setText(value);
    }

    /**
     * 初始化HeaderStyle
     *
     * @param style 样式
     */
    public void init(HeaderStyle style) {
        // Hides both tab strips and shows the title first, undoing InitCircleView or
        // InitcursorView before the sides are set.
        llTab.setVisibility(GONE);
        llCircle.setVisibility(GONE);
        tvMiddleText.setVisibility(VISIBLE);
        // Each case sets all four side views, so the result does not depend on earlier calls; for
        // example IMG_TITLE_TEXT shows the left image and the right text and hides the other two.
        // A null style throws NullPointerException at the switch.
        switch (style) {
            case TEXT_TITLE_TEXT:
                ivLeftImg.setVisibility(View.GONE);
                tvLeftText.setVisibility(View.VISIBLE);
                ivRightImg.setVisibility(View.GONE);
                tvRightText.setVisibility(View.VISIBLE);
                break;
            case IMG_TITLE_TEXT:
                ivLeftImg.setVisibility(View.VISIBLE);
                tvLeftText.setVisibility(View.GONE);
                ivRightImg.setVisibility(View.GONE);
                tvRightText.setVisibility(View.VISIBLE);
                break;
            case TEXT_TITLE_IMG:
                ivLeftImg.setVisibility(View.GONE);
                tvLeftText.setVisibility(View.VISIBLE);
                ivRightImg.setVisibility(View.VISIBLE);
                tvRightText.setVisibility(View.GONE);
                break;
            case IMG_TITLE_IMG:
                ivLeftImg.setVisibility(View.VISIBLE);
                tvLeftText.setVisibility(View.GONE);
                ivRightImg.setVisibility(View.VISIBLE);
                tvRightText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the circle tab strip in place of the title; the two lookups find the same views
     * initViews bound, so their click listeners remain.
     */
    public void InitCircleView() {
        llCircle.setVisibility(VISIBLE);
        tvMiddleText.setVisibility(GONE);
        tvContact = (TextView) findViewById(R.id.tvContact);
        tvDynamic = (TextView) findViewById(R.id.tvDynamic);
    }

    public void setTvDynamic(String tv) {
        tvDynamic.setText(tv);
    }

    public void setTvContact(String tv) {
        tvContact.setText(tv);
    }

    // 选择朋友圈动态
    public void setDynamicSelected() {
        // Exactly one tab is selected afterwards; calling this directly does not notify
        // onMiddleContentLeftClickListener, unlike a click on tvDynamic.
        tvDynamic.setSelected(true);
        tvContact.setSelected(false);

    }

    // 选择朋友圈通讯录
    public void setContactSelected() {
        // Mirror of setDynamicSelected; a direct call does not notify
        // onMiddleContentRightClickListener.
        tvDynamic.setSelected(false);
        tvContact.setSelected(true);

    }

    public static int currIndex = 0;
    /**
     * bmpW and both offsets stay 0 until InitcursorView sets them.
     */
    private int bmpW;// 动画图片宽度
    private int offsetone = 0;// 偏移量
    private int offsetOneToTwo = 0;//偏移量
    /**
     * Holds the latest slide animation; each slide call replaces it with a new one.
     */
    private Animation animation = null;

    /**
     * Display metrics come from MainActivity's window, not from this view's context; the width and
     * offsets computed here are what the slide animations use.
     */
    public void InitcursorView() {
        llTab.setVisibility(VISIBLE);
        tvMiddleText.setVisibility(GONE);
        tvNewOnline = (TextView) findViewById(R.id.tvNewOnline);
        tvRecomend = (TextView) findViewById(R.id.tvRecomend);
        cursor = (ImageView) findViewById(R.id.cursor);
        bmpW = BitmapFactory.decodeResource(getResources(),
                R.drawable.tab_bottom_short).getWidth();// 获取图片宽度

        DisplayMetrics dm = new DisplayMetrics();
        MainActivity.getInstance().getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // Integer arithmetic, for densityDpi 320 and bmpW 100: 320*180/160 = 360, halved to 180,
        // minus 100*106/100 = 106 gives 74, halved to 37, so offsetone is 37 and offsetOneToTwo
        // below is 37*2 + 110 = 184.
        offsetone = ((dm.densityDpi * 180 / 160) / 2 - bmpW * 106 / 100) / 2;// 计算偏移量
        offsetOneToTwo = offsetone * 2 + bmpW * 110 / 100;
        Matrix matrix = new Matrix();
        // Shifts the bitmap inside the cursor view by offsetone; the slide animations then move
        // the whole view by offsetOneToTwo on top of that shift.
        matrix.postTranslate(offsetone, 0);// 将动画图片移动到计算出的偏移量的位置
        cursor.setImageMatrix(matrix);
    }

    public void setTvNewOnline(String tv) {
        tvNewOnline.setText(tv);
    }

    public void setTvRecomend(String tv) {
        tvRecomend.setText(tv);
    }

    /**
     * 滑到左边框
     */
    public void slidleft() {
        // Moves from offsetOneToTwo back to 0 relative to the view's layout position, so it
        // assumes the cursor is resting at the right tab where slidRight left it.
        animation = new TranslateAnimation(offsetOneToTwo, 0, 0, 0);
        animation.setFillAfter(true);// 动画终止时停留在最后一帧
        animation.setDuration(300);// 动画持续时间0.3秒
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tab colors swap only when the 300 ms slide ends, not when it starts.
                tvNewOnline.setTextColor(getResources().getColor(R.color.white));
                tvRecomend.setTextColor(getResources().getColor(R.color.text_999));
            }
        });
        cursor.startAnimation(animation);// 是用ImageView来显示动画的
    }

    /**
     * 滑到右边框
     */
    public void slidRight() {
        // Starts from where slidleft ended (delta 0).
        animation = new TranslateAnimation(0, offsetOneToTwo, 0, 0);
        animation.setFillAfter(true);// 动画终止时停留在最后一帧
        animation.setDuration(300);// 动画持续时间0.3秒
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Reverse of slidleft's end colors: the right tab turns white and the left one
                // gray.
                tvNewOnline.setTextColor(getResources().getColor(R.color.text_999));
                tvRecomend.setTextColor(getResources().getColor(R.color.white));
            }
        });
        cursor.startAnimation(animation);// 是用ImageView来显示动画的
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface onLeftContainerListener {
        void onClick();
    }

    /**
     * Called from the handler installed in initViews, which the XML back-button option replaces.
     */
    public void setLeftContainerClickListener(onLeftContainerListener mListener) {
        mLeftContainerClickListener = mListener;
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface onRightContainerListener {
        void onClick();
    }

    /**
     * On a right container click this runs before any onRightClickListener.
     */
    public void setRighttContainerClickListener(onRightContainerListener mListener) {
        mRightContainerClickListener = mListener;
    }

    private onRightClickListener onRightClickListener;

    /**
     * Unlike the container listeners, this one receives the clicked right container view.
     */
    public void setRightClickListener(onRightClickListener listener) {
        onRightClickListener = listener;
    }

    public interface onRightClickListener {
        void onClick(View view);
    }


    private onMiddleContentLeftClickListener onMiddleContentLeftClickListener;
    private onMiddleContentRightClickListener onMiddleContentRightClickListener;

    /**
     * Called on a tvDynamic click, before the selection moves to that tab.
     */
    public void setOnMiddleContentLeftClickListener(onMiddleContentLeftClickListener listener) {
        onMiddleContentLeftClickListener = listener;
    }

    /**
     * Called on a tvContact click, before the selection moves to that tab.
     */
    public void setOnMiddleContentRightClickListener(onMiddleContentRightClickListener listener) {
        onMiddleContentRightClickListener = listener;
    }

    public interface onMiddleContentLeftClickListener {
        void onClick();
    }

    public interface onMiddleContentRightClickListener {
        void onClick();
    }


}
