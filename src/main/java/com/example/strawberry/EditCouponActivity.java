/*
 * Screen for editing an existing coupon. It loads the coupon named by the "couponId" intent extra
 * through DiscountCouponApi, fills the form, lets the user pick dates and a picture from the
 * camera or the gallery, then posts the edited fields back. Every click, including buttons inside
 * the dialogs it inflates, goes to the single onClick switch. The where flag tells the shared hint
 * dialog whether confirming means "go on saving" or "leave the screen". A picked picture passes
 * through onActivityResult into the tailor file and then into imgFileList, and whether that list
 * is empty decides which upload call updateCoupon makes.
 */
package com.example.strawberry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.EditCouponVo;
import com.example.strawberry.Vo.GetDefaultError;
import com.example.strawberry.tools.ImgUtil;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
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
 * The activity is also the click listener for the buttons inside each inflated dialog layout, so
 * every id handled in onClick belongs either to this screen or to one of those dialogs.
 */
public class EditCouponActivity extends Activity implements View.OnClickListener {
	
	private ImageButton back;
	private YhqApplication application;
	private DiscountCouponApi couponApi;
	private EditCouponVo editCuoponVo;
	private TextView startTime, endTime, makeCuopom, photoText;
	private EditText couponName, couponPrice, couponUse, couponNumber, couponDescribe;
	private Gson gson;
	/**
	 * After a pick it holds one compressed image, written by getImage. While it is empty,
	 * updateCoupon sends the edit without a picture.
	 */
	private List<byte[]> imgFileList;
	/**
	 * wsPicPath is set when the loaded coupon already has a server picture, and picPath is set
	 * after a local pick. The save check reports a missing picture only when both are null.
	 */
	private String startTimeStr, endTiemStr, cuoponN, cuoponNum, wsPicPath;
	// 获取日期类
	private Calendar calendar;
	private Button startBut, endBut;
	private SimpleProgressDialog dialog;
	private File cuopon;
	/**
	 * Set to 1 by the start-date cases and 2 by the end-date cases. dateListener writes to the
	 * start field when it is 1 and to the end field otherwise.
	 */
	private int timeIdentifying;
	private ImageView photo;
	/**
	 * Each dialog is created on first use and then reused, with its content view set again every
	 * time it is shown.
	 */
	private AlertDialog warnDlg, dlg, failDld,hintDlg;
	private String picPath,path;
	/**
	 * Built by the save validation as a numbered list of missing fields, then shown in the hint
	 * dialog.
	 */
	String hint = null;
	byte[] imgFile;
	  
	//相册
    public final static File PHOTO_DIR = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera");
    // 从相册中取图片
    private final static int UPLOAD_IMAGE = 1;
    // 从相机取得图片
    private static final int CAMERA_WITH_DATA = 3023;
    /**
     * where is true while the hint dialog lists missing fields, so its confirm button opens the
     * save warning. It is false for the back prompt, so confirm closes the screen.
     */
    private boolean where,isOK;
    /**
     * Static so that the static saveBitmapToFile can write to it. buildFile assigns it on every
     * onCreate, and getImage reads the same file back.
     */
    private static File tailor;
    
    
    /**
     * buildFile runs first so the picture files exist before any pick. initView must come before
     * initData, because it creates couponApi and the views that the load callback fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_make_coupon);
    	gson = new GsonBuilder().enableComplexMapKeySerialization().create();
    	where = false;
    	isOK = false;
    	buildFile();
    	initView();
    	initData();
    }
    
	/**
	 * Default dates are today for the start and one month later for the end, both in the
	 * yyyy-MM-dd text form that the date cases in onClick parse back.
	 */
	private void initView() {
		calendar = Calendar.getInstance();
		// This pattern must match the one onClick uses to parse the date fields and the one
		// dateListener writes, or opening a picker cannot read the shown date.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		
		Date date=new Date();
		c.setTime(date);
		c.add(Calendar.MONTH, 1);
		
		
		String startDateText = formatter.format(calendar.getTime());
		((TextView)findViewById(R.id.title_text)).setText("优惠券编辑");
		
		
		String endDateText = formatter.format(c.getTime());
		// The API object carries the user name and password stored on the application, and
		// initData uses it at once.
		application = (YhqApplication) getApplication();
		couponApi = new DiscountCouponApi(this, application.getUserName(),
				application.getPassWord());
		// Starts empty, so saving without choosing a new picture takes the no-picture upload path.
		imgFileList = new ArrayList<byte[]>();
		dialog = new SimpleProgressDialog(this);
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
		makeCuopom.setText("完成");
		// Both the date text and its button open the same picker, so each date has two click cases
		// in onClick that differ only in their view ids.
		endTime.setOnClickListener(this);
		startTime.setOnClickListener(this);
		back.setOnClickListener(this);
		photo.setOnClickListener(this);
		startBut.setOnClickListener(this);
		endBut.setOnClickListener(this);		
		makeCuopom.setOnClickListener(this);

	}
	
	/**
	 * Requests the coupon by the id extra. onPre and onTimeOut do nothing, so only success fills
	 * the form and only failure shows a dialog.
	 */
	private void initData(){
		String couponId = getIntent().getStringExtra("couponId");
		couponApi.getEditCoupon(couponId, new YHQAjaxCallback<EditCouponVo>() {

			@Override
			public void onTimeOut() {
				
			}

			@Override
			public void onSuccess(EditCouponVo object, AjaxStatus status) {
				
				// Stored even when null. updateCoupon takes the coupon id from the intent, so
				// saving does not depend on this callback.
				editCuoponVo = object;
				
				if (object != null) {
					

					String count = object.getCount();
					String picturePath = object.getShowPicture();
					
					Log.e("优惠券张数", object.getCount());
					
					couponName.setText(object.getTitle());
					couponPrice.setText(object.getFavorablePrice());
					couponNumber.setText(count);
					// Keeps the first ten characters, the length of a yyyy-MM-dd date, so the
					// pickers can parse the field later.
					startTime.setText(object.getStartTime().substring(0, 10));
					endTime.setText(object.getEndTime().substring(0, 10));

					// These two fields are set only here and only logged. The pickers open at the
					// date the TextView shows, so a chosen date is where the picker reopens.
					startTimeStr = object.getStartTime().substring(0, 10);
					endTiemStr = object.getEndTime().substring(0, 10);

					Log.e("TEST", "开始时间" + startTimeStr + "-------------结束时间"
							+ endTiemStr);
					Log.e("TEST", "图片地址" + Config.BASE_WS_URL + Config.ASSETS + picturePath);
					// A picture is shown only for a non-empty path. Setting wsPicPath here is what
					// lets a save pass the picture check without a new pick.
					if (object.getShowPicture()!=null && !object.getShowPicture().equals("")) {
						AQuery aq = new AQuery(EditCouponActivity.this);
						// With AQuery's image(url, memCache, fileCache, targetWidth, fallbackId)
						// form, this skips the memory cache, uses the file cache and scales to a
						// width of 300.
						aq.id(photo)
								.image(Config.BASE_WS_URL + Config.ASSETS + picturePath, false,
										true, 300, -1);
						wsPicPath = object.getShowPicture();
						// Matches what onActivityResult does for a local pick: stretch the image
						// to the view and hide the placeholder text.
						photo.setScaleType(ImageView.ScaleType.FIT_XY);
						photoText.setVisibility(View.GONE);
					}

					if (object.getUseDescription()!=null) {
						couponUse.setText(object.getUseDescription());
					}
					
					if (object.getFavorableDescription()!=null) {
						String favorableDescription=object.getFavorableDescription();
						// The stored description marks line breaks as "<br>". They become newlines
						// for editing, and updateCoupon sends the field back as typed.
						favorableDescription=favorableDescription.replaceAll("<br>", "\n");
						couponDescribe.setText(favorableDescription);
					}

				
				}

			}

			@Override
			public void onPre() {
				
			}

			@Override
			public void onFailure(AjaxStatus status, String e) {
				// The error body is parsed into DefaultError. If parsing yields null, no dialog
				// appears. Otherwise the dialog's OK button closes the screen.
				DefaultError error = GetDefaultError.getDefaultError(e);
				if (error != null) {
					failShowDialog(error.getErrorMessage());
				}
			}
		});
		
	}
	
	/**
	 * Creates the zcm folder under external storage first, because createNewFile needs an existing
	 * parent. IOExceptions are only printed. tailor is the file later overwritten by
	 * saveBitmapToFile.
	 */
	private void buildFile() {
    	File DIR_IMAGES =new File(Environment.getExternalStorageDirectory()+"/zcm");

    	cuopon = new File(DIR_IMAGES + "/cuoponIcom.jpg");

    	if (!DIR_IMAGES.exists()) {
    		DIR_IMAGES.mkdirs();
    	}

    	if (!cuopon.exists()) {
    		try {
    			cuopon.createNewFile();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	tailor = new File(DIR_IMAGES + "/editcuoponIcom.jpg");

    	if (!tailor.exists()) {
    		try {
    			tailor.createNewFile();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clearing where makes the hint dialog's confirm button finish the activity instead of
		// saving.
		case R.id.back:
		    where = false;
			showHintDialog("返回", "放弃编辑券制作？");
			break;
		// Missing picture, name, price info, description and usage notes are soft: each adds a
		// numbered line. For example, an empty name and empty usage notes give "1. name" then "2.
		// usage notes". Missing dates or count stop the save with a toast.
		case R.id.make_cuopom_text:
			int i = 0;
			hint = "";
			cuoponN = couponName.getText().toString();
			String cuoponU = couponUse.getText().toString();
			String cuoponP = couponPrice.getText().toString();
			cuoponNum = couponNumber.getText().toString();
			String startT = startTime.getText().toString();
			String endT = endTime.getText().toString();
			String cuoponD = couponDescribe.getText().toString();
			
			if (wsPicPath == null && picPath == null) {
				hint = hint + (++i) + "." + " 优惠券图片" + "\n";
			}
			
			if (cuoponN.equals("")) {
				hint = hint + (++i) + "." + " 优惠券名" + "\n";
			}
			
			if (cuoponP.equals("")) {
				hint = hint + (++i) + "." + " 优惠信息" + "\n";
			}
			
			if (cuoponD.equals("")) {
				hint = hint + (++i) + "." + " 优惠详情" + "\n";
			}

			// These checks return before any dialog opens, so the date and count fields must be
			// filled before anything is sent.
			if (startT.equals("")) {
				ToastShow.showToast(this, "请选择开始日期");
				return;
			}

			if (endT.equals("")) {
				ToastShow.showToast(this, "结束日期");
				return;
			}
			
			if (cuoponU.equals("")) {
				hint = hint + (++i) + "." + " 使用说明" + "\n";
			}
			if (cuoponNum.equals("")) {
				ToastShow.showToast(this, "请输入优惠券张数");
				return;
			}
			
			// hint starts as "", so any content means at least one soft field is empty. The user
			// may still go on, in which case where routes confirm to the save warning.
			if (hint!=null&&hint.length()>0) {
				where=true;
	            hint=hint+"\n确认要继续生成吗？";
	            showHintDialog("亲，您还有以下信息没有填写哟！",hint);
			}else{
				// With nothing missing, the warning dialog opens straight away, and its affirm
				// button calls updateCoupon.
				String hin = "即将保存：" + cuoponN + "优惠券，优惠券张数为：" + cuoponNum
						+ "张";
				showWarnDialog(hin);
			}
			break;
		case R.id.photo:
			showDialog();
			break;
		// Replaces calendar with the date currently shown, so the picker opens on it. This relies
		// on the text being yyyy-MM-dd, as written by initView, initData and dateListener.
		case R.id.start_time_text:
			timeIdentifying = 1;
			calendar = Calendar.getInstance();
			Log.e("TEST**********", startTime.getText().toString());
			Date selectTime1 = null;
			try {
				selectTime1 = new SimpleDateFormat("yyyy-MM-dd")
						.parse(startTime.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			 calendar.setTime(selectTime1);
			DatePickerDialog dialog1 = new DatePickerDialog(this, dateListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog1.show();
			break;
		case R.id.start_text_but:
			timeIdentifying = 1;
			calendar = Calendar.getInstance();
			Date selectTime = null;
			try {
				selectTime = new SimpleDateFormat("yyyy-MM-dd")
						.parse(startTime.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			calendar.setTime(selectTime);
			DatePickerDialog dialog = new DatePickerDialog(this, dateListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
		case R.id.end_time_text:
			timeIdentifying = 2;
			calendar = Calendar.getInstance();
			Log.e("TEST**********", endTime.getText().toString());
			Date endTime1 = null;
			try {
				endTime1 = new SimpleDateFormat("yyyy-MM-dd").parse(endTime.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			calendar.setTime(endTime1);
			DatePickerDialog dialog3 = new DatePickerDialog(this, dateListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog3.show();
			break;
		// The local Date named endTime shadows the field, hence this.endTime for the TextView.
		case R.id.end_text_but:
			timeIdentifying = 2;
			calendar = Calendar.getInstance();
			Date endTime = null;
			try {
				endTime = new SimpleDateFormat("yyyy-MM-dd").parse(this.endTime.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			calendar.setTime(endTime);
			DatePickerDialog dialog2 = new DatePickerDialog(this, dateListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog2.show();
			break;
		// OK button of the load-failure dialog: the screen is closed because there is no coupon to
		// edit.
		case R.id.exchange_fail_ok:
			finish();
			break;
		// Cancelling the missing-fields list drops it, so the next save rebuilds it from scratch.
		case R.id.cancel_but1:
			if (where) {
				hint = "";
			}
			hintDlg.dismiss();
			break;
		// where picks the meaning of confirm. True opens the save warning, with the wording "即将生成"
		// rather than the "即将保存" used when nothing is missing. False leaves the screen with a
		// slide animation.
		case R.id.confirm_but1:
			// 点击确认 
			if (where) {
				String hin = "即将生成：" + cuoponN + "优惠券，优惠券张数为：" + cuoponNum
						+ "张";
				showWarnDialog(hin);
				hintDlg.dismiss();
			}else{
				finish();
				hintDlg.dismiss();
				 this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
			
			break;
		// Each picture-source choice closes the source dialog after starting its intent.
		case R.id.picture_text:
			doTakePhoto();
			dlg.dismiss();
			break;
		case R.id.photo_album_text:
			doPickPhotoFromGallery();
			dlg.dismiss();
			break;
		case R.id.cancel_picture:
			dlg.dismiss();
			break;
		case R.id.cancel_but:
			warnDlg.dismiss();
			break;
		case R.id.affirm_but:
			updateCoupon();
			break;
		default:
			break;
		}
	}
	
	// 调用系统相机获取照片
	private void doTakePhoto() {
		// The camera writes the full-size image to path through EXTRA_OUTPUT. path stays in a
		// field so doCropPhoto can fall back to it when the camera returns no data.
		try {
			path = Environment.getExternalStorageDirectory() + "/+123.jpg";
			Intent intent = getTakePickIntent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(path))); // 原图
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "获取照片错误", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, "获取照片错误", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * return-data asks the target activity to put the bitmap in the result's "data" extra.
	 */
	private static Intent getTakePickIntent(String action) {
		Intent intent = new Intent();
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
	
	//上传优惠券
    private void updateCoupon(){
		// The warning dialog is closed and the progress dialog shown. Each caught exception
		// dismisses the progress dialog itself, because handle will get no message to do it.
		warnDlg.dismiss();
		dialog.show();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("couponId", getIntent().getStringExtra("couponId"));
		params.put("templetId", 1);
		params.put("title", couponName.getText().toString());
		params.put("favorableDescription", couponDescribe.getText().toString());
		params.put("favorablePrice", couponPrice.getText().toString());
		// The start date is padded to the first second of its day and the end date to the last, so
		// the coupon covers the whole end day.
		params.put("startTime", startTime.getText().toString()+" 00:00:00");
		params.put("endTime", endTime.getText().toString()+" 23:59:59");
		params.put("useDescription", couponUse.getText().toString());
		params.put("count", couponNumber.getText().toString());
		try {
			//无图
			if (imgFileList == null || imgFileList.size()==0) {
				Log.e("TEST","没有图片");
				couponApi.upDataCouponWithoutPicture(this, params, handle);
			}else{//有图
				
				couponApi.upDataCoupon(this, params, imgFileList, handle);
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled or failed results, and results without a bitmap, are ignored, leaving the
    	// current picture in place.
    	if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // Both the gallery pick and the crop started by doCropPhoto report under UPLOAD_IMAGE,
            // so both deliver their bitmap through the "data" extra read here.
            case UPLOAD_IMAGE:
                if (data != null && data.getParcelableExtra("data") != null) {
                    Bitmap bitmap = data.getParcelableExtra("data");
                    photo.setImageBitmap(bitmap);
                    photo.setScaleType(ImageView.ScaleType.FIT_XY);
		            photoText.setVisibility(View.GONE);
		            Uri url;
		            
		            
					try {
						// The bitmap is written to tailor and its path is kept in picPath, which
						// satisfies the picture check. getImage then reloads the file into
						// imgFileList. On IOException the view already shows the new bitmap, but
						// picPath and the list stay unchanged.
						url = Uri.parse(saveBitmapToFile(bitmap));
						picPath = url.toString();
						Log.e("TEST", picPath);
						getImage();  
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                break;
            // The camera result is not used directly. It goes to the cropper, whose result returns
            // as UPLOAD_IMAGE.
            case CAMERA_WITH_DATA:
                doCropPhoto(data);
                break;
            }
        }
    	
	}
    
	/**
	 * Overwrites tailor as a PNG, for which the quality value of 100 is ignored. The stream is
	 * closed in finally, and a close failure is swallowed. Returns the file path, which the caller
	 * parses as a Uri.
	 */
	public static String saveBitmapToFile(Bitmap bitmap) throws IOException {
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
	 * The image to crop comes from one of three sources: a bitmap in the extras, saved to a file
	 * first; the result's data Uri; or, when the result is null, the file the camera wrote at
	 * path.
	 */
	private void doCropPhoto(Intent data) {
        Uri currImageURI;
		if (data != null) {
            if (data.getExtras() != null) {
                File file = getFile(getBitmap(data));
                if (file == null) {
                    Toast.makeText(this, "获取照片错误", Toast.LENGTH_LONG).show();
                    return;
                }
                currImageURI = Uri.fromFile(file);
            } else {
                currImageURI = data.getData();
            }
        } else {
            currImageURI = Uri.fromFile(new File(path));
        }

        try {
            // 启动gallery去剪辑这个照片
            final Intent intent = getCropImageIntent(currImageURI);
            startActivityForResult(intent, UPLOAD_IMAGE);
        } catch (Exception e) {
            Toast.makeText(this, "获取照片错误", Toast.LENGTH_LONG).show();
        }
    }
    
  /**
   * Returns null when external storage is not mounted, which doCropPhoto reports with a toast.
   * Otherwise the bitmap is saved as a time-stamped file in PHOTO_DIR, and the directory is
   * created if needed.
   */
  private File getFile(Bitmap captureBmp) {
        File file = null;

        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        // 系统相机默认处理好的bitmap位图，是在onActivityResult返回的data中，不用去找照片
        String name = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        FileOutputStream fileOutputStream = null;
        if (!PHOTO_DIR.isDirectory()) {
            PHOTO_DIR.mkdirs();
        }
        // 通过路径创建保存文件
        file = new File(PHOTO_DIR, name);
        try {
            // 获取文件的流对象
            fileOutputStream = new FileOutputStream(file);

            captureBmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    // 关闭流
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }
  
  private Bitmap getBitmap(Intent data) {
      return (Bitmap) data.getExtras().get("data");
  }

  /**
   * Crops to a 2:1 aspect at 400 by 200 pixels. return-data places the result bitmap in the "data"
   * extra that onActivityResult reads.
   */
  private static Intent getCropImageIntent(Uri photoUri) {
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

  public static String getFilePath() {
      return Environment.getExternalStorageDirectory().toString(); // 取得sdcard文件路径
  }
  
  /**
   * Asks for any image with the same crop extras as the crop intent. onActivityResult uses the
   * result only when it carries a "data" bitmap.
   */
  private static Intent getPhotoPickIntent() {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
      intent.setType("image/*"); // 直接去查看android多媒体的数据类型
      intent.putExtra("crop", "true");
      intent.putExtra("aspectX", 2);
      intent.putExtra("aspectY", 1);
      intent.putExtra("outputX", 400);
      intent.putExtra("outputY", 200);
      intent.putExtra("return-data", true);
      return intent;
  }
  
	/**
	 * 日历监听事件
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		// monthOfYear is zero-based, so 1 is added, and month and day are padded to two digits.
		// For example, monthOfYear 2 and dayOfMonth 5 give "-03-05", and monthOfYear 11 gives
		// month "12" unpadded.
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String str = null;
			// 传递过来的年、月、日
			if (monthOfYear + 1 < 10) {
				str = year + "-" + "0" + (monthOfYear + 1) + "-" + dayOfMonth;
				if (dayOfMonth < 10) {
					str = year + "-" + "0" + (monthOfYear + 1) + "-" + "0"
							+ dayOfMonth;
				}
			} else {
				str = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
				if (dayOfMonth < 10) {
					str = year + "-" + (monthOfYear + 1) + "-" + "0"
							+ dayOfMonth;
				}
			}
			if (timeIdentifying == 1) {
				startTime.setText(str);
			} else {
				endTime.setText(str);
			}
		}
	};
	
	/**
	 * Reacts to the upload's messages by their what code. Codes 200, 500 and -101 each act after a
	 * 2000 ms delay, and only 200 closes the screen and calls application.setShare(true).
	 */
	private Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				Log.e("-------------", "上传成功");
				new Handler().postDelayed(new Runnable() {
					public void run() {
						dialog.dismiss();
						ToastShow.showToast(EditCouponActivity.this, "上传成功");
						finish();
						application.setShare(true);
					}
				}, 2000);
				break;
			case 500:
				Log.e("-------------", "上传失败");
				// For code 500, obj is read as a JSON string and parsed into DefaultError. If
				// parsing fails, the progress dialog is dismissed without a toast.
				final String data = (String) msg.obj;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						DefaultError error = null;
						try {
							Type type = new TypeToken<DefaultError>() {
							}.getType();
							error = gson.fromJson(data, type);
						} catch (Exception e) {
							error = null;
						}
						dialog.dismiss();// 关闭旋转的加载等待页面
						if (error != null) {
							ToastShow.showToast(EditCouponActivity.this,
									error.getErrorMessage());
						}
					}
				}, 2000);
				break;
			case -101:
				Log.e("-------------", "上传超时");
				new Handler().postDelayed(new Runnable() {
					public void run() {
						dialog.dismiss();// 关闭旋转的加载等待页面
					}
				}, 2000);
				break;
			// Codes 8888 and 8889 are only logged and leave the progress dialog showing.
			case 8888:
				Log.e("-------------", "88888");
				break;
			case 8889:
				Log.e("-------------", "8889");
				break;
			default:
				break;
			}

		};
	};
	
    private void getImage(){
		// Every successful pick replaces the entry, so after several picks only the last one is
		// in the list passed to upDataCoupon.
		byte[] imgFile = ImgUtil.Bitmap2Bytes(ImgUtil.loadImgFormPath(tailor.getPath(), 1000), 90);
    	// Reads back the file saveBitmapToFile just wrote, so it must run after that call
    	// succeeds.
    	Log.e("TEST", imgFile.length+"");
    	if (imgFileList == null) {
    		imgFileList = new ArrayList<byte[]>();
		}
    	imgFileList.clear();
    	imgFileList.add(imgFile);
    	Log.e("TEST", imgFileList.size()+"");
    }
	

	
	
	//选择图片来源的对话框
	private void showDialog() {
		// The content view is set after show(), and the listeners are attached again each time,
		// because setContentView inflates fresh views on every call.
		if (dlg == null) {
			dlg = new AlertDialog.Builder(this).create();
		}
		dlg.show();
		dlg.getWindow().setContentView(R.layout.dialog_picture);
		((TextView) dlg.findViewById(R.id.picture_text)).setOnClickListener(this);
		((TextView) dlg.findViewById(R.id.photo_album_text))
				.setOnClickListener(this);
		((TextView) dlg.findViewById(R.id.cancel_picture))
				.setOnClickListener(this);
	}
	
	/**
	 * Hides warn_LinearLayout in the warning layout. The affirm button starts the upload and the
	 * cancel button only closes the dialog.
	 */
	private void showWarnDialog(String str) {
		if (warnDlg == null) {
			warnDlg = new AlertDialog.Builder(this).create();
		}
		warnDlg.show();
		warnDlg.getWindow().setContentView(R.layout.warn_dialog);
		((TextView) warnDlg.findViewById(R.id.hint_text)).setText(str);
		((Button) warnDlg.findViewById(R.id.cancel_but)).setOnClickListener(this);
		((Button) warnDlg.findViewById(R.id.affirm_but)).setOnClickListener(this);
		((LinearLayout) warnDlg.findViewById(R.id.warn_LinearLayout)).setVisibility(View.GONE);
	}

	/**
	 * Shared by the back prompt and the missing-fields list. The where value set before the call
	 * decides what confirm does.
	 */
	private void showHintDialog(String headline, String content){

		if(hintDlg == null){
			hintDlg = new AlertDialog.Builder(this).create();
		}
		hintDlg.show();
		hintDlg.getWindow().setContentView(R.layout.dialog_make_coupon);
		((TextView)hintDlg.findViewById(R.id.headline)).setText(headline);
		((TextView)hintDlg.findViewById(R.id.hint_text)).setText(content);
		((Button)hintDlg.findViewById(R.id.cancel_but1)).setOnClickListener(this);
		((Button)hintDlg.findViewById(R.id.confirm_but1)).setOnClickListener(this);
	}

	/**
	 * Shows the load error text. The dialog's OK button finishes the activity through the
	 * exchange_fail_ok case.
	 */
	private void failShowDialog(String hint) {
		if (failDld == null) {
			failDld = new AlertDialog.Builder(this).create();
		}
		failDld.show();
		failDld.getWindow().setContentView(R.layout.exchange_fail_dialog_);
		((Button) failDld.findViewById(R.id.exchange_fail_ok))
				.setOnClickListener(this);
		((TextView) failDld.findViewById(R.id.hint_text)).setText(hint);
	}
	
}
