/*
 * Wraps Glide's static entry points: it hands out cache directories, the Glide singleton, and
 * lifecycle-bound request managers typed as the generated GlideRequests. It also offers test hooks
 * that install or discard the singleton, so call sites can avoid touching Glide directly.
 */
package com.calnefen.rydrawing.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * Glide 统一自定义入口
 */
public final class GlideFacade {
    private GlideFacade() {
    }

    @Nullable
    public static File getCacheFile(@NonNull Context context, @NonNull String key) {
        // Returns the named subdirectory of Glide's disk cache, or null when that directory cannot
        // be obtained.
        return Glide.getPhotoCacheDir(context, key);
    }

    @Nullable
    public static File getCacheDir(@NonNull Context context) {
        return Glide.getPhotoCacheDir(context);
    }

    @NonNull
    public static GlideRequests getGlideRequests(@NonNull Context context) {
        // The cast relies on Glide's generated module making Glide.with return GlideRequests; the
        // request lives as long as the given context.
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static Glide getGlide(@NonNull Context context) {
        return Glide.get(context);
    }

    @Deprecated
    @SuppressLint({"VisibleForTests"})
    @VisibleForTesting
    public static void initGlide(Glide glide) {
        Glide.init(glide);
    }

    @SuppressLint({"VisibleForTests"})
    @VisibleForTesting
    public static void initGlide(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Meant to run before the first getGlide or getGlideRequests call, which would otherwise
        // build the singleton with default settings.
        Glide.init(context, builder);
    }

    @SuppressLint({"VisibleForTests"})
    @VisibleForTesting
    public static void tearDownGlide() {
        // Discards the singleton so the next access builds a new one.
        Glide.tearDown();
    }

    @NonNull
    public static GlideRequests getGlideRequests(@NonNull Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests getGlideRequests(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests getGlideRequests(@NonNull Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    @Deprecated
    @NonNull
    public static GlideRequests getGlideRequests(@NonNull android.app.Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequests getGlideRequests(@NonNull View view) {
        // Glide binds the request to the Fragment or Activity that contains the view.
        return (GlideRequests) Glide.with(view);
    }
}
