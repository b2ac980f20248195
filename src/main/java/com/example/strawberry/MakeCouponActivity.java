/*
 * Screen for composing a coupon from a picture, name, price, usage note, description, count and
 * start and end dates, and sending it to the server. The form is kept as a draft in a local
 * database under id 1; onCreate restores the last saved row, and back, cancel, upload failure and
 * timeout save it again. The picture comes either from the camera, whose output is then cropped,
 * or from the gallery, and the result is written to a fixed file whose path is kept in picPath.
 * Submitting first makes sure a store address is cached (fetching store info if not), then
 * checkData validates the form and opens a hint or confirm dialog, and confirming runs makeCoupon,
 * whose outcome arrives on handle as a message code. The activity's views and every dialog button
 * share one onClick, and the where flag tells the hint dialog's confirm button whether to go on to
 * submission or to close the screen.
 */
package com.example.strawberry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.MakeCuoponVo;
import com.example.strawberry.Vo.StoreInfoVo;
import com.example.strawberry.tools.ImgUtil;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.tools.saveUserData;
import com.example.strawberry.webservice.StoreApi;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * Single click handler for both the form views and the buttons inside the four reusable dialogs.
 */
public class MakeCouponActivity extends Activity implements View.OnClickListener{
	private ImageButton back;
	private ImageView photo;
	private EditText couponName;
	private EditText couponPrice;
	private EditText couponUse;
	private EditText couponDescribe;
	private EditText couponNumber;
	private TextView startTime,makeCuopom;
	private TextView endTime;
	private Button startBut,endBut;
	private Calendar startCalendar;
	private Calendar endCalender;
	private TextView photoText;
	private AlertDialog dlg;			//选择拍照或者是选择图片对话框
	private AlertDialog warnDlg;		//提示用户优惠券详情对话框
	private AlertDialog noDataDlg;	//对话框提示店铺信息不完整无法进行优惠券制作
	private AlertDialog hintDlg;		//提示框，提醒用户还有哪些信息未填写
	/**
	 * Folder where getFile writes camera bitmaps; created on demand there.
	 */
	public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Request code shared by the gallery pick and by the crop step, so both results arrive in the
	 * same onActivityResult branch.
	 */
	private final int UPLOAD_IMAGE = 1;
	private final int CAMERA_WITH_DATA = 3023;
	/**
	 * Request code for the store-info screen; onActivityResult compares it with the result code,
	 * not the request code.
	 */
	private final int WRITRDATA = 101;
	private static File cuopon;		//存储优惠券图片的文件路径
	private static File tailor;		//裁剪后图片的保存路径
	/**
	 * Path of the chosen picture, or null when none; checkData reports it missing, getImage reads
	 * it and saveData stores it in the draft.
	 */
	private String picPath;
	private int timeIdentifying;//为字符串日期赋值时的标识
	/**
	 * Camera output file set by doTakePhoto; doCropPhoto falls back to it when the camera returns
	 * no intent.
	 */
	private String path;
	byte[] imgFile;
	/**
	 * After getImage it holds at most one entry, because the list is cleared before adding.
	 */
	private List<byte[]> imgFileList;
	private saveUserData saveAddress;
	private boolean isPhotograph;
	private List<MakeCuoponVo> makeCuoponList;
	/**
	 * Newest draft row, or a new object created by saveData; reused so later saves overwrite the
	 * same record.
	 */
	private MakeCuoponVo makeCuoponVo;
	private DbUtils db;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_make_coupon);
		// Used only by the 500 branch of handle to parse the server's error body.
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		where = false;
		initView();
	}
	private void initView(){
		saveAddress = new saveUserData(this);
		isPhotograph = false;
		// Defaults: start is today and end is one month later; Calendar.add clamps the day, so the
		// 31st plus one month becomes the last day of the next month.
		startCalendar = Calendar.getInstance();
		// Same yyyy-MM-dd shape as the text dateListener writes and makeCoupon extends with a time
		// of day.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		endCalender = Calendar.getInstance();
		Date currentTime = new Date(); 
		endCalender.setTime(currentTime);
		endCalender.add(Calendar.MONTH, 1);
		String startDateText = formatter.format(startCalendar.getTime());	
		String endDateText = formatter.format(endCalender.getTime());
		application = (YhqApplication) getApplication();
		// Kept open for the whole screen; closed after a successful upload and in onDestroy.
		db = DbUtils.create(this);
		imgFileList = new ArrayList<byte[]>();
		dialog = new SimpleProgressDialog(this);
		try {
			// findAll may return null or an empty list; in either case makeCuoponVo stays null and
			// the defaults remain.
			makeCuoponList = db.findAll(Selector.from(MakeCuoponVo.class));
			if(makeCuoponList != null && makeCuoponList.size() > 0){
				makeCuoponVo = makeCuoponList.get(makeCuoponList.size()-1);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		back = (ImageButton) findViewById(R.id.back);
		photo = (ImageView) findViewById(R.id.photo);
		photoText = (TextView) findViewById(R.id.photo_text);
		couponName = (EditText) findViewById(R.id.coupon_name_edi);
		couponPrice = (EditText) findViewById(R.id.coupon_price_edi);
		couponUse = (EditText) findViewById(R.id.coupon_use_edi);
		couponNumber = (EditText) findViewById(R.id.coupon_number_edi);
		couponDescribe = (EditText) findViewById(R.id.coupon_describe_edi);
		startTime = (TextView) findViewById(R.id.start_time_text);
		endTime = (TextView) findViewById(R.id.end_time_text);
		startTime.setText(startDateText);
		endTime.setText(endDateText);
		startBut = (Button) findViewById(R.id.start_text_but);
		endBut = (Button) findViewById(R.id.end_text_but);
		makeCuopom = (TextView) findViewById(R.id.make_cuopom_text);
		
		endTime.setOnClickListener(this);
		startTime.setOnClickListener(this);
		back.setOnClickListener(this);
		photo.setOnClickListener(this);
		startBut.setOnClickListener(this);
		endBut.setOnClickListener(this);
		makeCuopom.setOnClickListener(this);
		// Restores text only; startCalendar and endCalender keep their defaults, so the pickers
		// still open at today and today plus a month.
		if (makeCuoponVo != null) {
			couponName.setText(makeCuoponVo.getCouponName());
			couponPrice.setText(makeCuoponVo.getCouponPrice());
			couponUse.setText(makeCuoponVo.getCouponUse());
			couponDescribe.setText(makeCuoponVo.getCouponDescribe());
			couponNumber.setText(makeCuoponVo.getCouponNumber());
			startTime.setText(makeCuoponVo.getStartTime());
			endTime.setText(makeCuoponVo.getEndTime());
			try{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at half width and half height, a quarter of the pixels, which is enough
				// for the preview.
				options.inSampleSize = 2;
				Bitmap bm = BitmapFactory.decodeFile(makeCuoponVo.getPhotoPath(), options);
				// picPath is taken over only when the stored file still decodes, so a deleted
				// picture leaves the form without one; any exception is swallowed.
				if(bm!=null){
					picPath = makeCuoponVo.getPhotoPath();
					photo.setImageBitmap(bm);
					photo.setScaleType(ImageView.ScaleType.FIT_XY);
					photoText.setVisibility(View.GONE);
				}
			}catch(Exception e){}
			
		}
	}
	
	
	/**
	 * DatePicker months are zero-based, hence month + 1; month and day are padded to two digits,
	 * so month index 2 and day 5 become "-03-05". Only the text changes, not the calendars.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker datePicker, int year, int month,
				int dayOfMonth) {
			String nowDateStr;
			if ((month + 1) < 10) {
				nowDateStr = year + "-0" + (month + 1) + "-" + dayOfMonth;
				if (dayOfMonth < 10) {
					nowDateStr = year + "-0" + (month + 1) + "-0" + dayOfMonth;
				}
			} else {
				nowDateStr = year + "-" + (month + 1) + "-" + dayOfMonth;
				if (dayOfMonth < 10) {
					nowDateStr = year + "-" + (month + 1) + "-0" + dayOfMonth;
				}
			}
			// timeIdentifying is set by the click that opened the picker: 1 for start, anything
			// else for end.
			if(timeIdentifying == 1){
				startTime.setText(nowDateStr);
			}else{
				endTime.setText(nowDateStr);
			}
		}

	};
	/**
	 * Creates the zcm folder under external storage and both image files if they are missing; it
	 * is static and resets the static cuopon and tailor fields on every call from
	 * saveBitmapToFile. A failed createNewFile is only printed.
	 */
	private static void buildFile(){
		File DIR_IMAGES = new File(Environment.getExternalStorageDirectory()+ "/zcm");
		cuopon = new File(DIR_IMAGES + "/cuoponIcom.jpg");
		if (!DIR_IMAGES.exists())// 判断文件父目录是否存在
			DIR_IMAGES.mkdirs();
		if (!cuopon.exists())// 判断文件是否存在
			try {
				cuopon.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// 裁剪图片的绝对路径
		tailor = new File(DIR_IMAGES + "/tailorcuoponIcom.jpg");
		if (!tailor.exists()) // 判断文件是否存在
			try {
				tailor.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// The draft is stored before the question appears, so it is kept whether or not the
			// user leaves.
			saveData();
			where = false;
			showHintDialog("返回", "放弃优惠券制作？");
			break;
		case R.id.make_cuopom_text:
			String address = saveAddress.getAddress();
			// 先查看本地是否保存了店铺地址，没有的话再进行网络请求
			if (address == null || address.equals("")) {
				getStoreInfo();
			} else {
				checkData();
			}
			break;
		case R.id.photo:
			showDialog();
			break;
		case R.id.start_time_text:
			timeIdentifying = 1;
			// Both start controls open a picker at startCalendar, which still holds the initial
			// date, not the date shown in the text.
			DatePickerDialog startPickerDialog = new DatePickerDialog(this, dateListener,startCalendar.get(Calendar.YEAR),startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
			startPickerDialog.show();
			break;
		case R.id.start_text_but:
			timeIdentifying = 1;
			DatePickerDialog dialog = new DatePickerDialog(this, dateListener,startCalendar.get(Calendar.YEAR),startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
		case R.id.end_time_text:
			timeIdentifying = 2;
			DatePickerDialog endPickerDialog = new DatePickerDialog(this, dateListener,endCalender.get(Calendar.YEAR),endCalender.get(Calendar.MONTH), endCalender.get(Calendar.DAY_OF_MONTH));
			endPickerDialog.show();
			break;
		case R.id.end_text_but:
			timeIdentifying = 2;
			DatePickerDialog endButPickerDialog = new DatePickerDialog(this, dateListener,endCalender.get(Calendar.YEAR),endCalender.get(Calendar.MONTH), endCalender.get(Calendar.DAY_OF_MONTH));
			endButPickerDialog.show();
			break;
		case R.id.cancel_but1:
			// where is true only when the dialog came from checkData; cancelling then drops the
			// collected hint text.
			if(where){
				hint = "";
			}
			hintDlg.dismiss();
			break;
		case R.id.confirm_but1:
			// Confirming missing fields goes on to the final confirmation using cuoponN and
			// cuoponNum captured by checkData; otherwise the dialog was the back prompt and the
			// screen closes with a slide animation.
			if(where){
				String str = "即将生成：" + cuoponN + "优惠券，优惠券张数为："+ cuoponNum + "张";
				showWarnDialog(str);
				hintDlg.dismiss();
			}else{
				finish();
				hintDlg.dismiss();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
			break;
		case R.id.cancel_nostopdata_but:
			noDataDlg.dismiss();
			break;
		case R.id.confirm_nostopdata_but:
			Intent intent = new Intent(MakeCouponActivity.this,PerfectStoreActivity.class);
			// When the store-info screen returns the result code WRITRDATA, onActivityResult runs
			// checkData again.
			startActivityForResult(intent, WRITRDATA);
			noDataDlg.dismiss();
			break;
		case R.id.picture_text:		//拍照获取图片
			doTakePhoto();
			dlg.dismiss();
			break;
		case R.id.photo_album_text:	//从相册中去获取
			doPickPhotoFromGallery();
			dlg.dismiss();
			break;
		case R.id.cancel_picture:
			dlg.dismiss();
			break;
		case R.id.cancel_but:
			// Declining the final confirmation still stores the draft.
			saveData();
			warnDlg.dismiss();
			break;
		case R.id.affirm_but:
			// makeCoupon dismisses warnDlg itself before showing progress.
			makeCoupon();
			break;
		default:
			break;
		}
	}
	
	private void doTakePhoto() {
		try {
			// EXTRA_OUTPUT makes the camera write the full image to this fixed file, so it is
			// overwritten by each shot.
			path = Environment.getExternalStorageDirectory() + "/+123.jpg";
			Intent intent = getTakePickIntent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(path))); 
			startActivityForResult(intent,CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "获取照片错误", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, "获取照片错误", Toast.LENGTH_LONG).show();
		}
	}

	private static Intent getTakePickIntent(String action) {
		Intent intent = new Intent();
		// Asks the target to return its bitmap in the "data" extra.
		intent.putExtra("return-data", true);
		intent.setAction(action);
		return intent;
	}
	
	private void doPickPhotoFromGallery() {
		try {
			Intent intent = getPhotoPickIntent();
			startActivityForResult(intent, UPLOAD_IMAGE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "获取照片错误", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Always writes under id 1. db stays open for later saves and the delete on success; it is
	 * closed in onDestroy.
	 */
	private void saveData(){
		if (makeCuoponVo == null) {
			makeCuoponVo = new MakeCuoponVo();
		}
		makeCuoponVo.setId(1L);
		// picPath may be null, which stores the draft without a picture.
		makeCuoponVo.setPhotoPath(picPath);
		makeCuoponVo.setCouponName(couponName.getText().toString());
		makeCuoponVo.setCouponNumber(couponNumber.getText().toString());
		makeCuoponVo.setCouponPrice(couponPrice.getText().toString());
		makeCuoponVo.setCouponDescribe(couponDescribe.getText().toString());
		makeCuoponVo.setCouponUse(couponUse.getText().toString());
		makeCuoponVo.setEndTime(endTime.getText().toString());
		makeCuoponVo.setStartTime(startTime.getText().toString());
		try {
			db.save(makeCuoponVo);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	/**
	 * True while the hint dialog lists missing fields from checkData; false when it is the back
	 * prompt.
	 */
	private boolean where;
	String hint = null;	
	/**
	 * Numbers each missing optional item, so no picture and an empty description give "1. …\n2.
	 * …\n"; an empty start date, end date or count aborts with a toast and no dialog. Any listed
	 * item sets where and opens the hint dialog; an empty list goes straight to the final
	 * confirmation.
	 */
	private void checkData(){
		int noData = 0;
		hint = "";
		// Kept in fields because the hint dialog's confirm button builds its message from them
		// later.
		cuoponN =couponName.getText().toString();
		String cuoponU = couponUse.getText().toString();
		String cuoponP = couponPrice.getText().toString();
		cuoponNum = couponNumber.getText().toString();
		String startT = startTime.getText().toString();
		String endT = endTime.getText().toString();
		String cuoponD = couponDescribe.getText().toString();
		if(picPath==null){
			hint =hint+ (++noData) + ". 优惠券图片" + "\n";
		}
		if(cuoponN.equals("")){
			hint =hint+ (++noData) + ". 优惠券名" + "\n";
		}
		if(cuoponP.equals("")){
			hint =hint+ (++noData) + ". 优惠信息" + "\n";
		}
		if(cuoponD.equals("")){
			hint =hint+ (++noData) + ". 优惠详情" + "\n";
		}
		if(startT.equals("")){
			ToastShow.showToast(this, "请选择开始日期");
			return;
		}
		if(endT.equals("")){
			ToastShow.showToast(this, "结束日期");
			return;
		}
		if(cuoponU.equals("")){
			hint = hint + (++noData) + ". 使用说明" + "\n";
		}
		if(cuoponNum.equals("")){
			ToastShow.showToast(this, "请输入优惠券张数");
			return;
		}
		// hint was reset to "" at the start, so only the length decides here.
		if(hint!=null&&hint.length()>0){
			where = true;
			hint = hint + "\n确认要继续生成吗？";
			showHintDialog("亲，您还有以下信息没有填写哟！",hint);
			return;
		}else{
			String str = "即将生成：" + cuoponN + "优惠券，优惠券张数为："+ cuoponNum + "张";
			showWarnDialog(str);
		}
	}
	private void getStoreInfo(){
		// Authenticates with the user name and password held by the application object.
		StoreApi storeApi = new StoreApi(this, application.getUserName(),application.getPassWord());
		application.getUserInfoVo().getStoreName();
		storeApi.getStoreInfo(new YHQAjaxCallback<StoreInfoVo>() {
			@Override
			public void onTimeOut() {
			}
			@Override
			public void onSuccess(StoreInfoVo object, AjaxStatus status) {
				// A store without an address offers the store-info screen instead; a found address
				// is cached so later taps skip the request. Timeout and failure callbacks show
				// nothing.
				if(object.getAddress() ==null||object.getAddress().equals("")){
					showNoData("店铺信息不完整", "店铺信息不完整无法进行优惠券制作，前去填写信息？");
					return;
				}else{
					saveAddress.saveAddress(object.getAddress());
					checkData();
				}
			}
			@Override
			public void onPre() {
			}
			@Override
			public void onFailure(AjaxStatus status, String errorVo) {
				
			}
		});
	}
	/**
	 * Reuses one dialog; the custom layout is set after show(), and its buttons are wired to
	 * onClick on every call.
	 */
	private void showNoData(String headline,String content){
		if(noDataDlg == null){
			noDataDlg = new AlertDialog.Builder(MakeCouponActivity.this).create();
		}
		noDataDlg.show();
		noDataDlg.getWindow().setContentView(R.layout.dialog_nostopdata);
		((TextView)noDataDlg.findViewById(R.id.headline)).setText(headline);
		((TextView)noDataDlg.findViewById(R.id.hint_text)).setText(content);
		((Button)noDataDlg.findViewById(R.id.cancel_nostopdata_but)).setOnClickListener(this);
		((Button)noDataDlg.findViewById(R.id.confirm_nostopdata_but)).setOnClickListener(this);
	}
	private String cuoponN;
	private String cuoponNum;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked before the RESULT_OK filter; since WRITRDATA is not RESULT_OK, the method
		// returns right after rerunning checkData.
		if (resultCode == WRITRDATA) {
			Log.e("TEST", "进来了");
			checkData();
		}
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		// Both a gallery pick and a finished crop return here. Either way the bitmap is read from
		// the "data" extra; a result without one is ignored.
		case UPLOAD_IMAGE: // 来自相册或裁剪的图片
			if (data != null && data.getParcelableExtra("data") != null) {
				Bitmap bitmap = data.getParcelableExtra("data");
				photo.setImageBitmap(bitmap);
				photo.setScaleType(ImageView.ScaleType.FIT_XY);
				photoText.setVisibility(View.GONE);
				try {
					// saveBitmapToFile returns a plain file path, so parsing and printing it
					// leaves picPath as that path.
					Uri url = Uri.parse(saveBitmapToFile(bitmap));
					picPath = url.toString();
					// isPhotograph is not read elsewhere in this file.
					isPhotograph = true;
					Log.e("TEST", picPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case CAMERA_WITH_DATA:		// 来自相机的图片
			// The crop started there reports back under UPLOAD_IMAGE.
			doCropPhoto(data);
			break;
		}
	}
	
	/**
	 * Every call overwrites the same tailor file, so only the latest picture is kept; the bitmap
	 * is written as PNG, for which the quality value 100 has no effect. Errors on close are
	 * swallowed, while open and write errors reach the caller.
	 */
	public static String saveBitmapToFile(Bitmap bitmap) throws IOException {
		buildFile();
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(tailor));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.fillInStackTrace();
				}
			}
		}
		return tailor.getPath();
	}
	
	/**
	 * 剪裁图片
	 * 
	 * @param data
	 */
	private void doCropPhoto(Intent data) {
		Uri currImageURI;
		if (data != null) {
			if (data.getExtras() != null) // 如果有数据
			{
				File file = getFile(getBitmap(data));
				if (file == null) {
					Toast.makeText(this, "获取照片错误", Toast.LENGTH_LONG).show();
					return;
				}
				currImageURI = Uri.fromFile(file);
			} else
				currImageURI = data.getData();
		} else
			currImageURI = Uri.fromFile(new File(path));
		try {
			// 启动裁剪
			Intent intent = getCropImageIntent(currImageURI);
			startActivityForResult(intent, UPLOAD_IMAGE);
		} catch (Exception e) {
			Toast.makeText(this, "获取照片错误", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns null only when external storage is not mounted; the name uses the current time with
	 * a 12-hour hour field.
	 */
	private File getFile(Bitmap bitmap) {
		File file = null;
		// 获取SDCard状态
		String state = Environment.getExternalStorageState();
		// 判断SDCard是否存在
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String name = DateFormat.format("yyyyMMdd_hhmmss",
					Calendar.getInstance(Locale.CHINA)) + ".jpg";
			if (!PHOTO_DIR.isDirectory()) {
				PHOTO_DIR.mkdirs();
			}
			file = new File(PHOTO_DIR, name);
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.flush();
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return file;
	}

	private Bitmap getBitmap(Intent data) {
		// 从返回的资料中获取Bitmap
		return (Bitmap) data.getExtras().get("data");
	}
	/**
	 * 切图的Intent
	 * 
	 * @param photoUri
	 *            数据
	 * @return 裁剪图片的Intent
	 */
	private static Intent getCropImageIntent(Uri photoUri) {
		// Crops to a 2:1 ratio at 400 by 200 pixels and, through return-data, sends the result
		// back as the "data" bitmap that the UPLOAD_IMAGE branch reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	/**
	 * 得到sd卡根目录
	 * 
	 * @return sd卡根目录路径
	 */
	public static String getFilePath() {
		return Environment.getExternalStorageDirectory().toString();
	}
	
	/**
	 * 获取跳转到相册中的intent
	 * 
	 * @return 跳转到相册的Intent
	 */
	private static Intent getPhotoPickIntent() {
		// Carries the same crop extras as the crop intent, so a picker that honours them returns a
		// cropped "data" bitmap; without one the result is ignored.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		return intent;
	}
	/**
	 * Progress dialog shown while uploading; each outcome in handle dismisses it.
	 */
	private SimpleProgressDialog dialog;
	private Gson gson ;
	/**
	 * Supplies the credentials for StoreApi and UserApi.
	 */
	private YhqApplication application;
	/**
	 * Reads the picture at picPath, converts it to bytes at quality 90 and makes it the one entry of
	 * imgFileList. Any failure is only logged, so the list may stay empty.
	 */
	private void getImage() {
		if (picPath != null && !(picPath.equals(""))) {
			try {
				byte[] imgFile = ImgUtil.Bitmap2Bytes(ImgUtil.loadImgFormPath(picPath,1000), 90);
				Log.e("TEST", imgFile.length + "");
				if (imgFileList == null) {
					imgFileList = new ArrayList<byte[]>();
				}
				// Cleared so a repeated submission sends one image, not several.
				imgFileList.clear();
				imgFileList.add(imgFile);
			} catch (Exception e) {
				Log.e("***************error*********************", "图片转为byte异常");
			}
		}
	}
	/**
	 * Sends the form as request parameters; the start date gets " 00:00:00" and the end date "
	 * 23:59:59", so a "…-03-05" end date still includes that whole day. The outcome is reported on
	 * handle.
	 */
	private void makeCoupon(){
		getImage();
		warnDlg.dismiss();
		dialog.show();
		UserApi userApi = new UserApi(this, application.getUserName(),application.getPassWord());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("templetId", 1);
		params.put("title", couponName.getText().toString());
		params.put("favorableDescription", couponDescribe.getText().toString());
		params.put("favorablePrice", couponPrice.getText().toString());
		params.put("startTime", startTime.getText().toString()+" 00:00:00");
		params.put("endTime", endTime.getText().toString()+" 23:59:59");
		params.put("useDescription", couponUse.getText().toString());
		params.put("count", couponNumber.getText().toString());
		try{
			// If no image bytes were collected, the coupon is sent without a picture through
			// makeCouponWithoutPicture.
			if(imgFileList!=null&&imgFileList.size()>0){
				userApi.makeCoupon(this,params,imgFileList,handle);
			}else{
				Log.e("TEST", "没有图片");
				userApi.makeCouponWithoutPicture(this,params,handle);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			dialog.dismiss();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			dialog.dismiss();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			dialog.dismiss();
		} catch (IOException e) {
			e.printStackTrace();
			dialog.dismiss();
		}
	}
	/**
	 * Reacts to the upload result codes: 500 is a failure with a JSON error body, -101 a timeout
	 * and 200 success, while 8888 and 8889 are only logged. Each handled outcome waits 2000 ms
	 * before closing the progress dialog.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 500:
				Log.e("-------------","上传失败");
				final String data = (String)msg.obj;
				new Handler().postDelayed(new Runnable(){   
					public void run() {   
						DefaultError	defaultError = null;
						try{
							Type type = new TypeToken<DefaultError>() {}.getType();
							// A body that does not parse leaves defaultError null, so no message
							// is shown, though the draft is still saved.
							defaultError = gson.fromJson(data, type);
						}catch(Exception e){
							
						}
						dialog.dismiss();
						saveData();
						if(defaultError!=null){
							ToastShow.showToast(MakeCouponActivity.this, defaultError.getErrorMessage());
						}
					}
				}, 2000);
				break;
			case -101:
				Log.e("-------------","上传超时");
				new Handler().postDelayed(new Runnable(){   
					public void run() {   
						dialog.dismiss();
						saveData();
					}
				}, 2000);
				break;
			case 8888:
				Log.e("-------------","88888");
				break;
			case 8889:
				Log.e("-------------","8889");
				break;
			case 200:
				Log.e("-------------","上传成功");
				new Handler().postDelayed(new Runnable(){   
					public void run() {   
						dialog.dismiss();
						ToastShow.showToast(MakeCouponActivity.this, "上传成功");
						// The runnable continues after finish(), so the picture file and the draft
						// are removed while the screen is closing.
						finish();
						if(tailor!=null&&tailor.exists()){
							tailor.delete();
						}
						try {
							// Deleting every draft row means the next visit starts with an empty
							// form.
							db.deleteAll(MakeCuoponVo.class);
							db.close();
						} catch (DbException e) {
							Log.e("***************error*********************", "上传成功后数据删除数据库关闭异常");
							e.printStackTrace();
						}
					}
				}, 2000);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Same pattern as the other dialogs: created once, shown, then the layout is set and its rows
	 * wired to onClick.
	 */
	private void showDialog(){
		if(dlg == null){
			dlg = new AlertDialog.Builder(this).create();
		}
		dlg.show();
		dlg.getWindow().setContentView(R.layout.dialog_picture);
		((TextView)dlg.findViewById(R.id.picture_text)).setOnClickListener(this);
		((TextView)dlg.findViewById(R.id.photo_album_text)).setOnClickListener(this);
		((TextView)dlg.findViewById(R.id.cancel_picture)).setOnClickListener(this);
	}
	private void showWarnDialog(String str){
		if(warnDlg == null){
			warnDlg = new AlertDialog.Builder(this).create();
		}
		warnDlg.show();
		// The layout is set after show(), and the buttons are looked up on the dialog afterwards.
		warnDlg.getWindow().setContentView(R.layout.warn_dialog);
		((TextView)warnDlg.findViewById(R.id.hint_text)).setText(str);
		((Button)warnDlg.findViewById(R.id.cancel_but)).setOnClickListener(this);
		((Button)warnDlg.findViewById(R.id.affirm_but)).setOnClickListener(this);
	}
	private void showHintDialog(String headline,String content){
		if(hintDlg == null){
			hintDlg = new AlertDialog.Builder(this).create();
		}
		hintDlg.show();
		// The hint dialog serves both the back prompt and the missing-fields list, told apart only
		// by where.
		hintDlg.getWindow().setContentView(R.layout.dialog_make_coupon);
		((TextView)hintDlg.findViewById(R.id.headline)).setText(headline);
		((TextView)hintDlg.findViewById(R.id.hint_text)).setText(content);
		((Button)hintDlg.findViewById(R.id.cancel_but1)).setOnClickListener(this);
		((Button)hintDlg.findViewById(R.id.confirm_but1)).setOnClickListener(this);
	}
	@Override
	protected void onDestroy() {
		// Closes the database opened in initView.
		db.close();
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like the back button: draft saved, then the leave prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveData();
			where = false;
			showHintDialog("返回", "放弃优惠券制作？");
		}
		return false;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (makeCuoponVo == null) {
			makeCuoponVo = new MakeCuoponVo();
		}
		makeCuoponVo.setId(1L);
		makeCuoponVo.setPhotoPath(picPath);
		makeCuoponVo.setCouponName(couponName.getText().toString());
		makeCuoponVo.setCouponNumber(couponNumber.getText().toString());
		makeCuoponVo.setCouponPrice(couponPrice.getText().toString());
		makeCuoponVo.setCouponDescribe(couponDescribe.getText().toString());
		makeCuoponVo.setCouponUse(couponUse.getText().toString());
		makeCuoponVo.setEndTime(endTime.getText().toString());
		makeCuoponVo.setStartTime(startTime.getText().toString());
		outState.putParcelable("outStateData", makeCuoponVo);
	}
	
}
