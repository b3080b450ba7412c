package com.calnefen.rydrawing.account;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide 自定义请求参数
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Each field caches one preset, built on the first call to its factory and then shared by
     * every caller.
     */
    private static GlideRequestOptions fitCenterInstance;
    private static GlideRequestOptions skipMemoryInstance;
    private static GlideRequestOptions noDiskCacheInstance;
    private static GlideRequestOptions dontAnimateInstance;
    private static GlideRequestOptions centerCropInstance;
    private static GlideRequestOptions dontTransformInstance;

    @NonNull
    @CheckResult
    public static GlideRequestOptions dontAnimateOptions() {
        if (dontAnimateInstance == null) {
            // After the first call, every call returns this same object rather than a new one.
            dontAnimateInstance = new GlideRequestOptions().b().a();
        }
        return dontAnimateInstance;
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions dontTransformOptions() {
        if (dontTransformInstance == null) {
            dontTransformInstance = new GlideRequestOptions().c().a();
        }
        return dontTransformInstance;
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions centerCropOptions() {
        if (centerCropInstance == null) {
            centerCropInstance = new GlideRequestOptions().d().a();
        }
        return centerCropInstance;
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions fitCenterOptions() {
        if (fitCenterInstance == null) {
            fitCenterInstance = new GlideRequestOptions().h().a();
        }
        return fitCenterInstance;
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions noDiskCacheOptions() {
        if (noDiskCacheInstance == null) {
            noDiskCacheInstance = new GlideRequestOptions().f().a();
        }
        return noDiskCacheInstance;
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions skipMemoryOptions() {
        if (skipMemoryInstance == null) {
            skipMemoryInstance = new GlideRequestOptions().g().a();
        }
        return skipMemoryInstance;
    }

    /**
     * Each with... factory builds a new instance, so changes to it affect no other caller, unlike
     * the cached presets above.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withSize(@IntRange(from = 0) int width, @IntRange(from = 0) int height) {
        // Width and height must be 0 or more.
        return new GlideRequestOptions().override(width, height);
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions withSizeMultiplier(@FloatRange(from = 0, to = 1) float floatValue) {
        // The multiplier runs from 0 to 1 and scales the target size. For example, 0.5 with an
        // 800x600 target loads at 400x300.
        return new GlideRequestOptions().sizeMultiplier(floatValue);
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions withDuration(@IntRange(from = 0) int duration) {
        return new GlideRequestOptions().d(duration);
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions withResourceId(@DrawableRes int drawableRes) {
        return new GlideRequestOptions().e(drawableRes);
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions withMaxSize(@IntRange(from = 0) int maxSize) {
        return new GlideRequestOptions().f(maxSize);
    }

    /**
     * Quality must be between 0 and 100.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withQuality(@IntRange(from = 0, to = 100) int quality) {
        return new GlideRequestOptions().a(quality);
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions withErrorResource(@DrawableRes int errorResource) {
        return new GlideRequestOptions().b(errorResource);
    }

    /**
     * Each override below only casts the superclass result to this class, so chained calls keep
     * the GlideRequestOptions type.
     */
    @Override
    @NonNull
    public final GlideRequestOptions M() {
        return (GlideRequestOptions) super.M();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions N() {
        return (GlideRequestOptions) super.N();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions O() {
        return (GlideRequestOptions) super.O();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions Q() {
        return (GlideRequestOptions) super.Q();
    }

    /**
     * A null placeholder is allowed.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withPlaceholder(@Nullable Drawable placeholder) {
        return new GlideRequestOptions().c(placeholder);
    }

    /**
     * Covariant clone, so the copy needs no cast at the call site.
     */
    @Override
    @CheckResult
    public final GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    /**
     * A null fallback drawable is allowed.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withFallback(@Nullable Drawable fallback) {
        return new GlideRequestOptions().a(fallback);
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions withSkipCache(boolean skipCaching) {
        return new GlideRequestOptions().b(skipCaching);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions f(@IntRange(from = 0) int maxSize) {
        return (GlideRequestOptions) super.f(maxSize);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions g() {
        return (GlideRequestOptions) super.g();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions h() {
        return (GlideRequestOptions) super.h();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions f() {
        return (GlideRequestOptions) super.f();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions d(boolean flag) {
        return (GlideRequestOptions) super.d(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions e(@DrawableRes int drawableRes) {
        return (GlideRequestOptions) super.e(drawableRes);
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions withTransformation(@NonNull Transformation<Bitmap> transformation) {
        return new GlideRequestOptions().b(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions d(int duration) {
        return (GlideRequestOptions) super.d(duration);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions e() {
        return (GlideRequestOptions) super.e();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions c(boolean flag) {
        return (GlideRequestOptions) super.c(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions d() {
        return (GlideRequestOptions) super.d();
    }

    /**
     * Sets the disk cache strategy on a new instance.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withStrategy(@NonNull DiskCacheStrategy strategy) {
        return new GlideRequestOptions().diskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions c(@Nullable Drawable placeholder) {
        return (GlideRequestOptions) super.c(placeholder);
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions withPriority(@NonNull Priority priority) {
        return new GlideRequestOptions().priority(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions c(@DrawableRes int drawableRes) {
        return (GlideRequestOptions) super.c(drawableRes);
    }

    /**
     * The key is set as the signature, so a different key gives a different cache entry.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withDecodeOption(@NonNull Key option) {
        return new GlideRequestOptions().signature(option);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    /**
     * The value has to be of the option's type T; a mismatch fails at compile time.
     */
    @NonNull
    @CheckResult
    public static <T> GlideRequestOptions withOption(@NonNull Option<T> option, @NonNull T value) {
        return new GlideRequestOptions().set(option, value);
    }

    /**
     * Limits decoding to the given resource class.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withResourceClass(@NonNull Class<?> clazz) {
        return new GlideRequestOptions().decode(clazz);
    }

    /**
     * Replaces the ARGB_8888 default from the app module. For example, RGB_565 uses 2 bytes per
     * pixel instead of 4.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withDecodeFormat(@NonNull DecodeFormat format) {
        return new GlideRequestOptions().format(format);
    }

    /**
     * The frame time is in microseconds and must be 0 or more. For example, the frame at 2 seconds
     * is 2000000.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withFrameTime(@IntRange(from = 0) long frameTime) {
        return new GlideRequestOptions().frame(frameTime);
    }

    /**
     * The downsample strategy is applied to a new instance.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withDownsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return new GlideRequestOptions().downsample(downsampleStrategy);
    }

    /**
     * Sets the compression format used when bitmaps are encoded.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withCompressFormat(@NonNull Bitmap.CompressFormat format) {
        return new GlideRequestOptions().encodeFormat(format);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions b(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.b(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions b(@DrawableRes int drawableRes) {
        return (GlideRequestOptions) super.b(drawableRes);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions b(boolean flag) {
        return (GlideRequestOptions) super.b(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    /**
     * Same 0 to 1 range as withSizeMultiplier.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float floatValue) {
        return (GlideRequestOptions) super.sizeMultiplier(floatValue);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions b(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.b(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions a(boolean flag) {
        return (GlideRequestOptions) super.a(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public final <T> GlideRequestOptions b(@NonNull Class<T> resourceClass, @NonNull Transformation<T> transformation) {
        return (GlideRequestOptions) super.b(resourceClass, transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions priority(@NonNull Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions a(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.a(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions theme(@Nullable Resources.Theme theme) {
        return (GlideRequestOptions) super.theme(theme);
    }

    /**
     * Receives the sizes from withSize unchanged.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions signature(@NonNull Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    @Override
    @NonNull
    @CheckResult
    public final <T> GlideRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions encodeFormat(@NonNull Bitmap.CompressFormat compressFormat) {
        return (GlideRequestOptions) super.encodeFormat(compressFormat);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions a(@IntRange(from = 0, to = 100) int value) {
        return (GlideRequestOptions) super.a(value);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions frame(@IntRange(from = 0) long frameTimeMicros) {
        return (GlideRequestOptions) super.frame(frameTimeMicros);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions format(@NonNull DecodeFormat decodeFormat) {
        return (GlideRequestOptions) super.format(decodeFormat);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    @SafeVarargs
    @NonNull
    @CheckResult
    public final GlideRequestOptions a(@NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequestOptions) super.a(transformations);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions a(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final <T> GlideRequestOptions a(@NonNull Class<T> resourceClass, @NonNull Transformation<T> transformation) {
        return (GlideRequestOptions) super.a(resourceClass, transformation);
    }

    /**
     * Merges the other options into this one and keeps the subclass type for further chaining.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions apply(@NonNull RequestOptions other) {
        return (GlideRequestOptions) super.apply(other);
    }

    @Override
    @NonNull
    public final GlideRequestOptions a() {
        return (GlideRequestOptions) super.a();
    }
}
