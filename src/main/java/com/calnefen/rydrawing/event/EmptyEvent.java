package com.calnefen.rydrawing.event;

/**
 * 空事件
 */
public class EmptyEvent extends EventBase {
}
