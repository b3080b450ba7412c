/*
 * Declares the gallery screen's MVP contract: a Presenter bound through BasePresenter to View2,
 * plus a second view interface named View. The Presenter's methods cover screen lifecycle,
 * category loading and selection, cover loading, device connection and syncing, while View and
 * View2 list UI operations. Several UI operations, such as setCoverBitmap, showConnecting,
 * setConnectEnabled, hasPermissions and getFragment, appear in both view interfaces. The contract
 * only fixes signatures; call order and state belong to the implementations.
 */
package com.calnefen.rydrawing.gallery.mvp;

import android.content.Intent;
import android.graphics.Bitmap;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.mvp.base.BaseView;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.ResultRecord;

import app.tip.TipCallback;

import java.util.List;

/**
 * The nested interfaces have package access, so only classes in gallery.mvp can implement or call
 * them.
 */
public class GalleryContract {
    /**
     * Bound to View2 through BasePresenter's type argument, so an implementation works with View2
     * rather than View.
     */
    interface Presenter extends BasePresenter<View2> {
        /**
         * 当Activity的onResume被调用
         */
        void onResumed();

        /**
         * 重新加载数据
         */
        void reload();
        /**
         * Opens the info screen of a category.
         * @param category the category to show
         * @param index    its index among the shown categories, handed back as the selection
         */
        void openCategoryInfo(Category category, int index);

        /**
         * 加载Cover
         * @param categoryPosition 应该用于显示cover的category的索引
         */
        void loadCoverBitmap(int categoryPosition);

        /**
         * 获取笔记本数量
         */
        Integer getCategoryCount();

        /**
         * 加载categories
         * @param categoryPosition 加载完后应该选中的笔记木的索引
         */
        void loadCategories(final int categoryPosition);

        /**
         * 用户点击了同步按钮
         */
        void onSyncClicked();

        /**
         * 取消同步
         */
        void onSyncCancelled();

        /**
         * 当Activity的onStop被调用
         */
        void onStop();

        /**
         * 进行自动连接(连上热点)
         */
        void autoConnect();

        /**
         * Takes the same totalSize and totalPages pair as View.showSyncDialog.
         */
        void syncNow(int totalSize, int totalPages);

        /**
         * 连接设备开始的时候
         */
        void onConnectStart();

        /**
         * 注册云服务监听器
         */
        void registerCloudListener();

        /**
         * 同步开始
         */
        void onSyncStarted(int synMode);

        /**
         * 同步结束
         */
        void onSyncFinished();

        /**
         * 设置同步是否需要轮询
         *
         * @param useSyncPolling 为true则需要轮咨,false则不需要轮询
         */
        void setSyncPolling(boolean useSyncPolling);

        /**
         * 刷新
         */
        void onRefresh();

        void onDestroyView();

        /**
         * Counterpart of registerCloudListener.
         */
        void unregisterCloudListener();

        void onNotebookManageClicked();

        /**
         * Takes a position rather than a Category, unlike openCategoryInfo and onCategoryDeleted.
         */
        void onCategoryOptionClicked(int position);

        void onAddNotebookClicked();

        /**
         * Has the same parameters as the Activity and Fragment onActivityResult callback, so a
         * result can be passed through unchanged.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * 笔记被成功删除时回调
         * @param category 删除的笔记的父笔记本
         */
        void onCategoryDeleted(Category category);

        /**
         * 获取Note
         * @return 查询到的Note
         */
        List<Note> getNotes();

        /**
         * 当安全事件发生
         * @param securityEvent 要处理的安全事件
         */
        boolean onSecurityEvent(DeviceEvent securityEvent);
        /**
         * 当设备的状态发生变化
         * @param record 发生变化的设备的状态
         */
        boolean onDeviceStateChanged(ResultRecord record);

        /**
         * 如果必要的话停止扫描
         */
        void stopScanIfNeeded();

        /**
         * 获取指定笔记本下笔记的数量
         */
        int getNoteCount();

        /**
         * 获取什么内容应该被显示给用户
         * @return 什么内容应该被显示给用户
         */
        int getViewType();

        /**
         * 当点击了指定的笔记本
         * @param id id是 指定的笔记本的id
         */
        void onCategoryClicked(Long id);

        /**
         * 当设备和手机成功链接后的操作
         */
        void subscribeAll();

        /**
         * Takes no argument, so the implementation decides from its own state whether to connect
         * or disconnect.
         */
        void toggleDeviceConnection();
    }

    /**
     * View相关接口
     */
    /**
     * The view GalleryPresenter drives; implemented by GalleryFragment (the category pager).
     */
    interface View extends BaseView {
        /**
         * Inside GalleryContract the simple name View refers to this interface, not
         * android.view.View, so framework views must be named fully qualified in this file.
         */
        void performConnectClick();

        /**
         * Pairs the list with an index to select, as View2.showCategories does with its position
         * argument.
         */
        void setCategories(List<Category> categories, int selectIndex);

        void scrollToFirstCategory();

        void openConnection();

        void setCoverBitmap(Bitmap bitmap);

        void onConnectFinished(boolean success);

        void setCategoryTitle(String category);

        void showSyncProgress(boolean show);

        void dismissSyncDialog();

        void showConnecting();

        void setAutoConnecting(boolean autoConnecting);

        void showConnectRedPoint(boolean show);

        boolean isSyncDialogShowing();

        void showNetworkDialog();

        boolean isViewActive();

        void startLogin();

        void updateConnectIcon(boolean connected);

        void updateStarredNotes();

        void setConnectEnabled(boolean clickable);

        void openSearch();

        void setCurrentPage(int index);

        void openNoteGallery(long categoryId);

        /**
         * Same shape as Presenter.openCategoryInfo; here the index is named realIndex.
         */
        void openCategoryInfo(Category category, int realIndex);

        void showSyncDialog(int totalSize, int totalPages);

        void showConnectPopup(boolean isSuccess);

        void openAllCategories();

        void openCreateCategory(int realSelectedCategory);

        void setStarredNotesText(String starNotes);

        /**
         * Two overloads, one taking the text as a String and one as an int; View2 has only
         * showToast(String).
         */
        void showToast(String text, int duration);

        void showToast(int text, int duration);

        void showDefaultImage(boolean show);

        void onBoardConnected();

        void showLoginDialog();

        BaseFragment getFragment();

        /**
         * View2 declares the same method; its final parameter has no effect on implementers.
         */
        boolean hasPermissions(String[] permissions);
    }

    /**
     * The view type the Presenter is bound to; extending TipCallback adds that interface's methods
     * to what an implementer must provide.
     */
    interface View2 extends BaseView,TipCallback {

        /**
         * 显示指定的索引对应的类别(category).
         *
         * @param categories 所有类别的数据
         * @param position   要展示的类别的用于
         */
        void showCategories(List<Category> categories, int position);

        /**
         * Takes no flag, unlike View.showDefaultImage(boolean).
         */
        void showDefaultImage();

        void showNoNetwork();

        void setCategoryPosition(int currentPosition);

        void updateConnectionState(int previousState, int currentState);

        void setCoverBitmap(Bitmap bitmap);

        void refreshCategories();

        void setConnectEnabled(boolean isConnectEnabled);

        void setConnectVisible(boolean isConnectVisible);

        boolean isCoverVisible();

        void setLoadingVisible(boolean loadingVisible);

        void hideProgress();

        void setStarVisible(boolean isStarVisible);

        /**
         * final on an interface method parameter does not bind implementations.
         */
        boolean hasPermissions(final String[] permissions);

        void setSearchEnabled(boolean enabled);

        void setPageScrollable(boolean scrollable);

        void showNoCategory();

        void setTitleVisible(boolean visible);

        void showConnecting();

        void refreshGallery();

        void dismissDialog();

        boolean isDialogShowing();

        void selectCategory(long categoryId);

        void addCategoryPage(Category currentCategory,int openFrom);
        /**
         *  显示 'Syncing..'
         */
        void showSyncing();

        void showToast(String text);

        void hideCover();

        void showMessage(String message);

        BaseFragment getFragment();

        void setCurrentCategory(int current);

        void clearCategories();

        void restoreState();
    }
}
