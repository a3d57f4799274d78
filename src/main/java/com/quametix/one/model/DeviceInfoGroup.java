package com.quametix.one.model;

import java.util.ArrayList;

/** 针对一组缓存文件的抽象聚合 包含标题 标题总数 以及一组带有键值对的列表 */
public final class DeviceInfoGroup {
    /** drawable id of the card's icon */
    public int icon;
    /**
     * count is never changed by addEntry, so it need not match entries.size().
     */
    public String title;
	public ArrayList<Entry> entries;
	public int count;

	/**
	 * entries starts empty, so addEntry never sees a null list.
	 */
	public DeviceInfoGroup() {
        this.entries = new ArrayList<Entry>();
    }

	public final void addEntry(String key, String value) {
        Entry entry = new Entry(key, value);
        this.entries.add(entry);
    }

    /** 抽象出缓存实体类 */
    public final class Entry {
        public String key;
		public String value;
		
		/**
		 * Entry is a non-static inner class, so each one holds a reference to its DeviceInfoGroup.
		 */
		public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
