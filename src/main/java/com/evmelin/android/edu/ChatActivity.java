/*
 * Runs the chat screen: a WebView renders the conversation, and native footer controls switch
 * between typing text and holding a button to record a voice clip. Text goes out through an app
 * event, an empty message opens the image picker, and recorded clips are uploaded through
 * Education. Recording is driven by a small state machine kept in static fields and shared by the
 * touch listener, a polling thread and a main-thread Handler. WebView broadcasts arrive through a
 * receiver that is registered in onCreate, paused and resumed with the activity, and unregistered
 * in onDestroy.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evmelin.android.edu.data.Voice;
import com.evmelin.android.edu.widget.ButtonTicker;

import java.io.File;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class ChatActivity extends Activity {

	private Context context;
	private MagicActivity magicActivity;
	private MagicContext magicContext;
	private Education education;

	private WebView webView;

	private WebViewReceiver webViewReceiver;
	private Button sendVoiceButton;
	private EditText sendMessageEditText;
	private ImageButton sendMessageButton;
	private ButtonTicker sendMessageButtonTicker;
	private ImageButton textButton;
	private ImageButton voiceButton;
	private ImageButton backButton;

	private LinearLayout textLayout;
	private LinearLayout voiceLayout;

	private Voice voiceRecorder;
	private static final int SETTINGS_RECORD_TODO = 0;
	private static final int SETTINGS_RECORD_DOING = 1;
	private static final int SETTINGS_RECORD_DONE = 2;
	private static final long SETTINGS_RECORD_DURATION_MIN = 1000;
	private static final long SETTINGS_RECORD_DURATION_MAX = 30000;
	private Dialog recordingDialog;
	private static int recorderState = SETTINGS_RECORD_TODO;
	/**
	 * Wall-clock start of the current clip, used both for the 30000 ms limit in the polling thread
	 * and for the length check in stopVoiceRecording.
	 */
	private static long recorderTimestamp = 0;
	private static int voiceTime;
	private static int voiceValue = 0;

	@Override
	public void onCreate(Bundle icicle) {

		// A window feature must be requested before any content is set, so this runs ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		setContentView(R.layout.chat);

		ActivityBase.setImmersiveMode(this, "");

		education = new Education(this);

		context = getApplicationContext();
		magicActivity = new MagicActivity(this);
		magicContext = new MagicContext(this);
		magicContext.appStorage("EDU");

		// - Get controls
		//
		textLayout = (LinearLayout) findViewById(R.id.layout_text);
		voiceLayout = (LinearLayout) findViewById(R.id.layout_voice);

		backButton = (ImageButton) findViewById(R.id.header_exit);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(HelperBase.RESULT_BACK_FROM_CHAT_ACTIVITY);
				finish();
			}
		});

		voiceButton = (ImageButton) findViewById(R.id.footer_voice);
		if (Config.RULE_SUPPORT_PICKVOICE) {
			voiceButton.setVisibility(View.VISIBLE);
			voiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Opening the voice panel resets any leftover DONE state so the next press can
					// start a clip.
					recorderState = SETTINGS_RECORD_TODO;

					textLayout.setVisibility(View.INVISIBLE);
					voiceLayout.setVisibility(View.VISIBLE);

					magicActivity.releaseIMM();
				}
			});
		}

		textButton = (ImageButton) findViewById(R.id.footer_text);
		if (Config.RULE_SUPPORT_PICKVOICE) {
			textButton.setVisibility(View.VISIBLE);
			textButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					textLayout.setVisibility(View.VISIBLE);
					voiceLayout.setVisibility(View.INVISIBLE);
				}
			});
		}

		sendVoiceButton = (Button) findViewById(R.id.footer_sendVoice);
		sendVoiceButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {

				if (voiceRecorder != null) {
					education.openVoice("");
					voiceRecorder.play(null);
				}

				// Every touch event first stops any clip playing: play with an empty path only
				// stops playback or sends "stop_voice", it never starts a clip.
				switch (m.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// Repeated DOWN events during a recording are ignored, so only one Voice and
					// one polling thread exist per press.
					if (recorderState != SETTINGS_RECORD_DOING) {

						voiceRecorder = new Voice(context);
						// The state must be DOING before showVoiceRecording, because its polling
						// thread exits at once when it sees any other state.
						recorderState = SETTINGS_RECORD_DOING;
						recorderTimestamp = System.currentTimeMillis();

						showVoiceRecording();

						if (!voiceRecorder.record()) {

							stopVoiceRecording(false);
							recorderState = SETTINGS_RECORD_TODO;

							toast(getString(R.string.msg_record_fail), true);
						}
					}
					break;

				case MotionEvent.ACTION_UP:

					// Releasing the button finishes and uploads the clip; other actions such as
					// MOVE leave the recording running.
					if (recorderState == SETTINGS_RECORD_DOING) {
						stopVoiceRecording(true);
					}

					break;
				}

				// Returning false leaves the event unconsumed, so the button's normal touch
				// handling still runs.
				return false;
			}
		});

		sendMessageButton = (ImageButton) findViewById(R.id.footer_sendMessage);
		sendMessageButtonTicker = new ButtonTicker(sendMessageButton);
		if (sendMessageButton != null) {
			sendMessageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The ticker throttles rapid repeat taps so one press sends only once.
					if (sendMessageButtonTicker.canClick()) {

						String message = sendMessageEditText.getText()
								.toString();
						// With an empty box the same button opens the image picker instead, which
						// matches the image icon set by the TextWatcher below.
						if (TextUtils.isEmpty(message)) {
							if (Config.RULE_SUPPORT_PICKIMAGE) {
								education.pickImage("chat", "", "9");
							}
						} else {
							// The box is cleared before the event is emitted, so a second tap sees
							// empty text and does not resend the message.
							sendMessageEditText.setText("");
							Helper.emitAppEvent(context, "invokeAction",
									"send_msg", message);
						}
					}
				}
			});
		}

		// - Message box
		//
		sendMessageEditText = (EditText) findViewById(R.id.footer_chatMessage);
		if (sendMessageEditText != null) {

			if (Config.RULE_SUPPORT_PICKIMAGE) {
				if (sendMessageButton != null) {
					sendMessageButton.setImageResource(R.drawable.ic_btn_image);
					sendMessageEditText.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
						}

						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							// Keeps the button icon in step with what a tap will do: image when
							// the box is empty, send otherwise.
							if (sendMessageEditText.getText().toString()
									.equals("")) {
								sendMessageButton
										.setImageResource(R.drawable.ic_btn_image);
							} else {
								sendMessageButton
										.setImageResource(R.drawable.ic_btn_send);
							}
						}
					});
				}
			}

			// - Auto scroll when focus change
			//
			sendMessageEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							// The 300 ms delay lets the keyboard finish resizing the layout before
							// the chat is scrolled to the last message.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									education.scrollToBottom();
								}
							}, 300);
						}
					});
		}

		// - Web view
		//
		webView = (WebView) findViewById(R.id.webview);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load instead of proceeding.
				handler.cancel();
			}
		});
		education.setupWebView(webView);
		webView.setLongClickable(true);

		if (this.webViewReceiver == null) {
			Log.d(Config.APP_LOG_TAG, "ChatActivity registered web receiver");

			this.webViewReceiver = new WebViewReceiver(webView);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(context.getPackageName()
					+ "_APP_RECEIVER_WEBVIEW");
			// From API 33 a runtime receiver must declare whether it is exported, so it is marked
			// not exported; older versions instead require senders to hold
			// Manifest.permission.RECEIVER.
			if (android.os.Build.VERSION.SDK_INT >= 33)
				registerReceiver(this.webViewReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(this.webViewReceiver, intentFilter, Manifest.permission.RECEIVER, null);
		}

		CookieManager cookies = CookieManager.getInstance();
		education.setupCookie(cookies);

		education.startUp(null);

	}

	// 显示录音状态
	private void showVoiceRecording() {

		// A fresh full-screen dialog is built for each recording and dismissed in
		// stopVoiceRecording.
		recordingDialog = new Dialog(ChatActivity.this, R.style.DialogStyle);
		recordingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		recordingDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		recordingDialog.setContentView(R.layout.recording);

		final ImageButton iconSound = (ImageButton) recordingDialog
				.findViewById(R.id.img_recording);

		recordingDialog.show();

		// Created on the main thread from the touch listener, so handleMessage runs there and may
		// touch the dialog's views; DOING messages refresh the level icon and DONE stops the clip.
		final Handler recordingHandle = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SETTINGS_RECORD_DOING:
					updateVoiceValue(iconSound);
					break;
				case SETTINGS_RECORD_DONE:
					if (recorderState == SETTINGS_RECORD_DOING) {
						stopVoiceRecording(true);
					}
					break;
				default:
					break;
				}
			}
		};

		// Polls the shared state on a background thread: about every 200 ms it requests an icon
		// refresh, and it ends as soon as the state leaves DOING.
		Thread checkingThread = new Thread(new Runnable() {
			public void run() {

				while (true) {

					if (recorderState == SETTINGS_RECORD_DOING) {
						// Past 30000 ms it asks the Handler to stop. The Handler checks for DOING
						// first, so any extra DONE messages sent before the state changes have no
						// effect.
						if (System.currentTimeMillis()
								- recorderTimestamp > SETTINGS_RECORD_DURATION_MAX) {
							recordingHandle.sendEmptyMessage(SETTINGS_RECORD_DONE);
							continue;
						}
					} else {
						break;
					}

					try {
						Thread.sleep(200);

						if (recorderState == SETTINGS_RECORD_DOING) {
							recordingHandle.sendEmptyMessage(SETTINGS_RECORD_DOING);
						}

					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			}
		});

		checkingThread.start();

	}

	// 根据录音强度设置动态图标
	private void updateVoiceValue(ImageButton iconSound) {

		// The recorder can be null if a message arrives after the clip was torn down.
		if (iconSound == null || voiceRecorder == null) {
			return;
		}

		double amplitude = voiceRecorder.getAmplitude();
		// The amplitude is mapped to one of 14 level images by bands, for example 1000 falls in
		// the 800 to 1600 band and shows record_animate_04.
		if (amplitude < 200.00) {
			iconSound.setImageResource(R.drawable.record_animate_01);
		} else if (amplitude > 200.00 && amplitude < 400.00) {
			iconSound.setImageResource(R.drawable.record_animate_02);
		} else if (amplitude > 400.00 && amplitude < 800.00) {
			iconSound.setImageResource(R.drawable.record_animate_03);
		} else if (amplitude > 800.00 && amplitude < 1600.00) {
			iconSound.setImageResource(R.drawable.record_animate_04);
		} else if (amplitude > 1600.00 && amplitude < 3200.00) {
			iconSound.setImageResource(R.drawable.record_animate_05);
		} else if (amplitude > 3200.00 && amplitude < 5000.00) {
			iconSound.setImageResource(R.drawable.record_animate_06);
		} else if (amplitude > 5000.00 && amplitude < 7000.00) {
			iconSound.setImageResource(R.drawable.record_animate_07);
		} else if (amplitude > 7000.00 && amplitude < 10000.00) {
			iconSound.setImageResource(R.drawable.record_animate_08);
		} else if (amplitude > 10000.00 && amplitude < 14000.00) {
			iconSound.setImageResource(R.drawable.record_animate_09);
		} else if (amplitude > 14000.00 && amplitude < 17000.00) {
			iconSound.setImageResource(R.drawable.record_animate_10);
		} else if (amplitude > 17000.00 && amplitude < 20000.00) {
			iconSound.setImageResource(R.drawable.record_animate_11);
		} else if (amplitude > 20000.00 && amplitude < 24000.00) {
			iconSound.setImageResource(R.drawable.record_animate_12);
		} else if (amplitude > 24000.00 && amplitude < 28000.00) {
			iconSound.setImageResource(R.drawable.record_animate_13);
		} else if (amplitude > 28000.00) {
			iconSound.setImageResource(R.drawable.record_animate_14);
		}
	}

	/**
	 * Sets the state to DONE first, so the polling thread exits and later DONE messages are
	 * ignored. With uploadable false, the recorder is neither stopped nor uploaded and only the
	 * dialog is closed.
	 */
	private void stopVoiceRecording(boolean uploadable) {

		// 录音完成
		recorderState = SETTINGS_RECORD_DONE;

		if (uploadable) {
			if (voiceRecorder != null) {

				voiceRecorder.stop();

				long recordDuration = System.currentTimeMillis()
						- recorderTimestamp;
				// Clips under 1000 ms are not uploaded, and the toast shows the minimum in seconds
				// (1000 / 1000 = 1).
				if (recordDuration < SETTINGS_RECORD_DURATION_MIN) {

					toast(String.format(getString(R.string.msg_record_fail_too_short),
									(SETTINGS_RECORD_DURATION_MIN/1000)), true);
				} else {
					try {
						File file = new File(voiceRecorder.getRecordTempFile());
						// An empty or missing temp file is treated as a failed recording rather
						// than uploaded.
						if (file.length() > 0) {

							// A clip over 30000 ms still uploads; the toast only reports the
							// 30-second limit (30000 / 1000 = 30).
							if (recordDuration > SETTINGS_RECORD_DURATION_MAX) {
								toast(String.format(getString(R.string.msg_record_fail_too_long),
										(SETTINGS_RECORD_DURATION_MAX / 1000)), true);
							}
							
							education.upload("voice", "chat", "", voiceRecorder.getRecordTempFile(), "");
						} else {

							toast(getString(R.string.msg_record_fail), true);
							Log.d(Config.APP_LOG_TAG, "stopVoiceRecording file is null or 0 length");

						}
					} catch (Throwable e) {

						toast(getString(R.string.msg_record_fail), true);

					}
				}
			}
		}

		// The dialog is closed on every path, including failed or too-short clips.
		if (recordingDialog != null && recordingDialog.isShowing()) {
			recordingDialog.dismiss();
		}
	}

	/**
	 * Can be called from any thread, because the toast is posted to the UI thread.
	 */
	public void toast(final String msg, final boolean islong) {
		runOnUiThread(new Runnable() {
			public void run() {
				magicActivity.toast(msg, islong);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (education != null) {
			// Results such as picked images are passed to Education before the framework handling
			// runs.
			education.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		if (webViewReceiver != null) {
			// The receiver is told when the activity is in the foreground, so it can treat
			// broadcasts that arrive while paused differently.
			webViewReceiver.setPausing(false);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (webViewReceiver != null) {
			webViewReceiver.setPausing(true);
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (webViewReceiver != null) {
			// Unregistering can throw if registration never completed, and that is ignored so that
			// cleanUp still runs.
			try {
				unregisterReceiver(webViewReceiver);
			} catch (Exception e) {
			}
		}
		if (education != null) {
			education.cleanUp();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Through the exit button, so result 20 is set before the activity finishes.
		backButton.performClick();
	}

}
