/*
 * Sets up configuration and the account store when the process starts, and gives the app one place
 * to write the login token and read it back from SolutionConfig.
 */
package com.velverio.jcsr.application;

import android.app.Application;

import com.velverio.map.solution.SolutionConfig;

public class JCApplication extends Application {
	private String platform;

	@Override
	public void onCreate() {
		super.onCreate();
		JCConfig.initConfig(this);
		JCAccount.init(this);
	}

	public String getToken() {
		return SolutionConfig.getToken();
	}

	/**
	 * Kept in preferences through JCAccount, so a login survives a restart and a cleared token
	 * stays cleared.
	 */
	public void setToken(String token) {
		JCAccount.setToken(this, token);
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
}
