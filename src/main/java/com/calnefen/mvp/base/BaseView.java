package com.calnefen.mvp.base;

/**
 * View 基类
 *
 */
public interface BaseView {
}
