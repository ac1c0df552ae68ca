/*
 * Manages a grid of picked image paths, capped at MAX_IMAGE_NUM, with an add slot after the last
 * image while below the cap. Paths are added or removed through this view, which refreshes the
 * adapter after each change. Clicks and long clicks are mapped by position to add-button or item
 * callbacks on the registered listener, and nothing is reported until a listener is set.
 */
package com.bravofen.custom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravofen.R;
import com.bravofen.adapter.GalleryAdapter;

import java.util.ArrayList;

public class GalleryView extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public static final int MAX_IMAGE_NUM = 8;
	private GalleryAdapter adapter;
	private GridView mGrid;
	private Context _ctx;
	private IImagePickerListener listener;
	// 已选图片的文件路径
	private ArrayList<String> mUploadFilePaths;

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;
		initView();
	}

	public GalleryView(Context context) {
		super(context);
		_ctx = context;
		initView();
	}

	private void initView() {
		View view = inflate(_ctx, R.layout.view_grid_ex, null);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(view, param);

		mGrid = (GridView) view.findViewById(R.id.grid);

		mUploadFilePaths = new ArrayList<String>();

		adapter = new GalleryAdapter(_ctx, mUploadFilePaths);

		// A color of 0 is fully transparent, which hides the grid's default press highlight.
		mGrid.setSelector(new ColorDrawable(0));
		mGrid.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		mGrid.setOnItemClickListener(this);
		mGrid.setOnItemLongClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(listener == null) return;
		
		// At or above the cap every click goes to onImagePickerItemClick. Below the cap, the
		// position equal to size is the add button: with 3 paths, positions 0–2 are items and
		// position 3 triggers onImagePickerAddButtonClick.
		if (mUploadFilePaths.size() >= MAX_IMAGE_NUM ) {
			listener.onImagePickerItemClick(position, view);
			
		} else if (position == mUploadFilePaths.size() ) {
			  listener.onImagePickerAddButtonClick();
		} else if(position <= mUploadFilePaths.size()){
			listener.onImagePickerItemClick(position, view);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns true once a listener exists and the position is an item or the add slot, and a
		// press on the add slot is consumed without a callback; otherwise returns false.
		if(listener != null){
			if (mUploadFilePaths.size() >= MAX_IMAGE_NUM) {
				listener.onImagePickerItemLongClick(position);
			} else if(position == mUploadFilePaths.size()){
				//do nothing for add button
			}else if(position <= mUploadFilePaths.size()){
				listener.onImagePickerItemLongClick(position);
			}else{
				return false;
			}
			return true;
		}
		return false;
	}
	
	public void addImagePath(String sPath){
		// Duplicate paths are ignored, so each file is listed only once.
		if(mUploadFilePaths.contains(sPath)) return;
		mUploadFilePaths.add(sPath);
		adapter.notifyDataSetChanged();
	}

	public ImageView getItem(int position){
		return (ImageView) mGrid.getItemAtPosition(position);
	}
	
	public void removeImagePath(String sPath){
		
	}
	
	public void removeImagePath(int position){
		// Beyond this check, ArrayList.remove throws IndexOutOfBoundsException for any position at
		// or past the current size.
		if(position < 0 || position > MAX_IMAGE_NUM) throw new IllegalArgumentException("wrong position");
		mUploadFilePaths.remove(position);
		adapter.notifyDataSetChanged();
	}
	
	public ArrayList<String> getImagePaths(){
		// Returns the internal list itself, so a caller's changes skip the adapter refresh until
		// notifyDataSetChanged is called.
		return mUploadFilePaths;
	}
	
	/**
	 * 设置图库操作监听器
	 * @param l
	 */
	public void setImagePickerListener(IImagePickerListener l){
		listener = l;
	}
	 
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}
	
	public interface IImagePickerListener {
		
		/**
		 * 添加按钮被点击
		 */
		public void onImagePickerAddButtonClick();
		
		/**
		 * 图集对象被点击
		 * @param position
		 * @param view
		 */
		public void onImagePickerItemClick(int position, View view);
		
		/**
		 * 图集对象被长按，位置在添加按钮上时不会被触发
		 * @param position
		 */
		public void onImagePickerItemLongClick(int position);
	}
}
