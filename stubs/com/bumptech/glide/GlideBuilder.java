// Stand-in for the image library's builder, which no registry serves under this name: holds the
// decode format the app's module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
}
