/*
 * Shows the app cache list and cleans it through a bound AppService. onCreate binds the service
 * once through the application context. When the connection arrives, the fragment registers itself
 * as the service's scan listener. It then either runs an automatic clean, if the startup
 * preference is on, or launches a ScanTask. Its ScanListener callbacks fill the adapter, header
 * and progress bar during a scan and refresh storage figures after a clean. Both the automatic
 * path and the clean button check storage permission first, then hide the list and slide the
 * finish button and freed-size panel into place. The fragment is retained across configuration
 * changes, so the adapter and flags such as scanFinished survive while the views are looked up
 * again in onCreateView.
 */
package com.quametix.one.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quametix.one.R;
import com.quametix.one.adapter.AppCacheAdapter;
import com.quametix.one.adapter.AppCacheAdapter.SortOrder;
import com.quametix.one.model.AppItem;
import com.quametix.one.service.AppService;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StorageUtils;
import com.quametix.one.widget.ItemDividerDecoration;
import com.quametix.one.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection callback stores this instance in cleanerService.scanListener and
 * onServiceDisconnected clears it, so the scan and clean callbacks below are wired only through
 * that field.
 */
public class CleanerFragment extends Fragment implements AppService.ScanListener {

    /** 权限请求集 */
    private static final String[] STORAGE_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    /** 判断是否完成扫描 */
    private boolean scanFinished;
    /** 自动清理  */
    private boolean autoCleanRunning;
    /** 进度视图 */
    private View progressView;
    /** 程序用来清理的服务 */
    private AppService cleanerService;
    /** 进度提示dialog */
    private ProgressDialog progressDialog;
    /** app缓存适配器 */
    private AppCacheAdapter adapter;
    /** 线性布局管理器 */
    private LinearLayoutManager layoutManager;
    /** 共享参数 */
    private SharedPreferences preferences;
    /**
     * Preference keys, read from string resources in onCreate. The sortByKey preference holds a
     * SortOrder name; the clean-on-startup and exit-after-clean preferences hold booleans.
     */
    private String sortByKey;
    private String filterKey;
    private String cleanOnStartupKey;
    private String exitAfterCleanKey;
    /** 当点击menu时菜单选项 */
    private Menu menu;
    /** 进度文本 */
    private TextView progressText;
    /** 基于recycleView的视图 */
    private RecyclerView recyclerView;
    /** 扫描进度布局 */
    private RelativeLayout progressCacheLayout;
    /** 扫描缓存进度条 */
    private ProgressBar scanProgressBar;
    /** 进度百分比 */
    private TextView progressPercent;
    /** 释放内存空间text */
    private TextView releaseSizeText;
    /** 释放内存空间单位 */
    private TextView releaseUnitText;
    /** 释放内存 幕后view */
    RelativeLayout releaseCacheView;
    /**
     * Hidden list's replacement during a clean: made visible, faded in, then moved to the top of
     * the screen.
     */
    private ImageButton finishButton;
    /**
     * Shown with the total cache size once a scan finishes, and hidden again as soon as a clean
     * starts.
     */
    private Button cleanButton;

    /** 开始后建立一个服务连接 一键扫描 或者是进入时自动扫描 */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService in onCreate succeeds. Since the binding is made
        // on the application context and the fragment is retained, this normally runs once per
        // fragment instance.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder holds only for a service running in the same process, which
            // returns its own binder object.
            cleanerService = ((AppService.LocalBinder)service).getService();
            cleanerService.scanListener = CleanerFragment.this;
            // Refreshed here because selectedSize in updateStorageStats reads
            // cleanerService.totalSize, which stays 0 until the service is known.
            updateStorageStats();
            // Nothing is started when the service is already scanning or cleaning; the running
            // work is left as it is.
            if (!cleanerService.cleaning && !cleanerService.scanning) {
                // autoCleanRunning stops the startup clean from starting twice for this instance.
                // It also marks the clean as automatic, which keeps onCleanFinished from closing
                // the activity. The clean button sets it back to false.
                if (preferences.getBoolean(cleanOnStartupKey, false) && !autoCleanRunning) {
                    autoCleanRunning = true;
                    //如果没有权限 请求权限或展示理由框
                    if (!AppService.hasStoragePermission(getActivity())) {
                        // shouldShowRequestPermissionRationale is true after an earlier denial
                        // without "don't ask again". In that case the explanation dialog replaces
                        // the system prompt; otherwise request code 0 leads to
                        // onRequestPermissionsResult.
                        if (CleanerFragment.this.shouldShowRequestPermissionRationale(STORAGE_PERMISSIONS[0])) {
                            //弹出提示框
                            CleanerFragment.this.showRationaleDialog();
                        } else {
                            //否则直接请求权限
                            requestPermissions(STORAGE_PERMISSIONS, 0);
                        }
                    } else {
                        //已有权限 显示释放大小并开始清理
                        startCleaning();
                    }
                    //清空列表并隐藏头部
                    adapter.displayedItems.clear();
                    // No scan has run on this path, so the header row may not exist yet.
                    if (adapter.headerHolder != null) {
                        adapter.headerHolder.itemView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    // The list is cleared and hidden whether cleaning started now or still waits
                    // on the permission answer.
                    recyclerView.setVisibility(View.GONE);
                    cleanButton.setVisibility(View.GONE);
                    //获取屏幕高度作为Y坐标
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    display.getWidth();
                    // The screen height serves as a start Y below the visible area, from which
                    // releaseCacheView slides up later.
                    final int height = display.getHeight();
                    finishButton.setVisibility(View.VISIBLE);
                    // Both keyframes are 0, so the rotation stays at 0 degrees and the visible
                    // effect of this set is the alpha fade played with it.
                    PropertyValuesHolder rotationHolder = PropertyValuesHolder.ofKeyframe("rotation",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 0)
                    );

                    final ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(finishButton, rotationHolder);
                    // Re-enabled here so the finish button is clickable once it is shown for this
                    // clean.
                    finishButton.setEnabled(true);
                    ObjectAnimator flash = ObjectAnimator.ofFloat(finishButton, "alpha", 0.f, 1.f);
                    final AnimatorSet animatorSetAlpha = new AnimatorSet();
                    animatorSetAlpha.playTogether(flash, anim);
                    // One duration for the set applies to both the fade and the rotation: 1200 ms.
                    animatorSetAlpha.setDuration(1200);
                    // The listener is added after start(). The end callback still reaches it
                    // because the animation finishes on later frames of this same thread.
                    animatorSetAlpha.start();
                    //在做完上面动画后 继续执行如下动画
                    animatorSetAlpha.addListener(new Animator.AnimatorListener() {
                        /** 取消动画 */
                        @Override
                        public void onAnimationCancel(Animator animator) {
                            //DO NOTHING
                        }
                        /**
                         * 动画结束时调用
                         */
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The panel is placed at the screen height first, so it is off screen
                            // before it is made visible and slid in.
                            releaseCacheView.setY(height);
                            releaseCacheView.setVisibility(View.VISIBLE);

                            // The finish button moves to Y = 20 while the panel moves to just
                            // under the button. For example, a 96 px tall button puts the panel's
                            // top at 96 + 25 = 121.
                            ObjectAnimator rootY = ObjectAnimator.ofFloat(finishButton, "Y", finishButton.getY(), 20);
                            ObjectAnimator labelY = ObjectAnimator.ofFloat(releaseCacheView, "Y", releaseCacheView.getY(), finishButton.getHeight() + 25);
                            AnimatorSet set = new AnimatorSet();
                            set.playTogether(rootY, labelY);
                            // Both slides share 500 ms and start together after the 1200 ms fade.
                            set.setDuration(500);

                            set.start();
                            set.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationCancel(Animator animator) {
                                    //DO NOTHING
                                }

                                /**
                                 * 动画结束时调用
                                 */
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    //DO NOTHING
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                    //DO NOTHING
                                }

                                /**
                                 * 动画开始时调用
                                 */
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    //DO NOTHING
                                }
                            });
                        }
                        /** 重复动画时调用 */
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            //DO NOTHING
                        }
                        /** 动画开始时调用 */
                        @Override
                        public void onAnimationStart(Animator animator) {
                            //DO NOTHING
                        }
                    });
                    // Returning here skips the scan below, so the automatic clean runs on whatever
                    // totalSize the service already holds.
                    return;
                }
                // scanFinished survives configuration changes because the instance is retained, so
                // a finished scan is not repeated. scanning is set before execute() so that checks
                // such as the clean button's guard see it at once.
                if (!scanFinished) {
                    cleanerService.scanning = true;
                    cleanerService.new ScanTask().execute();
                }
            }
        }
        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when process in which the service is running has crashed or
         * been killed.  This does <em>not</em> remove the ServiceConnection
         * itself -- this binding to the service will remain active, and you
         * will receive a call to {@link #onServiceConnected} when the Service is
         * next running.
         *<此方法通常发生在 服务的宿主进程崩溃或者被结束时>
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // After this, cleanerService is null until the next onServiceConnected; the clean
            // button, onResume and updateStorageStats check for that.
            cleanerService.scanListener = null;
            cleanerService = null;
        }
    };

    /**
     * 更新内存使用情况 包括剩余内存 已经释放的内存 总内存空间 选择的内存
     */
    private void updateStorageStats() {
        // The adapter is created in onCreate before bindService, so this check matters only if the
        // method is reached before onCreate.
        if (adapter != null) {
            //获取手机内置 内存
            StatFs dataStat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            //获取内置 内存总空间              block数量*每个block内存大小
            long totalCacheSize = (long) dataStat.getBlockCount() * (long) dataStat.getBlockSize();
            // Bytes the service found to clean; 0 while unbound.
            long selectedSize = this.cleanerService != null ? this.cleanerService.totalSize : 0L;
            //获取当前剩余可用空间
            long availableSpace = (long) dataStat.getAvailableBlocks() * (long) dataStat.getBlockSize();

            //外部存储不是模拟存储时 同样计入
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Environment.isExternalStorageEmulated()) {
                // The long casts keep block count times block size from overflowing int. For
                // example, 8,000,000 blocks × 4096 bytes is about 32.8e9, far above 2^31−1.
                // External storage counts only when it is not emulated, since emulated external
                // storage shares the data partition. isExternalStorageEmulated exists from
                // Honeycomb on.
                StatFs externalStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                totalCacheSize += (long) externalStat.getBlockCount() * (long) externalStat.getBlockSize();
                availableSpace += (long) externalStat.getAvailableBlocks() * (long) externalStat.getBlockSize();
            }
            //已清理空间 =总空间 - 已选空间- 可用空间
            long lastCleanedSize = totalCacheSize - selectedSize - availableSpace;
            // Worked example: a total of 64 GB, 2 GB selected and 20 GB available gives
            // lastCleanedSize = 64 − 2 − 20 = 42 GB, the space neither free nor cleanable.
            adapter.totalCacheSize = totalCacheSize;
            // selectedCount receives the free space in bytes, and selectedSize the cleanable
            // bytes.
            adapter.selectedCount = availableSpace;
            adapter.selectedSize = selectedSize;
            adapter.lastCleanedSize = lastCleanedSize;
            adapter.notifyDataSetChanged();
        }
    }
    /** 读取排序规则 按缓存大小或按名称 */
    private SortOrder loadSortMode() {
        try {
            // Falls back to CACHE_SIZE when the key is absent. The catch covers a stored value of
            // a non-String type under sortByKey.
            return SortOrder.valueOf(preferences.getString(sortByKey, SortOrder.CACHE_SIZE.toString()));
        } catch (ClassCastException e) {
            return SortOrder.CACHE_SIZE;
        }
    }
    /** 判断正在加载进度是否显示  */
    private boolean isProgressVisible() {
        return progressView.getVisibility() == View.VISIBLE;
    }

    /** 提示理由框 (存储没有权限的提示) */
    private void showRationaleDialog() {
        // The dialog only explains the need for the permission; it does not request it again.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(R.string.rationale_title);
        final String value = getString(R.string.rationale_storage);
        dialog.setMessage(value);
        final String okText = getString(android.R.string.ok);
        final DialogInterface.OnClickListener onClickListenerPoistive = new DialogInterface.OnClickListener() {
            /**
             * This method will be invoked when a button in the dialog is clicked.
             *
             * @param dialog The dialog that received the click.
             * @param which  The button that was clicked
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //DO NOTHING
            }
        };
        // The OK listener is empty; the positive button still closes the dialog, as AlertDialog
        // buttons dismiss it by default.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, onClickListenerPoistive);
        dialog.show();
    }
    // Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this object, and so its adapter, flags and service binding,
        // across activity recreation. onCreate therefore runs once per instance.
        super.onCreate(savedInstanceState);
        // 添加menu
        setHasOptionsMenu(true);
        // 屏幕旋转时保留实例对象
        setRetainInstance(true);
        //读取偏好设置的键
        sortByKey = getString(R.string.sort_by_key);
        cleanOnStartupKey = getString(R.string.clean_on_app_startup_key);
        exitAfterCleanKey = getString(R.string.exit_after_clean_key);
        // Preferences are shared app-wide, so settings screens writing the same keys change sort
        // order and the startup and exit behavior here.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        adapter = new AppCacheAdapter();
        // One dialog is built here and reused: onResume shows it while the service is cleaning,
        // and onPause and the scan and clean callbacks dismiss it.
        progressDialog = new ProgressDialog(getActivity());
        // 设置对话框样式
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // With the outside-touch cancel off and the key listener below consuming every key, the
        // user cannot close the dialog; only code dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(R.string.cleaning_cache);
        progressDialog.setMessage(getString(R.string.cleaning_in_progress));
        //屏蔽对话框退出键
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            /**
             * Called when a key is dispatched to a dialog.  This allows listeners to
             * get a chance to respond before the dialog.
             * 当一个事件被转发到当前的dialog 它允许让监听者 在dialog之前回应
             *
             * @param dialog   The dialog the key has been dispatched to.
             *                 键值对所接受的 dialog
             *
             * @param keyCode  The code for the physical key that was pressed
             *                 给予物理键值
             *
             * @param event    The KeyEvent object containing full information about
             *                 键事件对象 含有完整的信息事件
             *
             * @return True if the listener has consumed the event, false otherwise.
             *                  基于监听者已消费的事件 false 否则
             */
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes every key, the back key included, before the dialog can
                // act on it.
                return true;
            }
        });
        //启动服务组件 AppService 与当前服务建立连接 并让面向Activity层的相关组件运行
        getActivity().getApplication().bindService(new Intent(getActivity(), AppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs again after each configuration change. The view fields are reassigned to the new views,
     * while the retained adapter keeps its items.
     */
    @Override
    /**
     * Called to create the content view for this Fragment.
     * <为当前fragment创建内容视图>
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.cleaner_fragment, container, false);
        //设置一个线性布局管理器
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        //设置当前recycleView布局
        recyclerView.setLayoutManager(layoutManager);
        //设置适配器
        recyclerView.setAdapter(adapter);
        //分割行线条装饰
        recyclerView.addItemDecoration(new ItemDividerDecoration(getActivity()));
        // isProgressVisible reads this view's visibility.
        progressView = rootView.findViewById(R.id.progressBar);
        progressText = (TextView) rootView.findViewById(R.id.progressBarText);
        progressCacheLayout = (RelativeLayout) rootView.findViewById(R.id.progressCacheLayout);
        scanProgressBar = (ProgressBar) rootView.findViewById(R.id.scanCacheProgressBar);
        progressPercent = (TextView) rootView.findViewById(R.id.progressCachePercent);
        releaseCacheView = (RelativeLayout) rootView.findViewById(R.id.releaseCacheView);
        finishButton = (ImageButton) rootView.findViewById(R.id.btnCacheFinish);
        // The remaining lookups fill the fields used by the clean animation, the scan callbacks
        // and startCleaning.
        cleanButton = (Button) rootView.findViewById(R.id.cleanCacheBtn);
        releaseSizeText = (TextView) rootView.findViewById(R.id.tvReleaseMemorySize);
        releaseUnitText = (TextView) rootView.findViewById(R.id.tvReleaseMemoryUnit);
        //设置底部一键清理 点击事件
        cleanButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             * 当一个视图被点击时调用
             * @param v The view that was clicked.
             *          被点击的视图
             */
            @Override
            public void onClick(View v) {
                // The clean starts only when the service is bound, idle and holds something to
                // clean; for example, totalSize 0 after a successful clean ignores the tap.
                if (cleanerService != null && !cleanerService.scanning && !cleanerService.cleaning && cleanerService.totalSize > 0L) {
                    // Marks this clean as manual, so onCleanFinished may close the activity when
                    // the exit-after-clean preference is set.
                    autoCleanRunning = false;
                    //如果没有权限 请求权限或展示理由框
                    if (!AppService.hasStoragePermission(getActivity())) {
                        if (CleanerFragment.this.shouldShowRequestPermissionRationale(STORAGE_PERMISSIONS[0])) {
                            //弹出提示框
                            CleanerFragment.this.showRationaleDialog();
                        } else {
                            //否则直接请求权限
                            CleanerFragment.this.requestPermissions(STORAGE_PERMISSIONS, 0);
                        }
                    } else {
                        //已有权限 显示释放大小并开始清理
                        startCleaning();
                    }
                    //清空列表并隐藏头部
                    adapter.displayedItems.clear();
                    // The header row is hidden together with the cleared list.
                    adapter.headerHolder.itemView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    // The list and the button give way to the finish button and freed-size panel,
                    // as in the automatic path.
                    recyclerView.setVisibility(View.GONE);
                    cleanButton.setVisibility(View.GONE);
                    //获取屏幕高度作为Y坐标
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    display.getWidth();
                    // The screen height is the start Y below the screen for the freed-size panel.
                    final int height = display.getHeight();
                    finishButton.setVisibility(View.VISIBLE);
                    PropertyValuesHolder rotationHolder = PropertyValuesHolder.ofKeyframe("rotation",
                            Keyframe.ofFloat(0, 0),
                            Keyframe.ofFloat(1, 0)
                    );

                    // Same fade, rotation and slide sequence as the automatic clean in
                    // onServiceConnected.
                    final ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(finishButton, rotationHolder);
                    finishButton.setEnabled(true);
                    ObjectAnimator flash = ObjectAnimator.ofFloat(finishButton, "alpha", 0.f, 1.f);
                    final AnimatorSet animatorSetAlpha = new AnimatorSet();
                    animatorSetAlpha.playTogether(flash, anim);
                    animatorSetAlpha.setDuration(1200);
                    animatorSetAlpha.start();
                    //在做完上面动画后 继续执行如下动画
                    animatorSetAlpha.addListener(new Animator.AnimatorListener() {
                        /** 取消动画 */
                        @Override
                        public void onAnimationCancel(Animator animator) {
                            //DO NOTHING
                        }
                        /**
                         * 动画结束时调用
                         */
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Off-screen start position before the panel becomes visible.
                            releaseCacheView.setY(height);
                            releaseCacheView.setVisibility(View.VISIBLE);

                            // The button moves to Y = 20 and the panel settles at the button
                            // height plus 25 px, just below it.
                            ObjectAnimator rootY = ObjectAnimator.ofFloat(finishButton, "Y", finishButton.getY(), 20);
                            ObjectAnimator labelY = ObjectAnimator.ofFloat(releaseCacheView, "Y", releaseCacheView.getY(), finishButton.getHeight() + 25);
                            AnimatorSet set = new AnimatorSet();
                            set.playTogether(rootY, labelY);
                            set.setDuration(500);

                            set.start();
                            set.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationCancel(Animator animator) {
                                    //DO NOTHING
                                }

                                /**
                                 * 动画结束时调用
                                 */
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    //DO NOTHING
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                    //DO NOTHING
                                }

                                /**
                                 * 动画开始时调用
                                 */
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    //DO NOTHING
                                }
                            });
                        }
                        /** 重复动画时调用 */
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            //DO NOTHING
                        }
                        /** 动画开始时调用 */
                        @Override
                        public void onAnimationStart(Animator animator) {
                            //DO NOTHING
                        }
                    });
                }
            }
        });
        // Without this view, the fragment shows no content.
        return rootView;
    }

    @Override
    /** Called to do initial cleanup when a fragment state is no longer needed.
     * 解绑清理服务
     */
    public void onDestroy() {
        // Unbinding must use the same application context that bindService used in onCreate, or
        // the connection would not match.
        getActivity().getApplication().unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    /**
     * Called when the current Fragment is being paused.
     */
    public void onPause() {
        // The dialog is closed while paused so its window does not outlive the activity; onResume
        // shows it again if the service is still cleaning.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /** Shows the size the clean releases, then starts it. */
    private void startCleaning() {
        // The size is shown split into a number and a unit in two text views before the service
        // begins. This needs a bound cleanerService.
        releaseSizeText.setText(StorageUtils.formatSizeNumber(cleanerService.totalSize));
        releaseUnitText.setText(StorageUtils.getSizeUnit(cleanerService.totalSize));
        cleanerService.startCleaning();
    }

    /** 请求权限的结果*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //根据请求代码进行操作
        if (requestCode == 0) {
            //在允许权限下 开始清理
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Request code 0 is used by both permission requests. Exactly one result that is
                // granted starts the clean.
                startCleaning();
            } else {
                //如果没有权限 弹出理由框
                showRationaleDialog();
            }
        } else {
            // Other request codes are passed on unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so showSortItems and onResume can change item visibility after inflation.
        inflater.inflate(R.menu.cleaner_menu, menu);
        this.menu = menu;
        showSortItems();
    }

    /** 选择排序方式: 保存并重新排序 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SortOrder sortOrder;
        // Only the two sort items are handled; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_sort_by_app_name) {
            sortOrder = SortOrder.APP_NAME;
        } else if (item.getItemId() == R.id.action_sort_by_cache_size) {
            sortOrder = SortOrder.CACHE_SIZE;
        } else {
            return super.onOptionsItemSelected(item);
        }
        // apply() saves asynchronously, but loadSortMode in showSortItems still reads the new
        // value, because SharedPreferences updates memory at once.
        preferences.edit().putString(sortByKey, sortOrder.toString()).apply();
        // The current items are re-sorted in place; no new scan runs.
        adapter.setData(getActivity(), adapter.items, sortOrder, this.filterKey);
        showSortItems();
        return true;
    }

    private void showSortItems() {
        // Only the item that switches to the other order is visible. For example, under CACHE_SIZE
        // only "sort by app name" shows. menu must be set, which onCreateOptionsMenu does.
        menu.findItem(R.id.action_sort_by_app_name).setVisible(loadSortMode() == SortOrder.CACHE_SIZE);
        menu.findItem(R.id.action_sort_by_cache_size).setVisible(loadSortMode() == SortOrder.APP_NAME);
    }

    @Override
    public void onResume() {
        // Storage figures are recomputed on every resume, since other apps may have changed free
        // space meanwhile.
        updateStorageStats();
        //隐藏或关闭menu菜单 方法是先判断在隐藏
        if (menu != null) {
            showSortItems();
        }
        if (cleanerService != null) {
            if (!cleanerService.scanning || isProgressVisible()) {
                if (!cleanerService.scanning) {
                    isProgressVisible();
                }
            }
            // Shows the progress dialog again if a clean is still running after onPause dismissed
            // it.
            if (cleanerService.cleaning && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        super.onResume();
    }

    //cleaner listener methods
    /** 服务回调方法 - 开始扫描回调方法 */
    @Override
    public final void onScanStarted() {
        // Views and getString need the fragment to be attached, because the service can call back
        // while the activity is being recreated.
        if (isAdded()) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressText.setText(R.string.scanning);
            // Clears the list at scan start by passing an empty list with the saved sort mode.
            adapter.setData(getActivity(), new ArrayList<AppItem>(), this.loadSortMode(), this.filterKey);
        }
    }
    /** 服务回调方法 - 更新扫描回调方法 */
    @Override
    public final void onScanProgress(int progress, int max) {
        if (isAdded()) {
            progressText.setText(this.getString(R.string.scanning_m_of_n, progress, max));
            // Multiplying before dividing keeps the integer percent. For example, 3 of 12 gives
            // 300 / 12 = 25, whereas 3 / 12 * 100 would be 0.
            final int percent = progress * 100 / max;
            scanProgressBar.setProgress(percent);
            progressPercent.setText(this.getString(R.string.scaning) + percent + "%");
        }
        // The header gets the running cleanable total and the service's current scan label on
        // every progress step.
        adapter.updateHeader(cleanerService.totalSize, this.cleanerService.scanLabel);
        // The color animation starts only on the first progress report, progress 0, so it is not
        // restarted on each step.
        if (progress == 0) {
            // 头部颜色在两种颜色之间渐变
            final float[] startHsv = new float[3];
            final float[] endHsv = new float[3];
            Color.colorToHSV(Color.parseColor("#e91e63"), startHsv);
            Color.colorToHSV(Color.parseColor("#99CA3C"), endHsv);
            Logger.logDebug("scan", "scan animation started");
            // The animator is kept on the adapter and runs for 20 s; it drives the header
            // background, not the progress bar.
            adapter.colorAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
            adapter.colorAnimator.setDuration(20000L);
            final float[] currentHsv = new float[3];
            adapter.colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The fraction runs from 0 to 1 over the 20 s and blends the two HSV colors
                    // parsed above.
                    float fraction = animation.getAnimatedFraction();
                    for (int index = 0; index < 3; index++) {
                        // Each HSV component is blended on its own. The hue moves in a straight
                        // line between the two hue values, without wrapping past 360.
                        currentHsv[index] = startHsv[index] + (endHsv[index] - startHsv[index]) * fraction;
                    }
                    // currentHsv is one array reused for every frame, and the header view is read
                    // from the adapter each time.
                    adapter.headerHolder.itemView.setBackgroundColor(Color.HSVToColor(currentHsv));
                }
            });
            adapter.colorAnimator.start();
        }
    }
    /**
     * 服务回调方法 - 清理结束回调方法
     * @param context 为上下文
     * @param success 清理结果
     */
    @Override
    public final void onCleanFinished(Context context, boolean success) {
        // On success the adapter receives new empty lists, so the cleaned apps disappear even if
        // the fragment is detached.
        if (success) {
            adapter.items = new ArrayList<>();
            adapter.displayedItems = new ArrayList<>();
            adapter.notifyDataSetChanged();
        }
        // The storage refresh and dialog dismissal need an attached fragment; the toast below uses
        // the passed context so it still shows when detached.
        if (isAdded()) {
            updateStorageStats();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        //根据结果进行提示框提示成功清理或失败清理
        Toast.makeText(context, success ? R.string.cache_cleaned : R.string.toast_could_not_clean, Toast.LENGTH_LONG).show();
        // The activity closes only after a successful manual clean with the exit-after-clean
        // preference on. An automatic startup clean never closes it.
        if (success && getActivity() != null) {
            if (!autoCleanRunning && preferences.getBoolean(exitAfterCleanKey, false)) {
                getActivity().finish();
            }
        }
    }
    /** 服务回调方法 - 扫描完成回调方法 */
    @Override
    public final void onScanFinished(List<AppItem> appItemList) {
        // The adapter is filled even when the fragment is detached, so the retained adapter holds
        // the results when the views return.
        adapter.setData(getActivity(), appItemList, this.loadSortMode(), this.filterKey);
        // Set before the view updates, so a later onServiceConnected never starts a second scan
        // for this instance.
        scanFinished = true;
        // Views and resources are touched only while the fragment is added, as in onScanStarted.
        if (isAdded()) {
            progressCacheLayout.setVisibility(View.GONE);
            cleanButton.setVisibility(View.VISIBLE);
            // The button text is the clean_all string, then the formatted total, then a closing
            // parenthesis.
            cleanButton.setText(getString(R.string.clean_all) + StorageUtils.formatFileSize(cleanerService.totalSize) + ")");
            adapter.updateHeader(cleanerService.totalSize, getString(R.string.scan_completed));
        }
    }
    /** 服务回调方法 - 清理开始回调方法 */
    @Override
    public final void onCleanStarted() {
        if (isAdded()) {
        }
    }
}
