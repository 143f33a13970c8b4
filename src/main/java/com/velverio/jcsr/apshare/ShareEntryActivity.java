/*
 * Alipay share callback entry; all behaviour comes from AlipayHandlerActivity.
 */
package com.velverio.jcsr.apshare;

import cn.sharesdk.alipay.share.AlipayHandlerActivity;

public class ShareEntryActivity extends AlipayHandlerActivity {

}
