package com.calnefen.rydrawing.presenter.search.contract;

import com.calnefen.mvp.base.BaseView;
import com.calnefen.rydrawing.model.GalleryItem;

import java.util.List;

/**
 * A screen that lists the notes a search found.
 */
public interface SearchResultView extends BaseView {

    void showNotes(List<GalleryItem> notes);
}
