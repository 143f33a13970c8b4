/*
 * Stand-in for ShareSDK's Alipay share entry, which no registry serves: the share service is not
 * rebuilt, so the entry is a plain Activity.
 */
package cn.sharesdk.alipay.share;

import android.app.Activity;

public class AlipayHandlerActivity extends Activity {
}
