/*
 * Landscape, full-screen activity that turns a spoken command into a navigation hand-off. Toggling
 * the button checks connectivity and starts the platform speech recognizer in the language chosen
 * by the static iLang. onActivityResult takes the first result, and when it begins with that
 * language's navigation prefix, the rest becomes the destination. The destination is geocoded on a
 * worker thread, with MapUtility as a fallback, and the coordinates go to naviTo, which launches
 * the navigation package, broadcasts the destination to it and ends this process. The navigation
 * button only launches that package and exits.
 */
package com.ixretix.stt2navi;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class VoiceRecognitionActivity extends AppCompatActivity {

	private ToggleButton btnReconizer;
	private Button naviBtn;
	private TextView returnedText;
	private TextView coordText;
	private String LOG_TAG = "VoiceRecognitionActivity";
	private TextToSpeech tts;
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	/**
	 * Destination coordinates, written by the geocoding threads and read by naviTo when it builds
	 * the broadcast; they stay 0.0 until a lookup succeeds.
	 */
	private Double lon = new Double(0.0);
	private Double lat = new Double(0.0);
	/**
	 * Recognizer language code read by the navigation button and onActivityResult; onCreate
	 * overwrites it from iLang.
	 */
	private String strLang = "vi";
	/**
	 * Static and never assigned elsewhere in this class, so every switch on it takes the vi branch
	 * unless this initial value is changed.
	 */
	private static int iLang = 1; // 0:en, 1:vn, 2:tw
	private RelativeLayout mLayout;

	/**
	 * Shared buffer for the localized text of the next toast; it is set just before each showToast
	 * call.
	 */
	private String strMessage;
	/**
	 * Spoken destination with the navigation prefix removed; it is used for geocoding and sent as
	 * the point name in naviTo's broadcast.
	 */
	private String strAddPOI;
	/**
	 * Set only on the MapUtility path before findLocation, then dismissed by naviTo or by
	 * findLocation's thread; it stays null on the plain geocoder path.
	 */
	ProgressDialog progDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Only vi and zh change the background; en and the default keep the layout's own.
		switch (iLang) {
		case 0:
			strLang = "en";
			break;
		case 1:
			strLang = "vi";
			mLayout = findViewById(R.id.my_layout);
			mLayout.setBackgroundResource(R.drawable.background_vn);
			break;
		case 2:
			strLang = "zh";
			mLayout = findViewById(R.id.my_layout);
			mLayout.setBackgroundResource(R.drawable.background_tw);
			break;
		default:
			strLang = "en";
			break;
		}
		
		
		//设置横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		naviBtn = findViewById(R.id.btnNavi);
		returnedText = findViewById(R.id.textView1);
		coordText = findViewById(R.id.textView2);

		ProgressBar progressBar = findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		
		// This startup check only warns; the toggle listener repeats the check before every
		// recognition.
		if (!haveInternet()) {
			switch (iLang) {
			default:
				strMessage = "No internet, please try to connect to internet first";
				break;
			case 1:
				strMessage = "Không có kết nối mạng, vui lòng kiểm tra lại";
				break;
			case 2:
				strMessage = "請確認網路已連結";
				break;
			}
			showToast(strMessage , 10000);
		}

		btnReconizer = findViewById(R.id.toggleButton1);
		// Only switching on does any work; switching off just clears both text views.
		btnReconizer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				returnedText.setText("");
				coordText.setText("");
				if (isChecked) {
					if (!haveInternet()) {
						// Unchecking here re-enters this listener with isChecked false, which only
						// clears the texts again.
						btnReconizer.setChecked(false);
						switch (iLang) {
						default:
							strMessage = "No internet, please try to connect to internet first";
							break;
						case 1:
							strMessage = "Không có kết nối mạng, vui lòng kiểm tra lại";
							break;
						case 2:
							strMessage = "請確認網路已連結";
							break;
						}
						showToast(strMessage , 10000);
					} else {
						try {
							Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

							// which language model is prefered
							intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

							switch (iLang) {
							default:
								intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
								intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say Command");
								break;
							case 1:
								intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "vi_VN");
								intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Vui lòng đọc lệnh");
								break;
							case 2:
								intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh_TW");
								intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "請說指令");
								break;
							}
							
							// The recognizer's answer comes back in onActivityResult under this
							// request code.
							startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
						} catch (Exception e) {
							e.printStackTrace();
							switch (iLang) {
							default:
								strMessage = "No recording device found";
								break;
							case 1:
								strMessage = "Không tìm được thiết bị ghi âm";
								break;
							case 2:
								strMessage = "找不到語音設備";
								break;
							}
							showToast(strMessage, 5000);
						}
					}
				}
			}
		});

		naviBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnReconizer.setChecked(false);

				// The vi build targets the dorletro package, and en and zh both target papago.
				// naviTo uses the same mapping, keyed by iLang.
				String strPackageName = "com.ixretix.s1OBU";
				switch (strLang) {
				case "en":
					strPackageName = "com.ixretix.s1OBU";
					break;
				case "vi":
					strPackageName = "com.dorletro.s1OBU";
					break;
				case "zh":
					strPackageName = "com.ixretix.s1OBU";
					break;
				}
		        if (!startLocalApp(strPackageName))
		        	return;
		        
		        // After the hand-off the activity finishes and the whole process is ended, so
		        // nothing of this app keeps running. Without the app it stays, showing its message.
		        finish();
		        android.os.Process.killProcess(android.os.Process.myPid());
		        System.exit(0);

			}
		});
		
		//隐藏虚拟按键，并且全屏
		hideBottomUIMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(LOG_TAG, "onResults");

		String strNavi = "導航到";
		// This local shadows the static field; it is derived from strLang below and handed to the
		// geocoder thread, while the failure branch names the static field explicitly.
		int iLang = 0;
		// Releasing the toggle here lets the next press start a fresh recognition.
		btnReconizer.setChecked(false);

		// A cancelled recognition or any other request code shows the not-understood message
		// instead.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String getResult = "";
			// The loop stops after the first element, so only the best-ranked result is shown.
			for (int i = 0; i < thingsYouSaid.size(); i++) {
				getResult += thingsYouSaid.get(i);
				break;
			}
			returnedText.setText(getResult);

			switch (strLang) {
			case "en":
				strNavi = "Navi to ";
				iLang = 0;
				break;
			case "vi":
				strNavi = "Chỉ đường đến ";
				iLang = 1;
				break;
			case "zh":
				strNavi = "導航到";
				iLang = 2;
				break;
			}

			//进行判断是否是导航
			int strLen = strNavi.length();
			// Example for vi: the prefix "Chỉ đường đến " is 14 characters, so "Chỉ đường đến Hà
			// Nội" yields strAddPOI "Hà Nội". Text shorter than the prefix becomes empty and
			// cannot match, and the match is exact and case-sensitive; a command that does not
			// match is only displayed.
			String strTmp = thingsYouSaid.get(0).length() >= strLen ? thingsYouSaid.get(0).substring(0, strLen) : "";
			if (strTmp.compareTo(strNavi) == 0) {
				strAddPOI = thingsYouSaid.get(0).substring(strLen);
				if (Geocoder.isPresent()) {
					// The lookups block on the network, so they run on a worker thread like findLocation.
					final int iLangFound = iLang;
					new Thread() {
						@Override
						public void run() {
							try {
								// At most eleven lookups: the first one plus up to ten retries
								// while the result list is empty.
								int iTry = 10;
								List<Address> recordAddr;
								Geocoder recordCoder = new Geocoder(VoiceRecognitionActivity.this);
								recordAddr = recordCoder.getFromLocationName(strAddPOI, 1);
								while (recordAddr.size() == 0 && iTry > 0) {
									recordAddr = recordCoder.getFromLocationName(strAddPOI, 1);
									iTry--;
								}
								if (recordAddr != null && recordAddr.size() > 0) {
									lat = recordAddr.get(0).getLatitude();
									lon = recordAddr.get(0).getLongitude();

									// naviTo runs on this worker thread, so its wait for the
									// target app does not block the UI thread.
									naviTo(iLangFound);
								} else {
									switch (iLangFound) {
									case 0:
										strMessage = "Cannot create a route - no coordinates found";
										break;
									case 1:
										strMessage = "Không thể tạo lộ trình - không tìm được tọa độ";
										break;
									case 2:
										strMessage = "導航失敗-找不到座標";
										break;
									}
									showToast(strMessage, 5000);
								}
							} catch (Exception e) {
								// Any geocoder exception falls back to MapUtility on a worker thread, with
								// a progress dialog that cannot be cancelled, both started on the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progDialog = ProgressDialog.show(VoiceRecognitionActivity.this, "Processing.....", "Finding Location", true, false);
										findLocation(strAddPOI);
									}
								});
							}
						}
					}.start();

				} else {
					// Without a geocoder, the MapUtility path is used directly; findLocation
					// starts its own thread, so only the dialog is created on the UI thread here.
					progDialog = ProgressDialog.show(VoiceRecognitionActivity.this, "Processing.....", "Finding Location", true, false);
					findLocation(strAddPOI);
				}
			}
		} else {
			switch (VoiceRecognitionActivity.iLang) {
			default:
				strMessage = "Didn't understand, please try again.";
				break;
			case 1:
				strMessage = "Không nhận dạng được, vui lòng thử lại.";
				break;
			case 2:
				strMessage = "無法辨識，請再說一次";
				break;
			}
			showToast(strMessage , 5000);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean startLocalApp(String packageNameTarget){
		Log.i("Wmx logs::", "-----------------------开始启动第三方 APP="+packageNameTarget);
		boolean bApp = false;
		// Installation is checked first, so the launch intent is requested only for a listed
		// package.
		if(SystemHelper.appIsExist(this, packageNameTarget)){
			PackageManager packageManager = getPackageManager();// 获取packagemanager  
			Intent intent = packageManager.getLaunchIntentForPackage(packageNameTarget);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);  
			// setFlags replaces any flags the launch intent already carried and starts it in its
			// own task; single top is added afterwards.
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_MAIN);  
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
	        startActivity(intent);
	        
	        // True only means startActivity was called; whether the target actually started is not
	        // checked.
	        bApp = true;
		}else{
			switch (iLang) {
			default:
				strMessage = "PAPAGO has not been installed.";
				break;
			case 1:
				strMessage = "Chưa cài đặt Dorletro";
				break;
			case 2:
				strMessage = "PAPAGO未安裝";
				break;
			}
			showToast(strMessage , 5000);
		}
		return bApp;
	}
	
	/**
	 * Compares process names with the package name, which matches a package's default main
	 * process; only the processes the activity manager reports are seen.
	 */
	public static boolean isAppAlive(Context context, String packageName){  
	 ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
	 List<ActivityManager.RunningAppProcessInfo> processInfos  = activityManager.getRunningAppProcesses();
	 for(int i = 0; i < processInfos.size(); i++){  
	  if(processInfos.get(i).processName.equals(packageName)){  
	   return true;  
	  }  
	 }  
	 return false;  
	}  
	
	public void naviTo(int iLang) {
		// Closes the MapUtility path's dialog; on the plain geocoder path it is null.
		if (progDialog != null)
			progDialog.dismiss();

		String strPackageName = "com.ixretix.s1OBU";
		switch (iLang) {
		case 0:
			strPackageName = "com.ixretix.s1OBU";
			break;
		case 1:
			strPackageName = "com.dorletro.s1OBU";
			break;
		case 2:
			strPackageName = "com.ixretix.s1OBU";
			break;
		}

		
		// Liveness is sampled before the launch, so the three-second wait happens only when the
		// target was not already running, giving it time to start before the broadcast is sent.
		boolean bAlive = isAppAlive(this, strPackageName);
		boolean bApp = startLocalApp(strPackageName);
		
        if (bApp) {
        	if (!bAlive) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

            // The broadcast carries the destination name in POINAME and the coordinates in LAT and
            // LON; the other extras are fixed values.
            Intent tmpIntent = new Intent();
            tmpIntent.setAction("PAPAGO_BROADCAST_RECV");
            tmpIntent.putExtra("KEY_TYPE", 10038); 
            tmpIntent.putExtra("POINAME", strAddPOI); 
            tmpIntent.putExtra("LAT", lat);
            tmpIntent.putExtra("LON", lon); 
            tmpIntent.putExtra("DEV", 0);
            tmpIntent.putExtra("STYLE", 0);
            tmpIntent.putExtra("SOURCE_APP", "Third App");
            sendBroadcast(tmpIntent);
              
          //退出
            finish();
            // As with the navigation button, the activity finishes and the process is killed after
            // the hand-off; when the launch fails, nothing here ends the activity and only
            // startLocalApp's toast is shown.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
		}
	}
	
	/**
	 * True only when an active network exists and reports both connected and available; no active
	 * network gives false.
	 */
	private boolean haveInternet() {
		boolean result = false;

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			result = false;
		} else {

			if (!info.isAvailable()) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}
	
	//隐藏虚拟按键，并且全屏
    public void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	        // From KitKat on, the listener re-applies the same flags whenever the full-screen flag
	        // is cleared, such as when the system bars are shown, so the screen returns to
	        // immersive mode.
	        final View decorView = getWindow().getDecorView();
	        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	            @SuppressLint("NewApi")
				@Override
	            public void onSystemUiVisibilityChange(int visibility) {
	                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
	                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	                }
	            }
	        });
        }
    }	
    
  //显示Toast
    private void showToast(String msg, int duration){    
    	// The application context is used, and the duration is passed through as given; callers
    	// here pass 5000 or 10000.
    	GenericToast.makeText(
                getApplicationContext(),
                msg,
                duration).show();
    }
    
    
    @Override
    protected void onDestroy() {

        // Shutdown TTS
        if(tts != null)
	        tts.shutdown();
        super.onDestroy();
    }
    
    private void createLanguageTTS() {

        // The engine is created lazily, only once; onInit switches to the Taiwan locale only when
        // the engine reports that exact country available, and otherwise the engine keeps its
        // default language.
        if (tts == null) {

            tts = new TextToSpeech(VoiceRecognitionActivity.this,
                    new TextToSpeech.OnInitListener() {

						@Override
						public void onInit(int status) {
							if (status == TextToSpeech.SUCCESS) {
								Locale l = Locale.TAIWAN;
								int result = tts.isLanguageAvailable(l);
								if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
									tts.setLanguage(l);
								}
							}
						}

					});
        }
    }
    
    
    /**
     * Runs the MapUtility lookup on its own thread. On status OK, the coordinates are stored and
     * naviTo is called with the static iLang; otherwise both coordinates are reset to 0.0 and the
     * status is shown in coordText on the UI thread.
     */
    private void findLocation(final String locationName) {
		Thread thrd = new Thread() {
			@Override
			public void run() {

				try {
					JSONObject jo;
					jo = MapUtility.getLocationInfo(locationName);
					String strRet = MapUtility.getStatus(jo);
					if (strRet.compareTo("OK") == 0) {
						lon = MapUtility.getGeoPoint_lon(jo);
						lat = MapUtility.getGeoPoint_lat(jo);
						
						naviTo(iLang);
						
					} else {
						lon = 0.0;
						lat = 0.0;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								coordText.setText("findLoaction-" + strRet);
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Dismissed on every outcome, including after an exception; on success, naviTo has
				// already dismissed it.
				progDialog.dismiss();
			}
		};
		thrd.start();
	}
}
