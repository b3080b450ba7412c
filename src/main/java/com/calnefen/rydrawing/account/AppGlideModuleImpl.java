/*
 * Supplies app-wide Glide setup: the @GlideModule annotation lets Glide's annotation processor
 * find this module, which makes ARGB_8888 the preferred decode format for every request.
 */
package com.calnefen.rydrawing.account;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class AppGlideModuleImpl extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDefaultRequestOptions(
                new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888));
    }

    /**
     * Left empty, so Glide's stock loaders and decoders stay in place.
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
    }
}
