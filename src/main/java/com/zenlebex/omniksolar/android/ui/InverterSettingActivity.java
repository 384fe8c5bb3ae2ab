/*
 * Drives an inverter settings screen. Tapping a row opens one of three dialogs (choose from a
 * list, type a number, or confirm), and that dialog starts a SendByte task with a hex command, a
 * function code, a combine flag and optional input. The task connects over TCP to the kit's
 * address on port 8899, sends the command through ParameterUtils and turns the send result into a
 * per-command result code. On the UI thread, that code either shows a success notice or shows a
 * retry dialog. Retry resends the last command from fields that each task writes before it sends.
 */
package com.zenlebex.omniksolar.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlebex.omniksolar.bean.KitBean;
import com.zenlebex.omniksolar.util.ParameterUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Each tappable row and the back button share this one listener, and onClick picks the action by
 * view id.
 */
public class InverterSettingActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_title;
	private Button btn_left;
	private AlertDialog alertDialog;
	private ActivityStack activityStack;
	private TextView tv_regulation,tv_protection,tv_clear,tv_remove;
	private TextView tv_min_ac_voltage,tv_max_ac_voltage,tv_min_ac_frequency,tv_max_ac_frequency,tv_max_ac_power;
	private  ProgressDialog progressDialog;
	private  KitBean kitBean;
	/**
	 * Written by each SendByte run so the retry dialog can resend the same request; the command
	 * stays in its uncombined form so the input can be merged in again.
	 */
	private String current_command,currrent_funCode;
	/**
	 * Null after a confirm-only command, because that path never combines input into the command.
	 */
	private String current_need_combine, current_inputCode, current_data_lastCode;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView, and the
		// title layout can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.inverter_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		setupView();
		setupData();
		// The activity is registered on the shared stack only after views and data are ready.
		activityStack = ActivityStack.getInstance();
		activityStack.pushActivity(this);
	}

	private void setupView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getResources().getString(R.string.inverter_setting));
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		btn_left.setText(R.string.btn_back);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		tv_regulation =(TextView) findViewById(R.id.setting_regulation);
		tv_regulation.setOnClickListener(this);
		tv_protection = (TextView) findViewById(R.id.setting_protection);
		tv_protection.setOnClickListener(this);
		tv_clear =(TextView) findViewById(R.id.setting_clear);
		tv_clear.setOnClickListener(this);
		tv_remove =(TextView) findViewById(R.id.setting_remove);
		tv_remove.setOnClickListener(this);
		tv_min_ac_voltage = (TextView) findViewById(R.id.setting_min_ac_voltage);
		tv_min_ac_voltage.setOnClickListener(this);
		tv_max_ac_voltage = (TextView) findViewById(R.id.setting_max_ac_voltage);
		tv_max_ac_voltage.setOnClickListener(this);
		tv_min_ac_frequency = (TextView) findViewById(R.id.setting_min_ac_frequency);
		tv_min_ac_frequency.setOnClickListener(this);
		tv_max_ac_frequency = (TextView) findViewById(R.id.setting_max_ac_frequency);
		tv_max_ac_frequency.setOnClickListener(this);
		tv_max_ac_power = (TextView) findViewById(R.id.setting_max_ac_power);
		tv_max_ac_power.setOnClickListener(this);
	
	}

	private void setupData() {
		// The launching intent must carry a serialized KitBean under this key, or this throws; the
		// task later reads its ipAddr and sn.
		kitBean = (KitBean) getIntent().getExtras().getSerializable("kitBean");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// a running command's spinner stays: its task dismisses it when it ends
		if (progressDialog != null && !progressDialog.isShowing())
			progressDialog = null;
		// The next dialog builder replaces this reference anyway, so dropping it here only
		// releases the finished dialog.
		alertDialog = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_regulation:
			// The regulation list sends the value chosen from the array and always goes through
			// the combine path, with lastCode "00".
			buildListDialog( R.string.setting_regulation_title, R.array.safety_regulations_name, R.array.safety_regulations_value,"3a 3a 01 00 00 01 13 15", "15", "00");
			break;
		case R.id.setting_clear:
			// The clear and remove commands are complete byte strings, so they are sent without
			// user input or combining.
			buildPromptDialog(R.string.setting_clear_title,R.string.setting_clear_confirm,"3a 3a 01 00 00 01 13 00 00 00 89","00");
			break;
		case R.id.setting_remove:
			buildPromptDialog(R.string.setting_remove_title,R.string.setting_remove_confirm,"3a 3a 01 00 00 01 12 10 02 00 00 00 9a","10");
			break;
		case R.id.setting_min_ac_voltage:
			// Each number-entry row passes a base command plus the function code and trailing code
			// that combineDataCode merges with the typed number.
			buildEditDialog( R.string.setting_min_ac_voltage_title, 0, "3a 3a 01 00 00 01 12 04","04", "01");
			break;
		case R.id.setting_max_ac_voltage:
			buildEditDialog( R.string.setting_max_ac_voltage_title, 0, "3a 3a 01 00 00 01 12 05", "05","01");
			break;
		case R.id.setting_min_ac_frequency:
			buildEditDialog( R.string.setting_min_ac_frequency_title, 0,"3a 3a 01 00 00 01 12 06", "06", "00");
			break;
		case R.id.setting_max_ac_frequency:
			buildEditDialog( R.string.setting_max_ac_frequency_title, 0,"3a 3a 01 00 00 01 12 07","07", "00");
			break;
		case R.id.setting_max_ac_power:
			buildEditDialog( R.string.setting_max_ac_power_title, 0,"3a 3a 01 00 00 01 13 0b","0b", "00");
			break;
		case R.id.setting_protection:
			buildEditDialog( R.string.setting_protection_title, 0,"3a 3a 01 00 00 01 12 10","10", "00");
			break;
		case R.id.btn_left:
			finishCurrentActivity();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The resConfirm argument is passed as 0 by every caller and is not read. The typed digits
	 * become params[3] of the task.
	 */
	private void buildEditDialog(int resTitle, int resConfirm, final String commond,final String funCode,final String lastCode) {
		final EditText editText = new EditText(this);
		editText.setKeyListener(new DigitsKeyListener(false, false));//设置只能输入数字
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(layoutParams);
		editText.setPadding(5, 5, 5, 5);
		alertDialog = new AlertDialog.Builder(this).setTitle(resTitle).setView(editText)
				.setPositiveButton("Run", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String inputText = editText.getText().toString();
						// The checks catch empty or blank text, text over 9 digits (so that
						// parseInt stays within int range, e.g. "999999999" fits), and zero. The
						// key listener allows digits only, so parseInt does not see a sign or a
						// decimal point.
						if(inputText == null||inputText.trim().equals("")||inputText.length() > 9||Integer.parseInt(inputText) ==0){
							Toast.makeText( InverterSettingActivity.this, "Please enter a number", Toast.LENGTH_SHORT).show();
						}else{
						// The "true" flag makes the task combine inputText and lastCode into the
						// command before it sends.
						new SendByte().execute(commond, funCode,"true", inputText,lastCode);
						dialog.dismiss();
						// The spinner is set up before onPostExecute can run, because that
						// callback is queued on this same UI thread; onPostExecute dismisses it
						// without a null check.
						showLoadingDialog();
					}
						
					}
					
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
		
	}

	/**
	 * The name and value arrays are matched by index, so both resources must have the same length
	 * and order.
	 */
	private void buildListDialog(int resTitle, int resName,
			int resValue, final String commond,final String funCode,final String lastCode) {
		final String[] nameArray = getResources().getStringArray(resName);
		final String[] valueArray = getResources().getStringArray(resValue);
		alertDialog = new AlertDialog.Builder(this).setTitle(resTitle)
				.setItems(nameArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d("TAG", which+"--"+nameArray[which] +"--"+valueArray[which]);
						// valueArray[which] is what gets sent, not the displayed name.
						new SendByte().execute(commond, funCode, "true", valueArray[which],lastCode);
						dialog.dismiss();//关闭对话框
						showLoadingDialog();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
	}
	
	/**
	 * Only three params are passed. With "false" the task never reads params[3] or params[4].
	 */
	private void buildPromptDialog(int resTitle, int resConfirm, final String command,final String funCode) {
		alertDialog = new AlertDialog.Builder(InverterSettingActivity.this)
		.setTitle(resTitle).setMessage(resConfirm)
		.setPositiveButton("Run",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new SendByte().execute(command,funCode, "false");
				dialog.dismiss();
				showLoadingDialog();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		alertDialog.show();
	}
	
	/**
	 * Runs one request per instance. Its result code is odd for a success and even for a failure
	 * reply, with each command owning its own pair.
	 */
	private class SendByte extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			Socket tcp_socket = null;
			try {
				// If the lookup or connect fails, tcp_socket stays null and is still passed to
				// sendByteSocket below.
				InetAddress ia = InetAddress.getByName(kitBean.ipAddr);
				tcp_socket = new Socket(ia, 8899);
				// The 1000 ms read timeout bounds how long a read on the reply waits.
				tcp_socket.setSoTimeout(1000);
			} catch (IOException e) {
				// Connection-level SocketExceptions are swallowed quietly, and other IO errors are
				// printed.
				if (!(e instanceof SocketException))
					e.printStackTrace();
			}
			// 设置参数时设置
			String hex_command = params[0];
			// With "true", the command to send is built from the base command, the user value and
			// the trailing code.
			if (params[2].equals("true")) {
				hex_command = ParameterUtils.combineDataCode(params[0], params[3], params[4]);
				current_inputCode = params[3];
				current_data_lastCode = params[4];
			} else {
				// These are cleared so that a later retry of a confirm-only command does not carry
				// stale input.
				current_inputCode = null;
				current_data_lastCode = null;
			}
			// The base params[0] is stored, not hex_command, so a retry recombines from the same
			// inputs.
			current_command = params[0];
			currrent_funCode = params[1];
			current_need_combine = params[2];
			// The kit serial number goes into the binary frame together with the hex command.
			byte[] binaryCmd = ParameterUtils.getBinaryCmd(kitBean.sn,hex_command);
			// params[1] is the function code, and the ParameterUtils call uses it together with
			// the socket to produce 0, -1 or -2, which are the values handled below.
			int flag = ParameterUtils.sendByteSocket(binaryCmd, params[1], tcp_socket);
			Log.d("InverterSettingActivity--", flag + "--");
			// On flag 0, the base command picks an odd code. For example, the min AC voltage
			// command gives 9, which shows "Operation Success".
			if (flag == 0) {
				if (params[0].equals("3a 3a 01 00 00 01 13 00 00 00 89")) {
					return 1;
				}
				if (params[0].equals("3a 3a 01 00 00 01 13 15")) {
					return 3;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 10")) {
					return 5;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 10 02 00 00 00 9a")) {
					return 7;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 04")) {
					return 9;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 05")) {
					return 11;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 06")) {
					return 13;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 07")) {
					return 15;
				}
				if (params[0].equals("3a 3a 01 00 00 01 13 0b")) {
					return 17;
				}
				
				
			} else if (flag == -1) {
				// On flag -1, the same commands map to the even code one higher, which shows
				// "Operation Failed" with Retry.
				if (params[0].equals("3a 3a 01 00 00 01 13 00 00 00 89")) {
					return 2;
				}
				if (params[0].equals("3a 3a 01 00 00 01 13 15")) {
					return 4;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 10")) {
					return 6;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 10 02 00 00 00 9a")) {
					return 8;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 04")) {
					return 10;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 05")) {
					return 12;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 06")) {
					return 14;
				}
				if (params[0].equals("3a 3a 01 00 00 01 12 07")) {
					return 16;
				}
				if (params[0].equals("3a 3a 01 00 00 01 13 0b")) {
					return 18;
				}
			} else if (flag == -2) {
				// -2 is passed through so the UI can report that no response came.
				return -2;
			}
			// This is reached for any other flag, or when the command matches none of the known
			// strings, and it is shown as "System Error".
			return -1;
		}

		@Override
		protected void onPostExecute(Integer flag) {
			// progressDialog was assigned by showLoadingDialog right after execute. onStop keeps
			// it while it is showing, so it is not null here.
			progressDialog.dismiss();
			// Odd positive codes give a plain notice and even positive codes give a retry prompt.
			// Negative codes give an error with retry, and anything else shows nothing.
			switch (flag) {
			case -2: {
				String current_message ="No Response Error";
				showTryAginDialog(current_message,"Error");
				break;
			}
				
			case -1: {
				String current_message ="System Error";
				showTryAginDialog(current_message,"Error");
				break;
			}
				
			// The success codes 1 through 17 differ only by command, and every one shows the same
			// message.
			case 1:
				showMessageDialog("Operation Success");
				break;
			// Failure notices use the title "Notice", while no-response and system errors use
			// "Error".
			case 2: {
				String current_message ="Operation Failed";
				showTryAginDialog(current_message,"Notice");
				break;
			}
			
			case 3:
				showMessageDialog("Operation Success");
				break;
			case 4: {
				String current_message ="Operation Failed";
				showTryAginDialog(current_message,"Notice");
				break;
			}
			case 5:
				showMessageDialog("Operation Success");
				break;
			case 6: {
				String current_message ="Operation Failed";
				showTryAginDialog(current_message,"Notice");
				break;
			}
				
				
			case 7:
				showMessageDialog("Operation Success");
				break;
			case 8: {
				String current_message ="Operation Failed";
				showTryAginDialog(current_message,"Notice");
				break;
			}
				
				
			case 9:
				showMessageDialog("Operation Success");
				break;
			case 10: {
				String current_message ="Operation Failed";
				showTryAginDialog(current_message,"Notice");
				break;
			}
				
				
			case 11:
				showMessageDialog("Operation Success");
				break;
			case 12: {
				String current_message ="Operation Failed";
				showTryAginDialog(current_message,"Notice");
				break;
			}
				
				
			case 13:
				showMessageDialog("Operation Success");
				break;
			case 14: {
				String current_message ="Operation Failed";
				showTryAginDialog(current_message,"Notice");
				break;
			}
				
			case 15:
				showMessageDialog("Operation Success");
				break;
			case 16: {
				String current_message ="Operation Failed";
				showTryAginDialog(current_message,"Notice");
				break;
			}
				
			case 17:
				showMessageDialog("Operation Success");
				break;
			case 18: {
				String current_message ="Operation Failed";
				showTryAginDialog(current_message,"Notice");
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * The spinner cannot be cancelled, so the user waits until onPostExecute dismisses it.
	 */
	private void showLoadingDialog() {
		// 显示提示框 
		progressDialog = new ProgressDialog(
				InverterSettingActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	// 重试对话框
	private void showTryAginDialog(String message,String title) {
		// This replaces alertDialog, so only the most recent dialog is tracked.
		alertDialog = new AlertDialog.Builder(InverterSettingActivity.this)
				.setTitle(title).setMessage(message)
				.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							// Retry replays the last request from the current_* fields, so it
							// resends whatever the most recent task stored before it sent.
							public void onClick(DialogInterface dialog,
									int which) {
								// 再次尝试获取数据
								// 使用线程开启发送数据任务
								new SendByte().execute(current_command,
										currrent_funCode,
										current_need_combine,current_inputCode,current_data_lastCode);
								dialog.dismiss();
								showLoadingDialog();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * This is a single-button notice, with no retry and no follow-up action.
	 */
	private void showMessageDialog(String message) {
		alertDialog = new AlertDialog.Builder(InverterSettingActivity.this)
				.setTitle("Notice").setMessage(message)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
	}
}
