/*
 * Holds the fixed HTTPS endpoints the app calls, all on the same host as path. Most are complete
 * URLs. A few end in a slash so that an id can be appended. infrastructures and praise contain %s
 * placeholders to fill with String.format. The Chinese trailing comments name the feature each
 * endpoint serves.
 */
package com.velverio.jcsr.application;

public class UrlConfig
{
	/**
	 * Base host; the other constants repeat it literally rather than concatenating path, so a host
	 * change means editing every string.
	 */
	public static final String path =
			"https://tour-api.example"; // 域名
	public static final String auth =
			"https://tour-api.example/auth.app/token"; // 登陆
	public static final String wechat =
			"https://tour-api.example/auth.app/token/wechat"; // 微信登录
	public static final String tourists =
			"https://tour-api.example/tourists.app"; // 注册
	public static final String treasure =
			"https://tour-api.example/treasure_games.app"; // 藏宝图游戏
	public static final String sayhello =
			"https://tour-api.example/friends.app"; // 一键认识
	public static final String recovery =
			"https://tour-api.example/tourists.app/password-recovery"; // 忘记密码
	public static final String verify =
			"https://tour-api.example/tourists.app/verify";
	public static final String verificationCode =
			"https://tour-api.example/tourists.app/verificationCode"; // 获取验证码
	public static final String updateInfo =
			"https://tour-api.example/tourists.app/update"; // 修改资料
	public static final String updatePwd =
			"https://tour-api.example/tourists.app/updatePwd"; // 修改密码
	/**
	 * The trailing slash lets a caller append an id directly; treasure is the same path without
	 * it.
	 */
	public static final String loot =
			"https://tour-api.example/treasure_games.app/"; // 碰碰运气
	public static final String luckdraw =
			"https://tour-api.example/roulette_games.app/raffle"; // 抽奖
	public static final String treasures =
			"https://tour-api.example/treasures.app"; // 寻宝游戏
	public static final String prizes =
			"https://tour-api.example/prizes.app"; // 个人奖品
	public static final String coupons =
			"https://tour-api.example/prize-types.app"; // 优惠
	public static final String shops =
			"https://tour-api.example/shops.app"; // 商铺
	/**
	 * Same as shops plus a slash, for appending a shop id.
	 */
	public static final String shopsDetails =
			"https://tour-api.example/shops.app/"; // 商铺详情
	/**
	 * The prize-types path with a slash for appending an id; coupons is the same path without it.
	 */
	public static final String prizeTypes =
			"https://tour-api.example/prize-types.app/"; // 奖品详情
	public static final String roulette =
			"https://tour-api.example/roulette_games.app"; // 大风车
	public static final String townsman =
			"https://tour-api.example/tourist-track.app"; // 游客轨迹
	/**
	 * Two %s placeholders, category first and then the query, e.g. String.format(infrastructures,
	 * "a", "b") gives ...infrastructures.app?category=a&q=b.
	 */
	public static final String infrastructures =
			"https://tour-api.example/infrastructures.app?category=%s&q=%s"; // 设施

	public static final String versionUrl =
			"https://tour-api.example/mobile-apps.app/isNew";

	public final static String wishwalllist =
			"https://tour-api.example/wishing_walls.app";

	public final static String comments =
			"https://tour-api.example/comments.app";
	public final static String feedbacks =
			"https://tour-api.example/feedbacks.app";
	public final static String profile =
			"https://tour-api.example/auth.app/profile";
	public final static String groups =
			"https://tour-api.example/groups.app";

	// 页面消息模块
	public  final static String messages ="https://tour-api.example/messages.app?category=system";
	/**
	 * messages above already carries category=system in its query, so any further parameter must
	 * be joined with &; deletion uses this separate path.
	 */
	public  final static String messagesDelete ="https://tour-api.example/messages.app/delete";


	/**
	 * One %s for the wishing-wall entry id, e.g. String.format(praise, "42") yields
	 * .../wishing_walls.app/42/praise.
	 */
	public final static String praise =
			"https://tour-api.example/wishing_walls.app/%s/praise";
}
