/*
 * Shows an order form for the item whose "id" arrives as an intent extra, and on creation sends a
 * visit report with device details from a background thread. Four text watchers check the name,
 * phone, address and quantity fields as the user types, each setting its own flag. The confirm
 * button goes on only when all four flags are true: it shows a confirmation dialog, then submits
 * the order through NetWork with this activity as the Receive callback. receive joins the reply
 * into one string and passes it to the handler, which closes the progress dialog, shows the reply
 * and finishes the activity once the user confirms.
 */
package com.norletor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norletor.util.NetWork;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Order extends Activity implements Receive {

	private EditText name, phone, address, size;
	private Button bt;
	private RadioGroup radioGroup;
	private ProgressDialog progress;

	private String orderUrl;
	private String id;
	/**
	 * These flags start false and change only in onTextChanged, so a field the user never edits
	 * keeps the submit button blocked.
	 */
	private boolean nameC = false;
	private boolean phoneC = false;
	private boolean addressC = false;
	private boolean sizeC = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order);
		Intent intent = this.getIntent();
		// getExtras() returns null when the intent carries no extras, so starting this screen
		// without an "id" extra fails here.
		id = intent.getExtras().getString("id");
		Log.v("id", id);
		// Both URLs come from format templates whose placeholder is filled with the same yuming
		// string resource.
		orderUrl = String.format(getResources().getString(R.string.orderUrl),//
				getResources().getString(R.string.yuming));
		String url = String.format(getResources().getString(R.string.click),//
				getResources().getString(R.string.yuming));
		init();
		// url?id=xx&imei=xx&display=xx&system=xxx, sent from its own thread, as the main thread may not connect
		new Thread() {
			public void run() {
				// The returned body or error message is discarded; only the request itself matters
				// here.
				runUrl(url + "?id=" + id + "&imei=" + Data.getImei() + "&display="
						+ Data.getDisplay() + "&system=" + Build.VERSION.RELEASE);
			}
		}.start();
	}

	/**
	 * Reads the response line by line and returns the lines joined with no separators. On any
	 * exception it returns the exception's message instead, which may be null.
	 */
	public String runUrl(String url) {
		System.out.println(url);
		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			DataInputStream input = new DataInputStream(conn.getInputStream());
			StringBuffer sb = new StringBuffer();
			String s;
			s = input.readLine();
			while (s != null) {
				// DataInputStream.readLine maps each byte to one char, so re-encoding as
				// ISO-8859-1 recovers the raw bytes, which are then decoded as GBK. For example,
				// bytes 0xC4 0xE3 are read as two chars, turned back into two bytes, and become
				// one character.
				s = new String(s.getBytes("iso8859_1"), "gbk");
				sb.append(s);
				s = input.readLine();
			}
			input.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	private void init() {
		name = (EditText) this.findViewById(R.id.name);
		name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs after every edit, so the flag always reflects the field's current text.
				if (!checkName(s.toString())) {
					name.setError("请填写正确姓名");
					nameC = false;
				} else {
					Log.v("name", s.toString());
					nameC = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		phone = (EditText) this.findViewById(R.id.phone);
		phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!checkPhone(s.toString())) {
					phone.setError("请填写正确电话");
					phoneC = false;
				} else {
					Log.v("phone", s.toString());
					phoneC = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		address = (EditText) this.findViewById(R.id.address);
		address.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!checkAddress(s.toString())) {
					address.setError("请填写完整信息");
					addressC = false;
				} else {
					Log.v("address", s.toString());
					addressC = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		size = (EditText) this.findViewById(R.id.size);
		size.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!checkSize(s.toString())) {
					size.setError("请填写正确数量");
					sizeC = false;
				} else {
					Log.v("size", s.toString());
					sizeC = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		radioGroup = (RadioGroup) this.findViewById(R.id.radioGroup);

		bt = (Button) this.findViewById(R.id.ok);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The non-short-circuit & gives the same result as && here, because every operand
				// is a plain field.
				if (nameC &   addressC &   phoneC &   sizeC) {
					// This local bt hides the button field of the same name.
					RadioButton bt = (RadioButton) findViewById(radioGroup
							.getCheckedRadioButtonId());
					String sex = "1";
					// Any label other than 男 is sent as "0".
					if ("男".equals(bt.getText())) {
						sex = "1";
					} else {
						sex = "0";
					}

					// Values are trimmed as they are in the checks, so the text sent is the text
					// that was validated.
					final String namex = name.getEditableText().toString()
							.trim();
					final String phonex = phone.getEditableText().toString()
							.trim();
					final String addressx = address.getEditableText()
							.toString().trim();
					final String sizex = size.getEditableText().toString()
							.trim();
					String msg = "姓名：" + namex + "\n电话:" + phonex + "\n地址："
							+ addressx + "\n订购数量：" + sizex;
					Log.v("sex", sex);
					final String sexx = sex;
					new AlertDialog.Builder(Order.this).setTitle("信息确认")
							.setMessage(msg)
							// 设置提示框的消息内容
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {// 添加
																			// "确定"
																			// 按钮
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Only name and address go through Uri.encode; id,
											// phone and size are added as they are. The checks
											// limit phone to digits and hyphens and size to
											// digits.
											String params = "?id=" + id
													+ "&name=" + Uri.encode(namex)
													+ "&phone=" + phonex
													+ "&address=" + Uri.encode(addressx)
													+ "&size=" + sizex
													+ "&sex=" + sexx;
											new NetWork(Order.this).getUrl(orderUrl + params);
											// progress is assigned only here, after the request is
											// issued, and the handler later closes it.
											progress = ProgressDialog.show(
													Order.this, "订单提交",
													"loading...");
											dialog.dismiss();// 使用dialog的dismiss方法消除掉该dialog
										}
									}).setNegativeButton("取消",// 添加取消按钮
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {// 将这个dialog消除掉
											dialog.dismiss();
										}
									}).show();
				} else {
					new AlertDialog.Builder(Order.this).setTitle("完整信息")
					.setMessage("请填写完整信息！")
					// 设置提示框的消息内容
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {// 添加
																	// "确定"
																	// 按钮
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();// 使用dialog的dismiss方法消除掉该dialog
								}
							}).show();
				}

			}
		});
	}

	private boolean checkName(String name) {
		// Accepts 2 to 5 characters in the range U+4E00 to U+9FA5 after trimming, so "张三" passes
		// and "Tom" fails.
		return name.trim().matches("^[\u4e00-\u9fa5]{2,5}$");
	}

	private boolean checkPhone(String text) {
		// matches() must match the whole string against one of the three alternatives, so the
		// ungrouped ^ and $ have no effect. "010-12345678", "0755-1234567" and "13812345678" each
		// pass.
		return text.trim().matches(
				"^\\d{3}-\\d{8}|\\d{4}-\\d{7}|1[358]\\d{9}$");
	}

	private boolean checkAddress(String text) {
		// Requires at least 6 characters after trimming.
		return text.trim().length() > 5;
	}

	private boolean checkSize(String text) {
		// One or more digits, so "0" passes and "-1" or "1.5" fails.
		return text.trim().matches("^\\d+$");
	}

	@Override
	public void receive(InputStream in) {
		// Reads with the platform default charset and joins lines with no separators. If a read
		// fails, the text read so far is still sent.
		StringBuilder content = new StringBuilder();
		try {
			BufferedReader bf = new BufferedReader(new InputStreamReader(in));
			String con = null;
			while ((con = bf.readLine()) != null) {
				content.append(con);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		msg.what = 1;
		Bundle b = new Bundle();
		b.putString("content", content.toString());
		Log.v("orderContent",content.toString());
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Created when the activity is constructed, so handleMessage runs on the thread that built the
	 * activity, whichever thread calls receive. Only what == 1 is handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				final String content = msg.getData().getString("content");
				// The reply can only come from the confirm click, which has already set progress.
				if (progress.isShowing()) {
					progress.dismiss();
				}
				new AlertDialog.Builder(Order.this).setMessage(content)
						// 设置提示框的消息内容
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {// 添加
																		// "确定"
																		// 按钮
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// 将这个dialog消除掉
										dialog.dismiss();
										// Closes the order screen once the user acknowledges the
										// server's reply.
										Order.this.finish();
									}
								}).show();
				break;
			}
		}
	};
}
