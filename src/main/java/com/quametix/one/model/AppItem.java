package com.quametix.one.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**  抽象出单个App实例的数据模型 包含名字 图标 安装路径 时间标记  */
public final class AppItem implements Serializable {
    public long timestamp;
    public String path;
    public String name;
    /** Not serialized, so a job restored from saved state has app rows without icons. */
    public transient Drawable icon;

    /**
     * The drawable argument is stored as icon. Nothing here rejects a null path, name or icon.
     */
    public AppItem(String path, String name, Drawable drawable, long timestamp) {
        this.timestamp = timestamp;
        this.path = path;
        this.name = name;
        this.icon = drawable;
    }
}
