// Stand-in for the image library's start-up, which no registry serves under these names: it reads the
// modules registered in the manifest (meta-data whose value is "GlideModule"), creates each and hands it
// the builder.
package com.bumptech.glide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.d.a_2;

public final class Glide {
    private Glide() {
    }

    public static GlideBuilder configure(Context context) throws ReflectiveOperationException,
            PackageManager.NameNotFoundException {
        GlideBuilder builder = new GlideBuilder();
        Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData;

        for (String name : metaData.keySet()) {
            if ("GlideModule".equals(metaData.get(name))) {
                ((a_2) Class.forName(name).getDeclaredConstructor().newInstance()).a(builder);
            }
        }
        return builder;
    }
}
