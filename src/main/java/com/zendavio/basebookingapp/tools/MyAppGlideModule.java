/*
 * Marks the app's Glide module, so Glide generates the GlideApp API.
 */
package com.zendavio.basebookingapp.tools;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
