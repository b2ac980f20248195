/*
 * Screen for a store's QR-code card: it shows an existing card image from the server, lets the
 * user pick a replacement from the gallery and uploads it. When the intent carries a non-empty
 * imageUrl, the card loads from that server path; otherwise the add placeholder is shown. Picking
 * an image stores its file path in imagePath. Saving converts that path to bytes in imgFileList
 * and hands them, with the handler, to UserApi. Upload outcomes come back as Handler messages
 * keyed by status code, and on success the activity returns the extra result "yes" with result
 * code WRITRDATA and finishes.
 */
package com.example.strawberry;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.tools.ImgUtil;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.UserApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class MyTwoDimensionalCode extends Activity implements View.OnClickListener {

	private Button back;
	private ImageView addCard;
	private ImageView headIcom;
	private ImageView twoCodeIcom;
	private TextView shopName;
	private TextView hintText;
	private TextView saveCard;

	/**
	 * Result code sent back to the caller after a successful upload.
	 */
	private final int WRITRDATA = 0X65;
	private YhqApplication application;
	private UserApi userApi;
	/**
	 * File system path of the last picked image. It stays null until a pick resolves, and saveCard
	 * sends nothing without it.
	 */
	private String imagePath;
	private List<byte[]> imgFileList;// 该集合是以byte存放图片文件的
	private SimpleProgressDialog dialog;
	private Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_two_dimensional_code);
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		initView();
	}

	private void initView() {

		String imageUrl = getIntent().getStringExtra("imageUrl");
		application = (YhqApplication) getApplicationContext();
		userApi = new UserApi(MyTwoDimensionalCode.this,
				application.getUserName(), application.getPassWord());
		dialog = new SimpleProgressDialog(MyTwoDimensionalCode.this);
		imgFileList = new ArrayList<byte[]>();
		back = (Button) findViewById(R.id.button1);
		headIcom = (ImageView) findViewById(R.id.head_icom);
		twoCodeIcom = (ImageView) findViewById(R.id.two_code_icom);
		shopName = (TextView) findViewById(R.id.shop_name);
		hintText = (TextView) findViewById(R.id.hint_text);
		addCard = (ImageView) findViewById(R.id.add_two_code_icom);
		saveCard = (TextView) findViewById(R.id.save_my_card);
		
		saveCard.setOnClickListener(this);
		back.setOnClickListener(this);
		twoCodeIcom.setOnClickListener(this);
		// The head icon is registered here but has no case in onClick, so its taps reach default
		// and do nothing.
		headIcom.setOnClickListener(this);
		
		if (!(imageUrl == null || imageUrl.equals(""))) {
			hintText.setText("扫描二维码关注我的店");
			AQuery aq = new AQuery(this);
			aq.id(twoCodeIcom).image(Config.BASE_WS_URL + Config.ASSETS
							+ imageUrl, false, false, 300, -1);
		}else {
			addCard.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button1:// 返回
			finish();
			break;
		case R.id.two_code_icom:// 二维码
			Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery.putExtra("return-data", true);
			// Request code 0 is the one onActivityResult checks for.
			startActivityForResult(intentFromGallery, 0);
			break;
			
		case R.id.save_my_card://保存名片
			
			saveCard();
			
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked. A cancelled pick leaves data null; the resulting exception is
		// caught and logged by the outer catch, so imagePath keeps its previous value.
		if (requestCode == 0) {
			ContentResolver resolver = getContentResolver();
			try {
				Uri originalUri = data.getData(); // 获得图片的uri
				Bitmap bm = null;
				// 这里开始的第一部分，是通过Uri获取原图的bitmap
				try {
					if (bm != null) {
						bm.recycle();
					}
					// The decoded bitmap is only for display; the upload reads the file again from
					// imagePath.
					bm = BitmapFactory.decodeStream(resolver
							.openInputStream(originalUri));
					// 显示照片
					twoCodeIcom.setImageBitmap(bm);
					if(addCard.getVisibility()==View.VISIBLE){
						addCard.setVisibility(View.GONE);
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// Resolves the content Uri to a file path through the MediaStore DATA column. A
				// Uri without that column throws, and the outer catch logs it.
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null,
						null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();

				imagePath = cursor.getString(column_index);
				Log.e("TEST", imagePath);

			} catch (Exception e) {
				Log.e("TAG-->Error", e.toString());
			}
		}
	}
	/**
	 * Receives the upload outcome passed to updateMyCardImage: 200 success, -101 timeout, and 500
	 * failure with a JSON error body in msg.obj; 8888 and 8889 are only logged. Each handled
	 * outcome waits 2000 ms before closing the progress dialog.
	 */
	private Handler handle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 200:
				Log.e("-------------", "上传成功");
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
						ToastShow.showToast(MyTwoDimensionalCode.this, "上传成功");
						Intent resultIntent = new Intent();
						resultIntent.putExtra("result", "yes");
						MyTwoDimensionalCode.this.setResult(WRITRDATA,	resultIntent);
						finish();
					}
				}, 2000);

				break;
			case -101:
				Log.e("-------------", "上传超时");
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
					}
				}, 2000);

				break;

			case 500:
				Log.e("-------------", "上传失败");
				// The body is parsed as DefaultError; if parsing fails, the dialog just closes
				// with no toast.
				final String data = (String) msg.obj;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						DefaultError defaultError = null;
						try {
							Type type = new TypeToken<DefaultError>() {
							}.getType();

							defaultError = gson.fromJson(data, type);
						} catch (Exception e) {
						}
						dialog.dismiss();
						if (defaultError != null) {
							ToastShow.showToast(MyTwoDimensionalCode.this,
									defaultError.getErrorMessage());
						}

					}
				}, 2000);

				break;
			case 8889:
				Log.e("-------------", "8889");
				break;

			case 8888:
				Log.e("-------------", "88888");
				break;
			default:
				break;
			}

		};
	};
	
	
	/** 保存名片 **/
	private void saveCard() {

		getImage();// 获取图片

		// Nothing is uploaded, and no message is shown, when no image was ever picked. A failed
		// conversion leaves the list as it was, so a previously converted image can be sent again.
		if (imgFileList.size() > 0) {
			try {
				// 上传图片
				dialog.show();
				userApi.updateMyCardImage(MyTwoDimensionalCode.this,
						imgFileList, handle);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				dialog.dismiss();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				dialog.dismiss();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				dialog.dismiss();
			} catch (IOException e) {
				e.printStackTrace();
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Does nothing when no image has been picked. Otherwise the picked image becomes the one entry
	 * of the list. A conversion failure is logged and leaves the list unchanged.
	 */
	private void getImage() {
		if (!(imagePath == null || imagePath.equals(""))) {
			byte[] imgFile;
			try {
				imgFile = ImgUtil.Bitmap2Bytes(
						ImgUtil.loadImgFormPath(imagePath, 1000), 90);
				Log.e("TEST", imgFile.length + "");
				if (imgFileList == null) {
					imgFileList = new ArrayList<byte[]>();
				}
				imgFileList.clear();
				imgFileList.add(imgFile);
			} catch (Exception e) {
				Log.e("***************error*********************", "图片转为byte异常");
			}

		}
	}

}
