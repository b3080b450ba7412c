package com.calnefen.hwr;

/**
 * The "/hwr/service" router service, the type its provider is registered under. Callers reach it
 * through HwrService2, which declares its members.
 */
public interface HwrService extends HwrService2 {
}
