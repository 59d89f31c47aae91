/*
 * A plain mutable holder for one recommended-app row: the down flag, an int image value, a title
 * and a message. The setters store values as given, without checks.
 */
package com.talsaro.kakaview;

/**
 * 退出对话框中推荐应用的数据
 */
public class ExitModel {
	private boolean down;
	private int img;
	private String title;
	private String msg;

	public boolean isDown() {
		return down;
	}

	public void setDown(boolean down) {
		this.down = down;
	}

	public int getImg() {
		return img;
	}

	public void setImg(int img) {
		this.img = img;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
