/*
 * Turns a push message's JSON into public fields, downloads its resource files into a per-message
 * directory, and then opens the message. parseFromJson fills the shared fields from the top-level
 * object and from two optional nested objects, then passes the object returned by
 * ResourceLoader.extractContent to the subclass's parseSubtype. prepareResources, downloadResource
 * and downloadResources fetch bytes with HttpUtil and write them with FileStore, and each checks
 * the target path with resolveInDir first. openMessage uses mode and localPaths to choose between
 * starting an activity and sending a broadcast. The type-based getters cast this to a subclass, so
 * type must match the concrete class.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.AppConstants;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.net.DeviceUtils;
import cn.jpush.android.net.FileStore;
import cn.jpush.android.net.HttpUtil;
import cn.jpush.android.net.Logger;
import cn.jpush.android.net.PathResolver;
import cn.jpush.android.net.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable because openMessage puts the whole message into an Intent extra.
 */
public abstract class PushMessage implements Serializable {

    /**
     * Filled once by the static block and then read by fixed index for JSON keys, Intent extras,
     * the broadcast action and the category.
     */
    private static final String[] STRINGS;

    public String title;
    public String text;
    public String url;
    public String resourceUrl;
    public String messageId;
    public String category;
    public boolean cached;
    public String groupName;
    public String summary;
    public boolean cacheable;
    public boolean downloadable;
    public List resourceUrls = null;
    public String rawResourceJson;
    public String imageUrl;
    public String htmlUrl;
    public String msgId;
    public int type;
    /**
     * Stays -1 unless the extra object sets it; openMessage treats only the value 2 as "open in
     * PushActivity".
     */
    public int mode = -1;
    public int interval;
    public int repeat;
    public int duration;
    public int delay;
    public String sound;
    public int limit;
    public boolean hasAction = false;
    public int priority;
    public boolean needsRefresh = false;
    public String payload = "";
    public int displayType;
    public String targetUrl;
    public int retryCount = -1;
    public List actionList;

    public int loadedCount;
    public int showCount;
    public boolean finished = false;
    public boolean notifyUser;

    public boolean isShown = false;
    public int flags;
    public boolean silent = false;
    public boolean sticky = false;

    // 初始化时解码混淆的字符串表
    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Same length as the source array, so each index keeps its meaning after decoding.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    // 逐字符按位置循环异或还原字符串
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles with period five by position; for example, index 7 gives 7 % 5 = 2
            // and so key 49. XOR is its own inverse, so the same routine would also encode.
            switch (index % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Returns false after reporting status 996 when the resource block is malformed or when url is
     * empty and the message is not downloadable. Returns false without a report when no content
     * can be extracted. Otherwise the result comes from parseSubtype.
     */
    public final boolean parseFromJson(Context context, JSONObject jsonObj) {
        Logger.logStart();
        // Missing keys fall back to priority 3, flags 0 and displayType 1.
        this.priority = jsonObj.optInt(STRINGS[7], 3);
        // Only a positive value turns notifyUser on; 0, a negative value or a missing key leaves
        // it false.
        this.notifyUser = jsonObj.optInt(STRINGS[17], 0) > 0;
        this.flags = jsonObj.optInt(STRINGS[30], 0);
        this.displayType = jsonObj.optInt(STRINGS[11], 1);
        this.title = jsonObj.optString(STRINGS[23], "");
        this.url = jsonObj.optString(STRINGS[16], "");
        this.resourceUrl = jsonObj.optString(STRINGS[19], "");
        this.messageId = jsonObj.optString(STRINGS[8]);
        this.payload = jsonObj.optString(STRINGS[26], "");
        this.category = jsonObj.optString(STRINGS[15], "");

        JSONObject jsonExtra = jsonObj.optJSONObject(STRINGS[14]);

        // Without this block, mode stays -1 and the other timing fields keep their Java defaults.
        // When the block is present but a key is missing, interval and duration become -1 and
        // limit becomes Integer.MIN_VALUE.
        if (jsonExtra != null) {
            Logger.logStop();
            this.mode = jsonExtra.optInt(STRINGS[24], -1);
            this.interval = jsonExtra.optInt(STRINGS[9], -1);
            this.duration = jsonExtra.optInt(STRINGS[22], -1);
            this.sound = jsonExtra.optString(STRINGS[28]);
            this.repeat = jsonExtra.optInt(STRINGS[29]);
            this.limit = jsonExtra.optInt(STRINGS[18], Integer.MIN_VALUE);
            this.delay = jsonExtra.optInt(STRINGS[20], 0);
        }

        if (!StringUtils.isEmpty(payload)) {
            // replaceAll treats the first argument as a regular expression, so every match is
            // replaced by the prefix followed by the device id.
            this.resourceUrl = resourceUrl.replaceAll(STRINGS[12], STRINGS[21]
                    + ServiceInterface.getDeviceId(context));
        }

        JSONObject jsonResource = jsonObj.optJSONObject(STRINGS[10]);
        if (jsonResource != null) {
            Logger.logStop();
            try {
                // The nested object is kept as text in addition to being parsed into resourceUrls
                // and cacheable.
                this.rawResourceJson = jsonResource.toString();

                // getJSONArray throws if the key is missing or is not an array. The catch below
                // turns that into a 996 report and a false result.
                JSONArray urlArray = jsonResource.getJSONArray(STRINGS[25]);
                int urlCount = urlArray.length();
                // Creates a new list each time, so parsing again replaces the old URLs instead of
                // appending to them.
                resourceUrls = new LinkedList();
                for (int i = 0; i < urlCount; i++) {
                    resourceUrls.add(urlArray.getString(i));
                }
                // A missing key counts as cacheable; only a value of 0 or less turns it off.
                int cacheableInt = jsonResource.optInt(STRINGS[27], 1);
                this.cacheable = cacheableInt > 0;
            } catch (Exception e) {
                Logger.logError();
                ServiceInterface.reportStatus(msgId, 996, context);
                return false;
            }
        }

        if (StringUtils.isEmpty(url)) {
            if (!downloadable) {
                Logger.logFailure();
                ServiceInterface.reportStatus(msgId, 996, context);
                return false;
            }
            Logger.logFailure();
            this.url = AppConstants.DEFAULT_URL;
        }
        // This shortcut skips content extraction and parseSubtype completely.
        if (downloadable && cached) {
            return true;
        } else {
            JSONObject content = ResourceLoader.extractContent(context,
                    msgId, jsonObj, STRINGS[13]);
            if (content == null)
                return false;
            else
                return this.parseSubtype(context, content);
        }

    }

    /**
     * Subclasses read their own fields from the extracted content object, and their return value
     * becomes the result of parseFromJson.
     */
    protected abstract boolean parseSubtype(Context context, JSONObject json);

    /**
     * Downloads resourceUrls one at a time and stops at the first failure. On success it returns
     * the same message; otherwise it reports 1014 and returns null. A null or empty URL list also
     * counts as a failure. localPaths is replaced on every call, and any paths written before a
     * failure stay in it.
     */
    public static PushMessage prepareResources(Context context,
                                                       PushMessage message) {
        boolean complete = true;
        if (message.resourceUrls != null && message.resourceUrls.size() > 0) {
            message.localPaths = new ArrayList();
            Iterator it = message.resourceUrls.iterator();
            while (it.hasNext()) {
                String url = (String) it.next();
                if (StringUtils.isEmpty(url)) {
                    Logger.logReset();
                    complete = false;
                    break;
                }
                // A null result means the fetch failed. That case reports 1020 with device details
                // here, and 1014 is reported again after the loop.
                byte[] data = HttpUtil.fetchBytes(url, 5, 5000L, 4);
                if (data != null) {
                    try {
                        String fileName = url.substring(url.lastIndexOf("")
                                + 1);
                        // resolveInDir throws IOException when the name escapes the message
                        // directory; the catch treats this like a write failure.
                        String localPathName = resolveInDir(
                                PathResolver.getMessageDir(context,
                                        message.msgId), fileName);
                        boolean written = FileStore.writeFile(
                                localPathName, data, context);
                        if (written) {
                            message.localPaths.add(localPathName);
                            (new StringBuilder(STRINGS[1]))
                                    .append(localPathName).toString();
                            Logger.logStart();
                        } else {
                            Logger.logReset();
                            complete = false;
                            break;
                        }
                    } catch (IOException ioe) {
                        Logger.logError();
                        complete = false;
                        break;
                    }
                } else {
                    (new StringBuilder(STRINGS[31])).append(url)
                            .toString();
                    Logger.logSkip();
                    ServiceInterface.reportStatusWithDetail(message.msgId,
                            1020,
                            DeviceUtils.buildDeviceJson(context, url),
                            context);
                    complete = false;
                    break;
                }
            }
        } else {
            Logger.logReset();
            complete = false;
        }
        if (complete) {
            Logger.logStop();
            return message;
        } else {
            Logger.logSkip();
            ServiceInterface.reportStatus(message.msgId, 1014, context);
            return null;
        }
    }

    /**
     * Returns the local path, or "" on any failure. An invalid URL, a null context or an empty
     * msgId or fileName returns "" with no report. Only a failed fetch is reported (1020). A
     * failed write or a path error also ends with "".
     */
    static String downloadResource(String url, String msgId, String fileName,
                                   Context context) {
        (new StringBuilder(STRINGS[0])).append(url)
                .toString();
        Logger.logStart();
        String localPath = "";
        if (ResourceLoader.isValidUrl(url)) {
            if (context != null && !TextUtils.isEmpty(msgId)
                    && !TextUtils.isEmpty(fileName)) {
                byte[] data = HttpUtil.fetchBytes(url, 5, 5000L, 4);
                if (data != null) {
                    String localPathName;
                    try {
                        localPathName = resolveInDir(
                                PathResolver.getMessageDir(context, msgId),
                                fileName);
                        boolean written = FileStore.writeFile(localPathName, data, context);
                        (new StringBuilder(STRINGS[1]))
                                .append(localPathName).toString();
                        Logger.logStart();
                        if (written) {
                            localPath = localPathName;
                        }
                    } catch (IOException ioe) {
                        Logger.logIOError();
                    }
                } else {
                    ServiceInterface.reportStatusWithDetail(
                            msgId,
                            1020,
                            DeviceUtils.buildDeviceJson(context,
                                    url), context);
                }
            }
        }
        return localPath;
    }
	
	/**
	 * Unlike prepareResources, a failed item does not stop the loop, so every name is tried. The
	 * result is false if any fetch, path check or write failed.
	 */
	static boolean downloadResources(ArrayList resourceNames, Context context,
			String baseUrl, String msgId) {

		boolean complete = true;
		(new StringBuilder(STRINGS[2])).append(baseUrl)
				.toString();
		Logger.logStart();
		if (ResourceLoader.isValidUrl(baseUrl) && context != null
				&& resourceNames.size() > 0 && !TextUtils.isEmpty(msgId)) {

			Iterator iter = resourceNames.iterator();

			while (iter.hasNext()) {
				String resourceName = (String) iter.next();
				String fullUrl = baseUrl + resourceName;
				byte[] data = HttpUtil.fetchBytes(fullUrl, 5, 5000L, 4);
				if (data != null) {
					String localPathName;
					try {
						localPathName = resolveInDir(
								PathResolver.getMessageDir(context, msgId),
								resourceName);

						// A failed write marks the batch incomplete but keeps the loop going with
						// the next name.
						if (!FileStore.writeFile(localPathName, data, context)) {
							complete = false;
						}
						(new StringBuilder(STRINGS[1]))
								.append(localPathName).toString();

						Logger.logStart();
						continue;
					} catch (IOException e) {
						Logger.logError();
						complete = false;
						continue;
					}
				} else {
					ServiceInterface.reportStatusWithDetail(
							msgId,
							1020,
							DeviceUtils.buildDeviceJson(context,
									fullUrl), context);
					complete = false;
				}
			}

		} // end if

		return complete;
	}// end method

	/**
	 * Mode 2 always starts PushActivity. Otherwise, downloaded local files lead to a broadcast
	 * with a fixed action and category, and without them the activity intent from DeviceUtils is
	 * used.
	 */
	public static void openMessage(Context context, PushMessage message) {

		int target = 0;
		final int TARGET_ACTIVITY = 1;
		if (message.mode == 2) {
			Intent intent = new Intent();

			intent.putExtra(STRINGS[5], message);
			intent.putExtra(STRINGS[4], true);
			intent.setClass(context, PushActivity.class);
			// NEW_TASK is needed because the context may not be an activity, and starting an
			// activity from such a context requires this flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		} else {

			Intent intent;
			if (message.localPaths != null && message.localPaths.size() > 0) {
				intent = new Intent();
				target = 0;
				intent.putExtra(STRINGS[5], message);
				intent.setAction(STRINGS[6]);
				intent.addCategory(STRINGS[3]);
			} else {
				target = TARGET_ACTIVITY;
				intent = DeviceUtils.createPushIntent(context, message,
						false);
			}

			boolean isRich = message instanceof RichPushMessage;

			// For a RichPushMessage with a non-empty payload, nothing is started or sent in this
			// branch.
			if (!isRich || ((RichPushMessage) message).payload.length() <= 0) {
				switch (target) {
				case TARGET_ACTIVITY:
					context.startActivity(intent);
					break;

				default:
					context.sendBroadcast(intent);
					break;
				}
			}
		} // end main if
	} // end method

	/**
	 * Canonicalizes both paths and requires the target to lie under the directory, with a
	 * separator appended so that a sibling such as "/d/m1x" does not match "/d/m1". For example,
	 * dir "/d/m/" with name "../x" resolves to "/d/x" and throws. The result is dir + name as
	 * given, not the canonical form.
	 */
	private static String resolveInDir(String dir, String name)
			throws IOException {
		String basePath = new File(dir).getCanonicalPath();
		String targetPath = new File(dir + name).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!targetPath.startsWith(prefix)) {
			throw new IOException("resource path outside message directory");
		}
		return dir + name;
	}

	public abstract void display(Context context);

	/**
	 * Types 1 and 3 count as dialogs; type 3 is also the full-screen case.
	 */
	public final boolean isDialogType() {
		return this.type == 3
				|| this.type == 1;

	}

	public final boolean isBanner() {
		return this.type == 2;
	}

	public final boolean isFullScreen() {
		return this.type == 3;
	}

	/**
	 * Dialog and banner types return trimmed content, or null when the content is null or empty.
	 * Any other type returns "". The casts throw ClassCastException if type does not match the
	 * concrete subclass.
	 */
	public final String getTrimmedText() {
		if (isDialogType()) {
			String txt = ((DownloadPushMessage) this).content;
			if (txt != null && !"".equals(txt)) {
				return txt.trim();
			}
			return null;
		} else if (isBanner()) {
			String txt = ((BannerMessage) this).content;
			if (txt != null && !"".equals(txt)) {
				return txt.trim();
			}
			return null;
		}
		return "";
	}

	/**
	 * Uses the same type dispatch and casts as getTrimmedText but returns the field untrimmed,
	 * which may be null.
	 */
	public final String getIconUrl() {
		if (isDialogType()) {
			return ((DownloadPushMessage) this).iconUrl;
		} else if (isBanner()) {
			return ((BannerMessage) this).iconUrl;
		}
		return "";
	}

	public final String getLinkUrl() {
		if (isDialogType()) {
			return ((DownloadPushMessage) this).linkUrl;
		} else if (isBanner()) {
			return ((BannerMessage) this).linkUrl;
		}
		return "";
	}

	/**
	 * Set by prepareResources; openMessage chooses the broadcast path only when this list is
	 * non-empty.
	 */
	public ArrayList localPaths = null;
	public String outputPath;

}// end class
