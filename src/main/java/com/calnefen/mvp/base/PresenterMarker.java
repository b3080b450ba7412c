/*
 * Empty marker interface that declares no methods and no type parameters.
 */
package com.calnefen.mvp.base;

public interface PresenterMarker {
}
