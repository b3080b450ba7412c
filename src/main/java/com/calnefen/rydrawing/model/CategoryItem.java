/*
 * Declares an empty model class with no fields or methods.
 */
package com.calnefen.rydrawing.model;

public class CategoryItem {
}
