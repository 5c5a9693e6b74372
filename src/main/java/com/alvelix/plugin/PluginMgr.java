/*
 * Bridges a Unity game to Android services: Unity calls invoke with an integer code and a string
 * payload, and the switch forwards the payload to a manager singleton, returning a string at once
 * or "" when results come later. Later results flow back through the EventSystem listener
 * registered in onCreate, which turns each event into "code,data" and sends it to Unity on the UI
 * thread. The static instance is assigned in onCreate, so onCreate must run before invoke case 0
 * or any manager that reads getInstance. The lifecycle overrides forward activity events to the
 * ads, deep link, Facebook, photo and time managers.
 */
package com.alvelix.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.alvelix.plugin.abTest.ABTest;
import com.alvelix.plugin.ailv.AILVMgr;
import com.alvelix.plugin.customize.account.AccountMgr;
import com.alvelix.plugin.customize.deepLink.DeepLinkMgr;
import com.alvelix.plugin.customize.facebook.FBLoginMgr;
import com.alvelix.plugin.customize.fineAds.FineAdsMgr;
import com.alvelix.plugin.customize.firebase.FirebaseMgr;
import com.alvelix.plugin.customize.iap.IAPUtils;
import com.alvelix.plugin.customize.takePhoto.TakePhotoMgr;
import com.alvelix.plugin.customize.tool.Tool;
import com.alvelix.plugin.operation.OPSInfo;
import com.alvelix.plugin.operation.OPStrategyMgr;
import com.alvelix.plugin.server.AnalyticsMgr;
import com.alvelix.plugin.server.ServerConfigMgr;
import com.alvelix.plugin.system.EventSystem;
import com.alvelix.plugin.userData.UserData;
import com.alvelix.plugin.utility.DebugUtils;
import com.alvelix.plugin.utility.LogUtils;
import com.alvelix.plugin.utility.ParseUtils;
import com.alvelix.plugin.utility.TimeUtils;
import com.alvelix.plugin.utility.Utility;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginMgr extends UnityPlayerActivity{

	/**
	 * 单例
	 */
	static PluginMgr instance = null;

	/**
	 * 获取单例实例
	 * 
	 * @return PluginMgr
	 */
	public static PluginMgr getInstance() {
		// Returns null until onCreate has run; after that it holds the activity that ran onCreate
		// most recently.
		return instance;
	}

	/****************************
	 * 接口
	 ***************************/

	public String invoke(final int labelType, final String str) {
		// Each case either returns its own string or breaks to the final return of an empty
		// string; unknown codes also fall to default and yield "".
		switch (labelType) {
			//region 系统接口
			case 0 : {
				//初始化
				try {
					// Case 0 needs a JSON object payload; if parsing or any step below throws, the
					// exception is caught and every later step in this case is skipped without a
					// result.
					final JSONObject json = new JSONObject(str);
					DebugUtils.getInstance().init(PluginMgr.this);

					// User data is initialised before the strategy and server configuration are
					// loaded from the payload keys "OP_STRATEGY" and "SERVER_CONFIG_LIST".
					UserData.getInstance().initData();

					//region (促销策略)
					OPStrategyMgr.getInstance().init(ParseUtils.getStrFromJson(json,"OP_STRATEGY"));
					//endregion

					//region (服务端配置)
					ServerConfigMgr.getInstance().init(ParseUtils.getStrFromJson(json,"SERVER_CONFIG_LIST"));
					//endregion

					if (!json.isNull("AILV")) {
						// JSONObject.isNull is true both for a missing key and for an explicit
						// null, so AILV setup runs only when "AILV" holds a value.
						AILVMgr.getInstance().init(json.getJSONObject("AILV"));
					}

					// Unity 发来的消息要在UI线程进行操作，Runnable 和 runOnUiThread
					runOnUiThread(new Runnable() {
						public void run() {

							// runOnUiThread runs this block immediately when already on the UI
							// thread and otherwise posts it, so it may run after the remaining
							// steps of case 0.
							Utility.init(PluginMgr.this);

							// IAP setup runs only when the Play services check passes, using the
							// IAP list held by OPSInfo.
							if(Utility.isGooglePlayEnable(PluginMgr.this)) {
								//region (iap 初始化)
								IAPUtils.getInstance().init(PluginMgr.this, OPSInfo.getInstance().getIAPList());
								//endregion
							}
						}
					});

					FineAdsMgr.getInstance().setHomeShowInterstitial();

					//region (账号数据合并 初始化)
					AccountMgr.getInstance().initMgr("CLOUD_KEYS");
					//endregion

					//region (AB test)
					ABTest.getInstance().initAnalytics();
					//endregion

				} catch (final Exception e) {

				}
			}
			// Initialisation reports no result; Unity receives "".
			break;
			case 768: {
				return FineAdsMgr.getInstance().getOnlineParam(str);
			}
			case 769: {
				return ServerConfigMgr.getInstance().getData(str);
			}
			case 770: {
				// Boolean answers in this method are returned as the literal strings "true" or
				// "false".
				return FineAdsMgr.getInstance().getCheckCtrl()?"true":"false";
			}
			case 771: {
				return Tool.getInstance().getUserLanguage();
			}
			case 772: {
				// The store link is built from the package name, e.g. package com.example.game
				// gives ...details?id=com.example.game.
				return "https://play.google.com/store/apps/details?id=" + this.getPackageName();
			}
			case 773: {
				return Utility.getClipboardText();
			}
			case 774: {
				return Utility.getInfoString(str);
			}
			case 775: {
				return Utility.getVersionCode();
			}
			//region 基于社区接口
			case 784:
				Utility.vibrate(this, ParseUtils.parseInt(str,10));
				break;
			case 785:
				// A Toast must be shown from a thread with a Looper, so this is moved to the UI
				// thread because invoke can be called from Unity's thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						DebugUtils.getInstance().Log("TW_DEVELOP", str);
						Toast.makeText(PluginMgr.this, str, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case 786:
				Utility.setClipboardText(str);
				break;
			case 1287:
					// Shows the same exit flow used by onBackPressed.
					FineAdsMgr.getInstance().showExit(this);
				break;
			//endregion
			//endregion

			//region 基于别家的平台接口
			case 788:{
					try {
						// Both "path" and "imageName" are required; getString throws when either
						// is missing, so no photo request starts.
						JSONObject json=new JSONObject(str);
						String path=json.getString("path");
						String imageName=json.getString("imageName");
						TakePhotoMgr.getInstance().takePhoto(path,imageName);
					}
					catch (Exception e) {

					}
			}
				break;
			case 789:{
					try {
						JSONObject json=new JSONObject(str);
						String path=json.getString("path");
						String imageName=json.getString("imageName");
						TakePhotoMgr.getInstance().choicePicFromAlbum(path,imageName);
					}
					catch (Exception e) {

					}
			}
			break;
			//添加获取网络时间
			case 790:{
				return TimeUtils.getInstance().getNetworkTime();

			}
			//endregion


			case 792:
				if (Utility.isDebug(this)) {
					return "false";
				} else {
					return "false";
				}
			case 777:
				return "false";
			case 793:
				return "1";

			//region 基于社区接口
			/**
			 * 社区开关
			 */
			case 512: {
				// On success a count is started for this code; on failure Unity at once gets the
				// event "512,false" through the EventSystem listener.
				if (Utility.fbLike(this)) {
					Utility.startCdCount(labelType,2000);
				} else {
					EventSystem.getInstance().onReceiveEvent(labelType, "false");
				}
			}
				break;
			case 513: {
				if (Utility.twLike(this)) {
					Utility.startCdCount(labelType,2000);
				} else {
					EventSystem.getInstance().onReceiveEvent(labelType, "false");
				}
			}
				break;
			case 514: {
				try {
					JSONObject json = new JSONObject(str);
					String text = null;
					// Each key is optional; absent keys are passed to shareInternal as null.
					if(json.has("text")){
						text = json.getString("text");
					}
					String img = null;
					if(json.has("img")){
						img = json.getString("img");
					}
					String url = null;
					if(json.has("url")){
						url = json.getString("url");
					}
					Utility.shareInternal(this, text, img, url);
					Utility.startCdCount(labelType,3000);
				} catch (final Exception e) {

				}
			}
				break;
			case 515: {
				try {
					JSONObject json = new JSONObject(str);

					// The product app URL from getInfoString is appended after a space, e.g. text
					// "Hi" becomes "Hi " followed by that URL.
					String text = ParseUtils.getStrFromJson(json,"text") + " " + Utility.getInfoString("PRODUCT_APPURL");
					String img = ParseUtils.getStrFromJson(json,"img");

					Utility.twShare(this,text ,img );
					Utility.startCdCount(labelType,3000);
				} catch (final Exception e) {

				}

			}break;
			case 516: {
				try {
					JSONObject json = new JSONObject(str);
					// Unlike case 514, "text" is required here; a missing "text" throws and
					// nothing is shared.
					String text = json.getString("text");
					String img = null;
					if(json.has("img")){
						img = json.getString("img");
					}
					String url = null;
					if(json.has("url")){
						url = json.getString("url");
					}
					Utility.shareInternal(this, text, img, url);
					Utility.startCdCount(labelType,3000);
				} catch (final Exception e) {

				}
			}
			break;
			case 517: {
				Utility.rate(this);
				Utility.startCdCount(labelType,3000);
			}
				break;
			case 518: {
				// No count is started for the in-game rating, unlike case 517.
				Utility.rateInGame(this);
			}
				break;
			case 519: {
				try {
					// A null or empty payload opens an email with every field empty; this break
					// leaves the switch, so "" is returned.
					if(TextUtils.isEmpty(str)) {
						Utility.sendEmail(this, "", "", "", "");
						break;
					}
					JSONObject json = new JSONObject(str);
					String receive = ParseUtils.getStrFromJson(json , "email");
					String copyTo = ParseUtils.getStrFromJson(json , "copyTo");
					String subject = ParseUtils.getStrFromJson(json , "title");
					String email_text = ParseUtils.getStrFromJson(json , "text");
					Utility.sendEmail(this, receive, copyTo, subject, email_text);
				} catch (final Exception e) {

				}

			}
				break;
			case 520:
				// The same helper serves both codes: 520 passes the payload as the second
				// argument, 521 as the third.
				Utility.openUrl(this, str, "");
				break;
			case 521:
				Utility.openUrl(this, "", str);
				break;
			//endregion

			//region facebook
			case 4352: {
				FBLoginMgr.getInstance().fbLogin(PluginMgr.this);
			}
				break;
			case 4353: {
				FBLoginMgr.getInstance().getFbUserInfo();
			}
				break;
			case 4354: {
				FBLoginMgr.getInstance().getFBFriendsInfo();
			}
				break;
			//endregion

			//region IAP
			case 6144: {
				// The numeric value is turned into a string by concatenating with "".
				return UserData.getInstance().getUserConditionValue("iapAmount") + "";

			}
				//endregion
			//region Firebase
			case 6400: {
				// The code itself is passed along with the remote config key.
				FirebaseMgr.getInstance().getRemoteConfig("HighPurchase", labelType);
			}
				break;
			case 6401: {
				FirebaseMgr.getInstance().getRemoteConfig("LowPurchase", labelType);
			}
				break;
			//endregion

			//region Google play services
			case 2304: {
				return AccountMgr.getInstance().getString(str);
			}
			case 2305: {
				try {
					JSONObject json=new JSONObject(str);
					// Both "KEY" and "VALUE" must be present or nothing is stored.
					String key=json.getString("KEY");
					String value=json.getString("VALUE");
					AccountMgr.getInstance().setString(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;
			case 2306: {
				return AccountMgr.getInstance().getConflictString(str);
			}

			case 2307: {
				// Only the exact string "true" selects remote data; anything else, including null,
				// passes false.
				boolean isRemote = "true".equals(str);
				AccountMgr.getInstance().chooseData(isRemote);
			}
			break;

			case 2309: {
				return AccountMgr.getInstance().getUserId();
			}
			//endregion

			//region deepLink
			case 5634: {
				try {
					JSONObject json = new JSONObject(str);
					String tuiCode = json.getString("url");
					String taskID = json.getString("task_id");
					// "text" is optional and becomes "" when missing or null.
					String title = json.isNull("text") ? "" : json.getString("text");
					DeepLinkMgr.getInstance().share(PluginMgr.this, tuiCode, taskID, title);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;
			case 5633: {
				try {
					JSONObject json = new JSONObject(str);
					String tuiCode = json.getString("url");
					String code = json.getString("code");
					DeepLinkMgr.getInstance().shareSession(PluginMgr.this, tuiCode, code);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			    break;
			// 是否CPT任务用户
			case 5635: {
				try {
					JSONObject json = new JSONObject( str );
					String taskID = json.getString("task_id");
					DeepLinkMgr.getInstance().getTaskCPTUser(taskID);
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
				break;
			// 查询活动信息
			case 5636:
				try {
					JSONObject json = new JSONObject( str );
					String taskID = json.getString("task_id");
					DeepLinkMgr.getInstance().getTaskInfo(taskID);
				} catch (JSONException e){
					e.printStackTrace();
				}
				break;
			// 领取任务奖励
			case 5637:
				try {
				    JSONObject json = new JSONObject(str);
				    String taskID = json.getString("task_id");
				    String playerID = json.getString("sender_id");
					DeepLinkMgr.getInstance().updateTask(taskID, playerID);
				} catch (JSONException e){
					e.printStackTrace();
				}
				break;
			// 更新cdKey状态
			case 5638:
				try {
					JSONObject json = new JSONObject(str);
					String cdKey = json.getString("cdKey");
					String isConsume = json.getString("isConsume");
					DeepLinkMgr.getInstance().updateCDKeyStatus( cdKey, isConsume );
				} catch (JSONException e){
					e.printStackTrace();
				}
				break;
			//endregion

			//region A/B Test
			case 8192: {
				return ABTest.getInstance().getABTest(str);
			}
			case 8193: {
				ABTest.getInstance().removeABTest(str);
			}
			break;
			//endregion

			//region AILV
			case 5888: {
				// The payload must be a decimal integer string.
				return AILVMgr.getInstance().getIAILVEnable(Integer.valueOf(str))?"true":"false";
			}
			case 5889: {
			try {
				JSONObject json=new JSONObject(str);
				String actionName=json.getString("actionName");
				// "level" is read as a string and then parsed to an int.
				int level=Integer.valueOf(json.getString("level"));
				return String.valueOf(AILVMgr.getInstance().onActionDone(actionName, level));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			}
			// Reached only after a JSON error in case 5889, which then returns "".
			break;
			case 5890: {
				int level=Integer.valueOf(str);
				return String.valueOf(AILVMgr.getInstance().getDifficulty(level));
			}
			case 5891: {
				AILVMgr.getInstance().postEvent(str);
				return "";
			}
			//endregion

			//region operation

			case 1792: {
				return OPStrategyMgr.getInstance().getNodeStrategy(str);
			}
			case 1793: {
				OPStrategyMgr.getInstance().nodeStrategyShow(str);
				return "";
			}
			case 1794: {
				OPStrategyMgr.getInstance().nodeStrategyClick(str);
				return "";
			}
			case 1795: {
				JSONObject promotion = OPSInfo.getInstance().getAutoPromotion();
				// A missing auto promotion is sent as "" rather than the text "null".
				return promotion == null ? "" : promotion.toString();
			}
			case 1796: {
				OPStrategyMgr.getInstance().setFocusNode(str);
				return "";
			}
			case 1797:{
				UserData.getInstance().setOPSPrmotionExtraValue(str);
				return "";
			}
			case 1798: {
				return UserData.getInstance().getOPSPrmotionExtraValue(str);
			}
			case 1538: {
				OPStrategyMgr.getInstance().iapRestore();
				return "";
			}
			//endregion

			//region Analytics
			case 1024: {
				AnalyticsMgr.getInstance().postEvent(str);
			}
				break;
			case 1025: {
				UserData.getInstance().updateUserDataTimes("USER_I_TIMES_PLAY");
			}
				break;

			//endregion

			//ops video
			case 1283: {
				return FineAdsMgr.getInstance().hasVideo(str) ? "true" : "false";
			}
			case 1284: {
				return "" + OPSInfo.getInstance().getVideoRestCount(str);
			}
			case 1285: {
				OPStrategyMgr.getInstance().postOPSEvent("OPS_SHOW", "VIDEO", "SIMPLE",str);
			}
			break;

			case 1286: {
				try {
					JSONObject inJson = new JSONObject(str);
					String node = inJson.getString("NODE");
					// The node's strategy string is parsed as JSON; only a strategy holding
					// "OPVIDEO" triggers a click event, e.g. node "end" with play count 12.0 sends
					// {"NODE":"end","PLAYTIMES":"12","OPVIDEO":{...}} and returns "true".
					JSONObject json = new JSONObject(OPStrategyMgr.getInstance().getNodeStrategy(node));
					if (json.has("OPVIDEO")) {
						JSONObject outJson = new JSONObject();
						outJson.put("NODE", node);
						outJson.put("PLAYTIMES", "" + (int) UserData.getInstance().getUserDataNumber("USER_I_TIMES_PLAY"));
						outJson.put("OPVIDEO", json.getJSONObject("OPVIDEO"));
						OPStrategyMgr.getInstance().nodeStrategyClick(outJson.toString());
						return "true";
					}
				} catch (Exception e) {
				}
				// A strategy without "OPVIDEO", or any exception while building the event, gives
				// "false".
				return "false";
			}
			//ops popper
			case 1280: {
				try {
					JSONObject json = new JSONObject(str);
					// "isShow" is compared ignoring case; any other value hides the banner, while
					// "true" shows it only when user data allows ads.
					if (ParseUtils.getStrFromJson(json,"isShow").equalsIgnoreCase("true")) {
						//允许显示广告时才显示 banner
						if (UserData.getInstance().getCanShowAds()) {
							FineAdsMgr.getInstance().showBanner(this, ParseUtils.getStrFromJson(json,"position"));
						}
					} else {
						FineAdsMgr.getInstance().hideBanner(this);
					}
				} catch (Exception e) {
				}
			}
			break;
			case 1281: {
				try {
					JSONObject inJson = new JSONObject(str);
					String node = inJson.getString("NODE");
					LogUtils.getInstance().Log_Ads(" 插屏 -------- node = " + node);
					JSONObject json = new JSONObject(OPStrategyMgr.getInstance().getNodeStrategy(node));
					// Mirrors case 1286 but looks for "OPNGS" and reports a show event instead of
					// a click.
					if (json.has("OPNGS")) {
						JSONObject outJson = new JSONObject();
						outJson.put("NODE", node);
						outJson.put("PLAYTIMES", "" + (int)UserData.getInstance().getUserDataNumber("USER_I_TIMES_PLAY"));
						outJson.put("OPNGS", json.getJSONObject("OPNGS"));
						OPStrategyMgr.getInstance().nodeStrategyShow(outJson.toString());
						return "true";
					} else {
						LogUtils.getInstance().Log_Ads(" 插屏 --------- 查询策略失败 ");
					}
				} catch (Exception e) {
				}
				return "false";
			}


			//guide
			case 1536: {
				OPStrategyMgr.getInstance().postOPSEvent("OPS_SHOW", "GUIDE", "SIMPLE",str);
			}
			break;
			case 1537: {
				OPStrategyMgr.getInstance().nodeStrategyClick(str);
			}
			break;
			case 1539: {
				// Any nonzero stored status counts as subscribed; 0 gives "false".
				return (UserData.getInstance().getUserDataNumber("USER_I_STATUS_SUB") != 0) ? "true" : "false";
			}
			case 1540: {
				return (UserData.getInstance().getUserDataNumber("USER_I_STATUS_REMOVEADS") != 0) ? "true" : "false";
			}

			//user_privacy_policy
			case 528:{
				// Passes the static instance, which is this activity once onCreate has run.
				FineAdsMgr.getInstance().showPrivacyPolicy(instance);
			}
			break;

			//user_agreement
			case 529:{
				Utility.openUrl(this, Utility.getInfoString("PRODUCT_TERMS"), "");
			}
			break;

			//endregion

			default:
				break;
		}

		return "";
	}

	/**
	 * 回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both managers receive every result whatever the request code.
		super.onActivityResult(requestCode, resultCode, data);

		//Facebook登录回调
		FBLoginMgr.getInstance().onActivityResult(requestCode, resultCode, data);
		TakePhotoMgr.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 回调
	 */
	@Override
	public void onBackPressed() {
			// super is not called, so the default back handling does not run; the ads manager's
			// exit flow is shown instead.
			FineAdsMgr.getInstance().showExit(instance);
	}

	/**
	 * 回调
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned right after super so the managers set up below and the event listener can reach
		// the activity.
		instance = this;

		//region 广告
		FineAdsMgr.getInstance().onCreate(this);
		//endregion

		//region facebook
		FBLoginMgr.getInstance().onCreate();
		//endregion

		//region deep link

		DeepLinkMgr.getInstance().onCreate( this );
		//endregion

		//region message callback
		EventSystem.getInstance().addEventListener(new EventSystem.EventListener() {
			@Override
			public void onReceiveEvent(final int actionType, final String data)
			{
				// Events arriving before an activity exists are dropped.
				if (null == instance) {
					return;
				}

				// Unity receives the code and data joined by a comma, e.g. code 512 with data
				// "false" becomes "512,false".
				final String send = actionType + "," + data;

				instance.runOnUiThread(new Runnable() {
					public void run()
					{
						// The Unity object "TGameSDK" must have a "PlatformCallBack" method taking
						// one string for this message to arrive.
						UnityPlayer.UnitySendMessage("TGameSDK", "PlatformCallBack", send);
					}
				});
			}
		});
		//endregion

		//储存手机开启程序的时间
		TimeUtils.getInstance().OnCreate();

		//Firebase
		FirebaseMgr.getInstance().onCreate(this);

	}

	/**
	 * 回调
	 */
	protected void onDestroy() {
			//region 广告
			FineAdsMgr.getInstance().onDestroy(this);
			//endregion
			super.onDestroy();
	}

	/**
	 * 回调
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Deep links that reach an already running activity arrive here instead of through
		// onCreate.
		super.onNewIntent(intent);
		DeepLinkMgr.getInstance().onNewIntent(intent);
	}

	/**
	 * 回调
	 */
	protected void onPause() {

		super.onPause();
		// The offline time is stored on each pause so onStart can read it back when the app
		// returns.
		FineAdsMgr.getInstance().onPause( this );
		//添加离线状态
		TimeUtils.getInstance().setOfflineTime();

		//记录离线
		OPStrategyMgr.getInstance().postFocusEvent();

	}

	/**
	 * 回调
	 */
	protected void onRestart() {
			super.onRestart();
	}

	/**
	 * 回调
	 */
	protected void onResume() {
		super.onResume();
		FineAdsMgr.getInstance().onResume( this );
		// Returning to the app stops the count started by startCdCount in the like, share and rate
		// cases.
		Utility.stopCdCount();
	}

	/**
	 * 回调
	 */
	protected void onStart() {
			super.onStart();
			// Reads back the offline time saved in onPause.
			TimeUtils.getInstance().getOfflineTime();
	}

	/**
	 * 回调
	 */
	protected void onStop() {
			super.onStop();
	}
}
