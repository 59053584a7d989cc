/*
 * Holds one online ringtone entry as shown in a list, combining server metadata with mutable
 * download and playback state. The id is derived from the url alone, so entries with the same url
 * share an id. Changing the download or play status also clears the matching progress value, so a
 * caller must set the status first and the progress after it.
 */
package com.obtatec.onlineringtone.data;

import com.obtatec.onlineringtone.util.MD5Util;

public class MusicInfo {

	private String id;
	private int taskId;
	private String name;
	private String size;
	private String uploadDate;
	private String duration;
	private String hot;
	private DownloadStatus downloadState;
	private PlayStatus playstatus;
	private String url;
	private String extension;
	
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private int listTotalCount;

	private String savePath;

	private int position;
	private int progress;
	private int playProgress;
	public int getPlayProgress() {
		return playProgress;
	}

	public void setPlayProgress(int playProgress) {
		this.playProgress = playProgress;
	}
	private boolean isDetailVisible;
	public boolean isDetailVisible() {
		return isDetailVisible;
	}

	public void setDetailVisible(boolean isDetailVisible) {
		this.isDetailVisible = isDetailVisible;
	}

	public int getListTotalCount() {
		return listTotalCount;
	}
	public String getHot() {
		return hot;
	}

	public void setHot(String hot) {
		this.hot = hot;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public PlayStatus getPlaystatus() {
		return playstatus;
	}

	public void setPlaystatus(PlayStatus playstatus) {
		playProgress = 0;
		this.playstatus = playstatus;
	}

	public String getId() {
		
		return id;
	}
	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	/**
	 * New entries start as DOWNLOAD and STOP with zero progress; uploadDate, duration, hot and
	 * savePath stay null until set.
	 */
	public MusicInfo(String name, String size, String url, int listTotalCount,String extenstion) {
		this.listTotalCount = listTotalCount;
		id = MD5Util.getDirectoryMD5(url);
		this.name = name;
		this.size = size;
		this.url = url;

		this.downloadState = DownloadStatus.DOWNLOAD;
		playstatus = PlayStatus.STOP;
		this.extension = extenstion;
		
	}
	public String getExtension() {
		return extension;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(String uploadDate) {
		this.uploadDate = uploadDate;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public DownloadStatus getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(DownloadStatus downloadState) {
		progress = 0;
		this.downloadState = downloadState;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	@Override
	public String toString() {
		// Fields are joined with #, with an extra # between hot and position, and unset strings
		// print as null. For example, a new entry gives a#1MB#null#null#null##0#null.
		return "" + name + "#" + size + "#" + uploadDate + "#" + duration + "#"
				+ hot + "##" + position + "#" + savePath;
	}

	public enum DownloadStatus {

		DOWNLOAD, DOWNLOADING, DOWNLOADED

	};
	public enum PlayStatus {

		PLAYING,
		INITING, STOP

	};

}
