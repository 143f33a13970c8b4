/*
 * Posts a new avatar image as a multipart upload through the inherited AjaxAPI.upload; the
 * listener gets the result.
 */
package com.velverio.jcsr.https;

import com.velverio.map.ajax.base.AjaxAPI;
import com.velverio.map.ajax.base.AjaxFormFile;
import com.velverio.map.ajax.base.AjaxParameters;
import com.velverio.map.ajax.base.AjaxRequestListener;

import java.io.FileInputStream;

public class JCAjaxUploadFace extends AjaxAPI {

	public static void uploadFace(Object tag, String token, FileInputStream fis, AjaxRequestListener listener) {
		AjaxFormFile[] ffs;
		// The stream is the only form part, under the field avatar; no other parameters are sent.
		ffs = new AjaxFormFile[] { new AjaxFormFile(fis, "avatar", null) };

		AjaxParameters ps = new AjaxParameters();

		upload(tag, token, "https://api.service.example/tourists.app/update", ps, ffs, listener);
	}
}
