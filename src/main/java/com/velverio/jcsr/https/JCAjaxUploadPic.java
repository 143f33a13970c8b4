/*
 * Posts a text entry with an optional picture through the inherited AjaxAPI.upload, reporting to
 * the listener.
 */
package com.velverio.jcsr.https;

import com.velverio.map.ajax.base.AjaxAPI;
import com.velverio.map.ajax.base.AjaxFormFile;
import com.velverio.map.ajax.base.AjaxParameters;
import com.velverio.map.ajax.base.AjaxRequestListener;

import java.io.FileInputStream;

public class JCAjaxUploadPic extends AjaxAPI {

	public static void uploadPic(Object tag, String token, String content, FileInputStream fis, AjaxRequestListener listener) {
		AjaxParameters p = new AjaxParameters();
		p.add("content", content);
		// Stays null when no stream is given, so a text-only post carries no file and none of the
		// size fields.
		AjaxFormFile[] ffs = null;

		if (fis != null) {
			ffs = new AjaxFormFile[] { new AjaxFormFile(fis, "pic", null) };
			p.add("long", 600);
			p.add("wide", 600);
		}
		upload(tag, token, "https://api.service.example/wishing_walls.app", p, ffs, listener);
	}
}
