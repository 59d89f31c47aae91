/*
 * Holds the download URLs, which serve both as download targets and as the keys
 * ShowDownloadActivity matches its "url" extra against.
 */
package com.talsaro.kakaview;

public class ContextData {
	public static String shuqixiaoshuo= "http://apps.example/apk/shuqixiaoshuo.apk";
	public static String fuhaozhajinhua= "http://apps.example/apk/fuhaozhajinhua.apk";
	public static String baidusousuo= "http://apps.example/apk/baidusousuo.apk";
	public static String pptv="http://apps.example/apk/PPTV.apk";
	public static String downLoadUrl = "downLoadUrl";
}
