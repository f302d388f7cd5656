/*
 * Empty Glide module marked for annotation processing, adding no custom options.
 */
package com.lanletec.watermark;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class AppGlide extends AppGlideModule { }
