/*
 * Builds typed Glide request options: every chaining method from RequestOptions is overridden to
 * return GlideRequestOptions, so calls chain without casts, and each static with* factory starts a
 * fresh instance with one setting applied. Six common presets are built lazily once, made
 * auto-cloning and cached in static fields; because autoClone makes any later change work on a
 * copy, callers can extend a shared preset without altering it for others. Each override only
 * delegates to the parent, and its cast holds because the parent returns this object or a clone of
 * the same class.
 */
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
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide 自定义请求参数
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Cached presets, null until their factory first runs; after that the same instance is
     * returned to every caller.
     */
    private static GlideRequestOptions fitCenterInstance;
    private static GlideRequestOptions skipMemoryInstance;
    private static GlideRequestOptions noDiskCacheInstance;
    private static GlideRequestOptions dontAnimateInstance;
    private static GlideRequestOptions centerCropInstance;
    private static GlideRequestOptions dontTransformInstance;

    /**
     * Returns one shared instance; a caller that chains more options onto it gets a modified copy,
     * so the cached preset keeps only dontAnimate.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions dontAnimateOptions() {
        if (dontAnimateInstance == null) {
            dontAnimateInstance = new GlideRequestOptions().dontAnimate().autoClone();
        }
        return dontAnimateInstance;
    }

    /**
     * Cached preset that strips any transformation, so the image is shown as decoded.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions dontTransformOptions() {
        if (dontTransformInstance == null) {
            dontTransformInstance = new GlideRequestOptions().dontTransform().autoClone();
        }
        return dontTransformInstance;
    }

    /**
     * Cached preset whose result fills both target dimensions and crops the overflow; it follows
     * the same sharing rule as dontAnimateOptions.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions centerCropOptions() {
        if (centerCropInstance == null) {
            centerCropInstance = new GlideRequestOptions().centerCrop().autoClone();
        }
        return centerCropInstance;
    }

    /**
     * Cached preset that scales the image to fit inside the target while keeping its aspect ratio.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions fitCenterOptions() {
        if (fitCenterInstance == null) {
            fitCenterInstance = new GlideRequestOptions().fitCenter().autoClone();
        }
        return fitCenterInstance;
    }

    /**
     * Cached preset with DiskCacheStrategy.NONE, so requests using it neither read from nor write
     * to the disk cache.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions noDiskCacheOptions() {
        if (noDiskCacheInstance == null) {
            noDiskCacheInstance = new GlideRequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).autoClone();
        }
        return noDiskCacheInstance;
    }

    /**
     * Cached preset that bypasses the memory cache; the disk cache still applies.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions skipMemoryOptions() {
        if (skipMemoryInstance == null) {
            skipMemoryInstance = new GlideRequestOptions().skipMemoryCache(true).autoClone();
        }
        return skipMemoryInstance;
    }

    /**
     * Unlike the cached presets, every with* factory returns a new instance on each call. Sizes
     * are in pixels: withSize(300, 200) asks Glide for a 300 by 200 target instead of the view's
     * size.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withSize(@IntRange(from = 0) int width, @IntRange(from = 0) int height) {
        return new GlideRequestOptions().override(width, height);
    }

    /**
     * Scales the target size by the factor, so 0.5 on a 400 by 400 view loads at 200 by 200.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withSizeMultiplier(@FloatRange(from = 0, to = 1) float floatValue) {
        return new GlideRequestOptions().sizeMultiplier(floatValue);
    }

    /**
     * The duration is passed to timeout, which Glide reads in milliseconds.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withDuration(@IntRange(from = 0) int duration) {
        return new GlideRequestOptions().timeout(duration);
    }

    /**
     * Sets the placeholder drawable shown while loading, not the image to load.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withResourceId(@DrawableRes int drawableRes) {
        return new GlideRequestOptions().placeholder(drawableRes);
    }

    /**
     * Uses one value for both sides: withMaxSize(200) is the same as withSize(200, 200).
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withMaxSize(@IntRange(from = 0) int maxSize) {
        return new GlideRequestOptions().override(maxSize);
    }

    /**
     * Quality from 0 to 100, used when Glide re-encodes bitmaps for its disk cache.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withQuality(@IntRange(from = 0, to = 100) int quality) {
        return new GlideRequestOptions().encodeQuality(quality);
    }

    /**
     * Drawable shown when the load fails.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withErrorResource(@DrawableRes int errorResource) {
        return new GlideRequestOptions().error(errorResource);
    }

    /**
     * Optional transformations apply only where a transformation for the decoded resource type
     * exists, and skip other types instead of failing.
     */
    @Override
    @NonNull
    public final GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions optionalCircleCrop() {
        return (GlideRequestOptions) super.optionalCircleCrop();
    }

    /**
     * Keeps Glide from decoding into hardware bitmaps, which matters when pixels must be read or
     * drawn on a software canvas.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions disallowHardwareConfig() {
        return (GlideRequestOptions) super.disallowHardwareConfig();
    }

    /**
     * Accepts null, which leaves the request without a placeholder drawable.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withPlaceholder(@Nullable Drawable placeholder) {
        return new GlideRequestOptions().placeholder(placeholder);
    }

    /**
     * Copies the options, including transformations and set options; the copy is unlocked even
     * when this instance was locked or auto-cloning.
     */
    @Override
    @CheckResult
    public final GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    /**
     * The fallback drawable is shown when the model given to load is null, unlike the error
     * drawable, which is for failed loads.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withFallback(@Nullable Drawable fallback) {
        return new GlideRequestOptions().fallback(fallback);
    }

    /**
     * Only the memory cache is affected; withSkipCache(false) yields options that leave caching at
     * the defaults.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withSkipCache(boolean skipCaching) {
        return new GlideRequestOptions().skipMemoryCache(skipCaching);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions override(@IntRange(from = 0) int maxSize) {
        return (GlideRequestOptions) super.override(maxSize);
    }

    /**
     * Crops to a circle; non-optional transforms like this fail for resource types with no
     * matching transformation instead of skipping them.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    /**
     * Scales down only when the image is larger than the target, never up.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    /**
     * With true, the load fails rather than fetching from the source when the image is not already
     * cached.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions placeholder(@DrawableRes int drawableRes) {
        return (GlideRequestOptions) super.placeholder(drawableRes);
    }

    /**
     * Builds options that carry one custom Bitmap transformation.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withTransformation(@NonNull Transformation<Bitmap> transformation) {
        return new GlideRequestOptions().transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions timeout(int duration) {
        return (GlideRequestOptions) super.timeout(duration);
    }

    /**
     * Freezes these options; further changes throw unless autoClone is on, in which case they go
     * to a copy.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions lock() {
        return (GlideRequestOptions) super.lock();
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    /**
     * Chooses what the disk cache stores, for example DiskCacheStrategy.NONE for nothing or ALL
     * for both source and decoded data.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withStrategy(@NonNull DiskCacheStrategy strategy) {
        return new GlideRequestOptions().diskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions placeholder(@Nullable Drawable placeholder) {
        return (GlideRequestOptions) super.placeholder(placeholder);
    }

    /**
     * Ordering hint among pending loads; requests with higher priority start first.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withPriority(@NonNull Priority priority) {
        return new GlideRequestOptions().priority(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions fallback(@DrawableRes int drawableRes) {
        return (GlideRequestOptions) super.fallback(drawableRes);
    }

    /**
     * The key is set as the cache signature, so changing it makes Glide treat entries cached under
     * the old key as misses.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withDecodeOption(@NonNull Key option) {
        return new GlideRequestOptions().signature(option);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    /**
     * Sets any Glide Option together with a value of its type, for example a decoder option not
     * covered by the other factories.
     */
    @NonNull
    @CheckResult
    public static <T> GlideRequestOptions withOption(@NonNull Option<T> option, @NonNull T value) {
        return new GlideRequestOptions().set(option, value);
    }

    /**
     * Sets the resource class Glide should decode into, such as Bitmap.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withResourceClass(@NonNull Class<?> clazz) {
        return new GlideRequestOptions().decode(clazz);
    }

    @NonNull
    @CheckResult
    public static GlideRequestOptions withDecodeFormat(@NonNull DecodeFormat format) {
        return new GlideRequestOptions().format(format);
    }

    /**
     * For video sources, picks the frame at this position in microseconds; 1000000 selects the
     * frame at one second.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withFrameTime(@IntRange(from = 0) long frameTime) {
        return new GlideRequestOptions().frame(frameTime);
    }

    /**
     * Controls how the source is subsampled toward the target size before any transformation runs.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withDownsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return new GlideRequestOptions().downsample(downsampleStrategy);
    }

    /**
     * Format used when Glide encodes bitmaps into its disk cache.
     */
    @NonNull
    @CheckResult
    public static GlideRequestOptions withCompressFormat(@NonNull Bitmap.CompressFormat format) {
        return new GlideRequestOptions().encodeFormat(format);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions error(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.error(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions error(@DrawableRes int drawableRes) {
        return (GlideRequestOptions) super.error(drawableRes);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions skipMemoryCache(boolean flag) {
        return (GlideRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    /**
     * The factor must lie between 0 and 1; see withSizeMultiplier for a worked value.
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
    public final GlideRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    /**
     * Registers a transformation for one resource class only, leaving other decoded types
     * untouched by it.
     */
    @Override
    @NonNull
    @CheckResult
    public final <T> GlideRequestOptions transform(@NonNull Class<T> resourceClass, @NonNull Transformation<T> transformation) {
        return (GlideRequestOptions) super.transform(resourceClass, transformation);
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
    public final GlideRequestOptions fallback(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.fallback(drawable);
    }

    /**
     * Theme used when resolving drawable resources such as placeholders and error images.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions theme(@Nullable Resources.Theme theme) {
        return (GlideRequestOptions) super.theme(theme);
    }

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
    public final GlideRequestOptions encodeQuality(@IntRange(from = 0, to = 100) int value) {
        return (GlideRequestOptions) super.encodeQuality(value);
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

    /**
     * Applies the transformations in the given order as one combined transformation; for example,
     * centerCrop followed by a rounded-corner transform rounds the cropped result.
     */
    @Override
    @SafeVarargs
    @NonNull
    @CheckResult
    public final GlideRequestOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequestOptions) super.transforms(transformations);
    }

    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.optionalTransform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final <T> GlideRequestOptions optionalTransform(@NonNull Class<T> resourceClass, @NonNull Transformation<T> transformation) {
        return (GlideRequestOptions) super.optionalTransform(resourceClass, transformation);
    }

    /**
     * Merges the options set in other onto these ones; any value set in other wins over the
     * existing value.
     */
    @Override
    @NonNull
    @CheckResult
    public final GlideRequestOptions apply(@NonNull BaseRequestOptions<?> other) {
        return (GlideRequestOptions) super.apply(other);
    }

    /**
     * Locks these options and makes every later mutator return a modified copy; the cached presets
     * above depend on this.
     */
    @Override
    @NonNull
    public final GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.autoClone();
    }
}
